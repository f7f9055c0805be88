package chat.aster.app

// Key store behind DevKs: AES-GCM device keys by alias, and the device facts DevKs asks for.
// AndroidDevBackend is the device's.
interface DevBackend {
  // The key was permanently invalidated.
  class Invalid : Exception()
  // The blob did not authenticate under the key.
  class BadTag : Exception()

  fun aliases(): List<String>
  fun generate(alias: String, strongBox: Boolean, udr: Boolean)
  fun seal(alias: String, plain: ByteArray, aad: ByteArray): ByteArray?
  fun open(alias: String, blob: ByteArray, aad: ByteArray): ByteArray?
  fun level(alias: String, sb: Boolean?): String
  fun delete(alias: String)
  fun sdk(): Int
  fun hasStrongBox(): Boolean
  fun deviceSecure(): Boolean
  fun deviceLocked(): Boolean
}
