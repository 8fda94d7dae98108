/*
 * Installs a process-wide uncaught-exception handler that writes the latest crash to one file,
 * overwriting any earlier one, then forwards the crash to the previous handler. summary reads that
 * file and clear deletes it.
 */
package id.my.sazai.resmon

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Crash handler ringan: tangkap exception, persist (overwrite), lalu teruskan ke handler sebelumnya. */
object CrashLog {
    private const val FILE = "last-crash.txt"

    fun install(ctx: Context) {
        // The previous handler is captured before it is replaced so the chain continues; if it is
        // null, forwarding is skipped.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                File(ctx.filesDir, FILE).writeText("$ts ${t.name}\n${Log.getStackTraceString(e)}")
            } catch (_: Throwable) {}
            prev?.uncaughtException(t, e)
        }
    }

    /** String ringkas, atau null bila belum ada crash. */
    fun summary(ctx: Context): String? = try {
        val f = File(ctx.filesDir, FILE)
        if (f.exists()) {
            // Keeps the first two non-blank lines (the timestamp and thread line, then the first
            // stack line), joins them and caps the result at 220 characters.
            f.readLines().filter { it.isNotBlank() }.take(2).joinToString(" · ").take(220)
        } else null
    } catch (_: Throwable) { null }

    fun clear(ctx: Context) {
        try { File(ctx.filesDir, FILE).delete() } catch (_: Throwable) {}
    }
}
