package chat.aster.app

// Key store behind VaultKs: HMAC-SHA256 keys by alias. AndroidKsBackend is the device's.
interface KsBackend {
  // The key was permanently invalidated (e.g. the lock screen was removed).
  class Invalid : Exception()

  fun aliases(): List<String>
  fun mac(alias: String, data: ByteArray): ByteArray?
  fun generate(alias: String, strongBox: Boolean)
  fun level(alias: String, sb: Boolean?): String
  fun delete(alias: String)
}
