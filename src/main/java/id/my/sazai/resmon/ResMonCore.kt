/*
 * Loads the resmon_core native library on first access and keeps any failure message instead of
 * throwing; available is true only when loading succeeded, which the external calls need.
 */
package id.my.sazai.resmon

/**
 * Backend native via JNI (libresmon_core).
 * Bila library gagal dimuat → available=false, tanpa crash.
 */
object ResMonCore {
    var loadError: String? = null
        private set

    val available: Boolean
        get() = loadError == null

    init {
        loadError = try {
            System.loadLibrary("resmon_core")
            null
        } catch (t: Throwable) {
            t.message ?: t.toString()
        }
    }

    external fun procSnapshot(): String   // JSON
    external fun cpuStatFromText(stat: String): String
}
