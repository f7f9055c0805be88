package chat.aster.app

/** The device facts and checks UpdEngine needs; AsterUpdater's AndroidDevice reads them from the platform. */
interface UpdDevice {
    val appId: String
    val sdkInt: Int
    val abis: List<String>
    fun installedCode(): Long
    fun installedSigner(): String?
    /** Null when the staged APK may be installed for [a], else the refusal code. */
    fun archiveCheck(apk: java.io.File, a: NativeRelease.Artifact): String?
    fun freeBytes(): Long
    fun nowUnix(): Long
}
