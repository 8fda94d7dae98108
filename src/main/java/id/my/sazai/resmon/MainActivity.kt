/*
 * The screen the app opens on. It installs the crash log and shows the last crash with a button
 * that clears it, starts ResMonService, and while shown refreshes the CPU and RAM bars once a
 * second from the readings the service uses (ResMonCore's snapshot, else ActivityManager, with the
 * Shizuku CPU figure taking over when there is one). It also hosts the status icon test.
 */
package id.my.sazai.resmon

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Tick is both posted and removed through this main-looper handler, so refresh always runs on
     * the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var cpuTxt: TextView
    private lateinit var cpuBar: BarView
    private lateinit var ramTxt: TextView
    private lateinit var ramBar: BarView
    private lateinit var shizukuTxt: TextView
    /**
     * Refreshes, then reschedules itself one second later, and keeps looping until onPause removes
     * it.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 1000L) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before the views are built, so a crash later in onCreate is recorded too.
        CrashLog.install(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        // The message and its clear button are added only when a summary exists. Clearing drops
        // the log and both views, so they do not reappear on the next launch.
        CrashLog.summary(this)?.let { summary ->
            val crash = TextView(this).apply { text = "Crash terakhir: $summary" }
            val clear = Button(this).apply { text = "Hapus log crash" }
            clear.setOnClickListener { CrashLog.clear(this); root.removeView(crash); root.removeView(clear) }
            root.addView(crash); root.addView(clear)
        }
        cpuTxt = TextView(this); cpuBar = BarView(this, 0xFF2EC4B6.toInt())
        ramTxt = TextView(this); ramBar = BarView(this, 0xFFFF9F1C.toInt())
        shizukuTxt = TextView(this)
        val probe = Button(this); val report = TextView(this)
        // Converts 12 dp to pixels; a density of 2.75 gives 33 px.
        val barHeight = (12 * resources.displayMetrics.density).toInt()
        // The list order is the on-screen order. Only BarViews get the fixed height; every other
        // view wraps its content.
        for (v in listOf(cpuTxt, cpuBar, ramTxt, ramBar, shizukuTxt, probe, report)) {
            root.addView(v, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                if (v is BarView) barHeight else LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        StatusIconProbe.bind(probe, report)
        setContentView(ScrollView(this).apply { addView(root) })
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so no request is made below
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Runs on every onCreate; a service started this way must call startForeground soon or the
        // system stops it.
        startForegroundService(Intent(this, ResMonService::class.java))
    }

    /**
     * Pairing post here with removal in onPause limits refreshes to while the screen is shown.
     * post runs the first refresh at once rather than a second later.
     */
    override fun onResume() { super.onResume(); handler.post(tick) }

    override fun onPause() { handler.removeCallbacks(tick); super.onPause() }

    private fun refresh() {
        // Called on every tick, so binding is attempted again each second; its result is not used
        // here.
        ShizukuCpu.ensureBound()
        // A cpu of -1 means no reading. A total of 0 leaves the RAM bar empty.
        var cpu = -1; var total = 0L; var avail = 0L
        if (ResMonCore.available) {
            try {
                val j = JSONObject(ResMonCore.procSnapshot())
                // Takes the first "cpus" entry, which ResMonCoreTest shows is the aggregate "cpu"
                // line. A missing array, entry or key gives -1.
                cpu = j.optJSONArray("cpus")?.optJSONObject(0)?.optInt("load", -1) ?: -1
                // The snapshot is in kB, so it is scaled to bytes to match ActivityManager. A
                // parse failure keeps the values already set.
                total = j.optLong("mem_total_kb", 0) * 1024; avail = j.optLong("mem_avail_kb", 0) * 1024
            } catch (_: Throwable) {}
        } else {
            // Without the core, memory comes from ActivityManager, and cpu stays -1 unless Shizuku
            // provides a figure.
            val mi = ActivityManager.MemoryInfo()
            getSystemService(ActivityManager::class.java).getMemoryInfo(mi)
            total = mi.totalMem; avail = mi.availMem
        }
        val szPct = ShizukuCpu.cpuPct()
        // Any Shizuku figure of 0 or more replaces the core's load.
        if (szPct >= 0) cpu = szPct
        cpuTxt.text = if (cpu >= 0) "CPU $cpu%" else "CPU n/a"
        cpuBar.ratio = cpu / 100f
        // Divides bytes by 2^30; a total of 8589934592 with 2147483648 available shows "RAM
        // 6.0/8.0 GB".
        ramTxt.text = String.format("RAM %.1f/%.1f GB", (total - avail) / 1073741824.0, total / 1073741824.0)
        // The zero-total guard keeps 0f/0 from giving NaN.
        ramBar.ratio = if (total > 0) (total - avail).toFloat() / total else 0f
        shizukuTxt.text = "Shizuku: ${ShizukuCpu.state}"
    }
}
