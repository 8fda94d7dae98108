/*
 * Binder service that returns the raw text of /proc/stat, or an empty string on any failure;
 * destroy ends the whole process.
 */
package id.my.sazai.resmon

import java.io.File

/**
 * Service AIDL yang membaca /proc/stat; string kosong bila gagal.
 */
class CpuStatService : ICpuStatService.Stub() {
    override fun readProcStat(): String {
        return try { File("/proc/stat").readText() } catch (_: Throwable) { "" }
    }

    override fun destroy() {
        System.exit(0)
    }
}
