/*
 * Estimates overall CPU load as a percentage from /proc/stat read through Shizuku. It first spawns
 * `cat` through a newProcess method reached by reflection; if that gives no output, it uses a
 * bound user service instead. cpuPct is the polling entry point: it returns the cached percentage
 * at once and, at most once per 900 ms, starts a background read that updates lastPct and the
 * readable state text. ensureBound is called repeatedly to keep the service connection requested
 * and to retry a bind that stalls. Fields are volatile because the reader thread and the binder
 * callbacks write them.
 */
package id.my.sazai.resmon

import android.content.ComponentName
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import org.json.JSONObject
import rikka.shizuku.Shizuku

object ShizukuCpu {

    /**
     * Set only in onServiceConnected when the binder answers a ping; while it is null,
     * readProcStat returns null.
     */
    @Volatile private var svc: ICpuStatService? = null
    @Volatile private var bindRequested = false
    @Volatile private var boundAtMs: Long = 0L
    /**
     * -1 means no valid sample yet, and cpuPct returns it unchanged in that case.
     */
    @Volatile private var lastPct: Int = -1
    @Volatile private var lastSampleAt: Long = 0L
    /**
     * Written from binder callbacks, the reader thread and callers alike, so it shows whichever
     * path wrote last.
     */
    @Volatile var state: String = "belum dicoba"; private set
    // Fallback tanpa service: newProcess("cat","/proc/stat") berkala.
    @Volatile private var procStatCache: String? = null
    @Volatile private var procStatBusy = false
    @Volatile private var busyAtMs: Long = 0L
    /**
     * Each started read takes the next value, and only the read holding the current value may
     * publish, so a read started after the 5 s busy timeout supersedes a stuck older one.
     */
    @Volatile private var generation: Int = 0

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Binder bisa non-null tapi sudah mati; pingBinder menyaringnya.
            val ok = binder != null && binder.pingBinder()
            svc = if (ok) ICpuStatService.Stub.asInterface(binder) else null
            state = if (ok) "bind OK ✓" else "bind: binder tidak valid"
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing bindRequested lets the next ensureBound call issue a fresh bind.
            svc = null; bindRequested = false
            state = "disconnect — akan rebind"
        }
    }

    private fun args(): Shizuku.UserServiceArgs =
        Shizuku.UserServiceArgs(ComponentName("id.my.sazai.resmon", CpuStatService::class.java.name))
            .version(BuildConfig.VERSION_CODE)
            .processNameSuffix("cpustat")
            .daemon(false)
            .debuggable(true)

    /** Izin OK? (cek binder sudah hidup + sudah di-grant) — tanpa lempar error. */
    private fun permissionOk(): Boolean = try {
        Shizuku.pingBinder() && Shizuku.checkSelfPermission() ==
            PackageManager.PERMISSION_GRANTED
    } catch (t: Throwable) { state = "perm error: ${t.message?.take(60)}"; false }

    /**
     * Looks up newProcess(String[], String[], String) by name and makes it accessible; any failure
     * is recorded in state and returns null, so the caller falls back to the service.
     */
    private fun newProcessProc(cmd: Array<String>): Process? = try {
        val m = Shizuku::class.java.getDeclaredMethod(
            "newProcess", Array<String>::class.java,
            Array<String>::class.java, String::class.java)
        m.isAccessible = true
        m.invoke(null, cmd, null, null) as Process
    } catch (t: Throwable) { state = "reflect: ${t.message?.take(40) ?: t.javaClass.simpleName}"; null }

    /**
     * Baca /proc/stat lewat newProcess di thread terpisah; kalau gagal atau kosong,
     * pakai service. Hasil dari pembacaan yang sudah digantikan diabaikan.
     */
    fun catProcStatAsync() {
        // A read in progress blocks a new one unless it has been busy for more than 5 s; for
        // example, busy since 10 000 ms and now 15 001 ms allows a restart.
        if (!shouldStartRead(procStatBusy, busyAtMs, android.os.SystemClock.elapsedRealtime())) return
        if (!permissionOk()) { state = "server/izin belum siap"; return }
        procStatBusy = true; busyAtMs = android.os.SystemClock.elapsedRealtime()
        val gen = ++generation
        Thread {
            var text: String? = null
            try {
                val p = newProcessProc(arrayOf("cat", "/proc/stat"))
                if (p != null) {
                    val sb = StringBuilder(); val buf = ByteArray(8192)
                    // Reads until read returns 0 or -1, decoding each chunk of up to 8192 bytes as
                    // UTF-8.
                    p.inputStream.use { ins -> while (true) { val n = ins.read(buf); if (n <= 0) break
                        sb.append(String(buf, 0, n, Charsets.UTF_8)) } }
                    text = sb.toString()
                }
            } catch (t: Throwable) { state = "cat gagal: ${t.message?.take(50) ?: text}" }
            finally {
                if (gen == generation) {
                    try {
                        // Null or blank output falls back to the service read, which yields null
                        // while unbound.
                        val viaService = text.isNullOrBlank()
                        val stat = if (viaService) readProcStat() else text
                        procStatCache = stat
                        // Only a non-negative result replaces lastPct, so a failed parse keeps the
                        // previous value; state names the path that supplied the text.
                        val pct = safePct(stat); if (pct >= 0) { lastPct = pct
                            state = if (viaService) "service ✓ (readProcStat)" else "newProcess ✓ (cat /proc/stat)" }
                    } catch (_: Throwable) {}
                    procStatBusy = false
                }
            }
        }.start()
    }

    /**
     * Siapkan/aktifkan service. Dipanggil tiap tick; cepat kalau sudah bound.
     * Kalau bind menggantung → rebind otomatis.
     */
    fun ensureBound(): Boolean {
        if (svc != null) return true
        if (!permissionOk()) { state = "server/izin belum siap"; return false }
        // rebind kalau sudah lama "bound" tapi servis tak kunjung hidup
        if (bindRequested && android.os.SystemClock.elapsedRealtime() - boundAtMs > 4000) {
            bindRequested = false
            state = "rebind (bind lama menggantung)…"
            try { Shizuku.unbindUserService(args(), conn, true) } catch (_: Throwable) {}
        }
        if (!bindRequested) {
            try {
                Shizuku.bindUserService(args(), conn)
                bindRequested = true; boundAtMs = android.os.SystemClock.elapsedRealtime()
                // Keeps a success message from the cat path visible instead of overwriting it.
                if (state != "newProcess ✓ (cat /proc/stat)") state = "bind dicoba…"
            } catch (t: Throwable) { bindRequested = false; state = "bind GAGAL: ${t.message?.take(60) ?: t.javaClass.simpleName}"; return false }
        }
        // Returns true only after onServiceConnected has stored a live binder.
        return svc != null
    }

    fun readProcStat(): String? = try {
        svc?.readProcStat()
    } catch (t: Throwable) { state = "read error: ${t.message?.take(60)}"; null }

    fun cpuPct(): Int {
        val now = android.os.SystemClock.elapsedRealtime()
        // True when never sampled (lastSampleAt 0) or when 900 ms have passed; with the last
        // sample at 1000, now 1899 gives false and 1900 gives true.
        if (shouldSample(lastSampleAt, now)) {
            lastSampleAt = now; catProcStatAsync()
        }
        return lastPct
    }

    internal fun shouldStartRead(busy: Boolean, busySinceMs: Long, nowMs: Long): Boolean =
        !busy || nowMs - busySinceMs > 5_000L

    internal fun shouldSample(lastSampleAtMs: Long, nowMs: Long, cadenceMs: Long = 900L): Boolean =
        lastSampleAtMs <= 0L || nowMs - lastSampleAtMs >= cadenceMs

    /**
     * Returns -1 for null or blank text, when parsing throws, or when the JSON has no "load"
     * value.
     */
    internal fun safePct(stat: String?): Int =
        try { if (stat.isNullOrBlank()) -1 else JSONObject(ResMonCore.cpuStatFromText(stat)).optInt("load", -1) }
        catch (_: Throwable) { -1 }
}
