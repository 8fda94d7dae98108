/*
 * Runs as a foreground service that refreshes a live notification about once a second with CPU,
 * RAM, temperature, battery, load and network rates. onStartCommand enters the foreground and
 * schedules loop on a main-thread handler. Each loop calls updateNotification, which gathers
 * readings from ResMonCore's JSON snapshot (or ActivityManager when the native library is absent),
 * shizukuCpuPct, the sticky battery broadcast and TrafficStats, then posts the result through
 * buildNotification. Network counters and the cached status icon persist in fields between ticks.
 * The Stop action comes back through onStartCommand to stop the service, and onDestroy cancels
 * pending ticks.
 */
package id.my.sazai.resmon

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.widget.RemoteViews
import org.json.JSONObject

/**
 * Foreground service: tampilkan statistik live di notification.
 */
class ResMonService : Service() {

    companion object {
        const val NOTIF_ID = 42
        const val CHANNEL_ID = "resmon_live_v2"
        /**
         * Sent by the notification's Stop button back into onStartCommand.
         */
        const val ACTION_STOP = "example.resmon.STOP"
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * -1 means there is no previous network sample yet, so the first tick computes no rate.
     */
    private var lastRx = -1L
    private var lastTx = -1L
    private var lastTick = 0L
    /**
     * The last computed rates are shown again on ticks that skip the rate update; they stay empty
     * until the second sample.
     */
    private var rxs = ""   // rate terakhir
    private var txs = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes the earlier channel id so only resmon_live_v2 remains.
        nm.deleteNotificationChannel("resmon_live") // bersihkan channel lama
        val ch = NotificationChannel(CHANNEL_ID, "Live monitor", NotificationManager.IMPORTANCE_DEFAULT).apply {
            setShowBadge(false)
            setSound(null, null)   // TANPA suara
            description = "Statistik resource real-time"
        }
        nm.createNotificationChannel(ch)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The Stop action shuts the service down without asking the system to restart it.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        startForegroundCompat()
        // The first refresh comes 300 ms after entering the foreground; loop then keeps
        // rescheduling itself.
        handler.postDelayed({ loop() }, 300L)
        return START_STICKY
    }

    private fun startForegroundCompat() {
        val n = buildNotification("Demo ResMon", "menyiapkan…")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29 and up take an explicit foreground service type.
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIF_ID, n)
        }
    }

    private fun loop() {
        // A failed refresh still schedules the next tick, so one bad frame never stops the loop.
        try { updateNotification() } catch (_: Throwable) {
            handler.postDelayed({ loop() }, 1000L); return   // tetap jalan walau frame gagal
        }
        handler.postDelayed({ loop() }, 1000L)
    }

    private fun fmtB(b: Double): String {
        // Uses binary units. 1.5·2^30 bytes gives "1.5 GB", while 524,288,000 bytes (about 0.49
        // GB) falls to the MB branch and shows "500 MB".
        val gb = b / 1_073_741_824.0
        return if (gb >= 1.0) String.format("%.1f GB", gb)
        else String.format("%.0f MB", b / 1_048_576.0)
    }

    // CPU via Shizuku; -1 bila gagal. ensureBound tiap tick menjaga service Shizuku tetap terikat.
    private fun shizukuCpuPct(): Int = try { ShizukuCpu.ensureBound(); ShizukuCpu.cpuPct() } catch (_: Throwable) { -1 }

    private fun updateNotification() {
        var cpuTxt = "n/a"; var ramTxt = "n/a"; var tempTxt = ""; var loadTxt = ""; var coresTxt = ""
        if (ResMonCore.available) {
            try {
                // Each snapshot is parsed as JSON. A parse or field error leaves every label not
                // yet set at its default.
                val j = JSONObject(ResMonCore.procSnapshot())
                val cpus = j.optJSONArray("cpus")
                if (cpus != null && cpus.length() > 0) {
                    // Only the load of the first cpus entry is shown.
                    cpuTxt = cpus.getJSONObject(0).optInt("load", 0).toString() + "%"
                }
                val tot = j.optLong("mem_total_kb", 0)
                val av = j.optLong("mem_avail_kb", 0)
                if (tot > 0 && av > 0) {
                    // The values are in kB, so dividing by 1,048,576 gives GiB: a total of
                    // 8,000,000 and 3,000,000 available give "4.8/7.6GB".
                    val used = (tot - av) / 1048576.0
                    val all = tot / 1048576.0
                    ramTxt = String.format("%.1f/%.1fGB", used, all)
                }
                val zones = j.optJSONArray("zones")
                if (zones != null && zones.length() > 0) {
                    // Tracks the hottest zone; the label is written only if some temp exceeds this
                    // starting value.
                    var mx = Double.MIN_VALUE
                    for (i in 0 until zones.length()) {
                        val t = zones.getJSONObject(i).optDouble("temp", 0.0)
                        if (t > mx) mx = t
                    }
                    if (mx > Double.MIN_VALUE) tempTxt = String.format(" · %.1f°C", mx)
                }
                // core count + load average
                val load1 = j.optDouble("load1", 0.0)
                if (load1 > 0) loadTxt = String.format(" · load %.1f", load1)
                val ncores = j.optInt("ncores", 0)
                if (ncores > 0) coresTxt = " · $ncores core"
            } catch (_: Throwable) {}
        } else {
            try {
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val mi = ActivityManager.MemoryInfo()
                am.getMemoryInfo(mi)
                // Without the native library, used memory is shown as a percentage: totalMem 8e9
                // and availMem 2e9 give "75% (6.0/8.0GB)".
                val pct = if (mi.totalMem > 0) ((mi.totalMem - mi.availMem) * 100 / mi.totalMem) else 0L
                ramTxt = String.format("%d%% (%.1f/%.1fGB)", pct,
                    (mi.totalMem - mi.availMem) / 1e9, mi.totalMem / 1e9)
            } catch (_: Throwable) {}
        }

        // baterai: level + status + suhu (sticky broadcast)
        var battTxt = ""
        // CPU via Shizuku → override label CPU
        val szPct = shizukuCpuPct()
        // A non-negative value from shizukuCpuPct replaces the native CPU figure; that figure also
        // drives the status icon.
        if (szPct >= 0) cpuTxt = szPct.toString() + "%"
        try {
            // Passing a null receiver only returns the last sticky battery intent, which may be
            // null; each extra then falls back to its default.
            val ib = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val lvl = ib?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val sc = ib?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
            val bt = ib?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
            val st = ib?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            val charging = when (st) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
                BatteryManager.BATTERY_STATUS_FULL -> "full"
                else -> "not charging"
            }
            // The level is scaled to a percentage: level 45 on scale 50 shows 90%.
            if (lvl >= 0 && sc > 0) battTxt = " · bat " + (lvl * 100 / sc) + "% " + charging
            // Battery temperature arrives in tenths of a degree (312 → 31.2°C) and is used only
            // when no thermal zone filled tempTxt.
            if (bt >= 0 && tempTxt.isEmpty()) tempTxt = String.format(" · %.1f°C", bt / 10.0)
        } catch (_: Throwable) {}

        // throughput jaringan (delta TrafficStats total bytes)
        try {
            val rx = TrafficStats.getTotalRxBytes()
            val tx = TrafficStats.getTotalTxBytes()
            val now = SystemClock.elapsedRealtime()
            // rate dihitung bila ada sampel sebelumnya dan jeda > 0.5 s
            if (rx >= 0 && tx >= 0 && lastRx >= 0 && lastTick > 0) {
                // elapsedRealtime is in milliseconds, so dt is in seconds; a rise of 2,097,152
                // bytes over 1 s shows "2 MB/s".
                val dt = (now - lastTick) / 1000.0
                // Samples taken less than half a second apart keep the previous rates rather than
                // dividing by a tiny interval.
                if (dt > 0.5) {
                    rxs = fmtB((rx - lastRx) / dt) + "/s"
                    txs = fmtB((tx - lastTx) / dt) + "/s"
                }
            }
            // The baseline is refreshed on every tick, even when no rate was computed.
            lastRx = rx; lastTx = tx; lastTick = now
        } catch (_: Throwable) {}

        val title = "CPU $cpuTxt · RAM $ramTxt$tempTxt"
        val rateTxt = "▼$rxs ▲$txs"
        val text = "$rateTxt$battTxt$coresTxt$loadTxt"
        // kartu minimalis: RemoteViews 2 baris
        val rv = RemoteViews(packageName, R.layout.notification_live)
        val l1 = mutableListOf("CPU $cpuTxt", "RAM $ramTxt"); if (tempTxt.isNotEmpty()) l1.add(tempTxt.removePrefix(" · "))
        // The custom layout drops the " · " separator and the "bat " prefix, so this line reads
        // like "▼2 MB/s  ▲0 MB/s  ·  90% charging".
        val l2 = mutableListOf("▼$rxs  ▲$txs"); if (battTxt.isNotEmpty()) l2.add(battTxt.removePrefix(" · ").removePrefix("bat "))
        rv.setTextViewText(R.id.nv_line1, l1.joinToString("  ·  "))
        rv.setTextViewText(R.id.nv_line2, l2.joinToString("  ·  "))
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // "n/a", or any other non-number, becomes -1, which makes buildNotification fall back to
        // the drawable icon.
        val pctForIcon = cpuTxt.removeSuffix("%").toIntOrNull() ?: -1
        nm.notify(NOTIF_ID, buildNotification(title, text, rv, pctForIcon))
    }

    // Icon status-bar terakhir + key agar icon dibikin ulang hanya saat % berubah
    private var lastIconPct: Int = Int.MIN_VALUE
    /**
     * Paired with lastIconPct so a new bitmap is rendered only when the CPU percentage changes.
     */
    private var lastIcon: Icon? = null

    /** Icon kecil status-bar = angka % CPU ter-rendered. */
    private fun smallIcon(cpuPct: Int): Icon? {
        if (cpuPct < 0) return null
        // A null bitmap is cached as well, so the drawable fallback stays in use until the
        // percentage changes.
        if (cpuPct != lastIconPct) {
            lastIconPct = cpuPct
            val bmp = StatusIconRenderer.bitmap(cpuPct, resources.displayMetrics.density)
            lastIcon = if (bmp != null) Icon.createWithBitmap(bmp) else null
        }
        return lastIcon
    }

    private fun buildNotification(title: String, text: String, rv: RemoteViews? = null, cpuPct: Int = -1): Notification {
        // The distinct request codes 0 and 1 keep the open and stop intents from replacing each
        // other.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, ResMonService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val b = Notification.Builder(this, CHANNEL_ID)
        // icon status-bar = angka% realtime
        val ic = smallIcon(cpuPct)
        if (ic != null) b.setSmallIcon(ic) else b.setSmallIcon(R.drawable.ic_stat_resmon)
        // Reposting with the same NOTIF_ID every second replaces the entry; ongoing plus
        // only-alert-once keep those updates silent and non-dismissable.
        b.setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
        // The same RemoteViews serves both the collapsed and expanded views. Title and text remain
        // for the initial foreground notification, which has no custom view.
        if (rv != null) { b.setCustomContentView(rv); b.setCustomBigContentView(rv) }
        @Suppress("DEPRECATION")
        b.addAction(0, "Stop", stop)
        return b.build()
    }

    override fun onDestroy() {
        // Drops every pending loop tick so refreshing stops along with the service.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
