/*
 * Wires a button that posts a short-lived test notification on the resmon_live_v2 channel and then
 * reports whether Android lists it as active. A click checks the permission, app-wide enablement
 * and the channel before posting. The notification times out after 30 s, and 750 ms after posting
 * a delayed readBack inspects activeNotifications for both the test entry and the monitor's own
 * entry. The report reflects only what the notification manager records, not what is drawn on
 * screen.
 */
package id.my.sazai.resmon

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.TextView

internal object StatusIconProbe {
    private const val TITLE = "Tes ikon petir"
    private const val TEST_TAG = "status-icon-test"
    private const val TEST_ID = 43

    fun bind(button: Button, report: TextView) {
        button.text = TITLE
        report.visibility = View.GONE
        // A polite live region makes accessibility services announce each new report text.
        report.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        val ctx = button.context
        val manager = ctx.getSystemService(NotificationManager::class.java)
        // Filters to the channel, then looks for the test entry by its tag and id and for the
        // untagged NOTIF_ID entry, which is reported as Monitor.
        val readBack = Runnable {
            try {
                val notes = manager.activeNotifications.filter {
                    it.notification.channelId == ResMonService.CHANNEL_ID
                }
                val test = notes.any { it.tag == TEST_TAG && it.id == TEST_ID }
                val live = notes.any { it.tag == null && it.id == ResMonService.NOTIF_ID }
                show(report, "Tes: ${label(test)} · Monitor: ${label(live)}\nIni status notifikasi di Android, bukan konfirmasi ikon terlihat.")
            } catch (e: RuntimeException) { show(report, "Tes: status notifikasi tidak dapat dibaca.") }
        }
        button.setOnClickListener {
            // Cancelling a pending readBack stops an earlier click's check from overwriting this
            // click's report.
            report.removeCallbacks(readBack)
            try {
                // Below Android 13 (TIRAMISU) there is no runtime POST_NOTIFICATIONS check, so it
                // counts as permitted.
                val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
                val channel = manager.getNotificationChannel(ResMonService.CHANNEL_ID)
                // The checks run in order: app blocked, channel missing, then channel importance
                // NONE; a notification is posted only when all three pass.
                when {
                    !permitted || !manager.areNotificationsEnabled() ->
                        show(report, "Tes: notifikasi aplikasi diblokir.")
                    channel == null ->
                        show(report, "Tes: kanal Live monitor belum tersedia.")
                    channel.importance == NotificationManager.IMPORTANCE_NONE ->
                        show(report, "Tes: kanal Live monitor diblokir.")
                    else -> {
                        val n = Notification.Builder(ctx, channel.id)
                            .setSmallIcon(R.drawable.ic_stat_resmon)
                            .setContentTitle(TITLE)
                            .setContentText("Cek ikon petir di dekat jam. Tes berakhir otomatis.")
                            .setOnlyAlertOnce(true)
                            .setTimeoutAfter(30_000)
                            .build()
                        // Reusing the same tag and id makes repeated clicks replace the test
                        // notification rather than add more.
                        manager.notify(TEST_TAG, TEST_ID, n)
                        show(report, "Tes: memeriksa notifikasi di Android…")
                        report.postDelayed(readBack, 750)
                    }
                }
            } catch (e: RuntimeException) { show(report, "Tes: Android tidak dapat mengirim notifikasi uji.") }
        }
    }
    private fun show(report: TextView, message: String) { report.text = message; report.visibility = View.VISIBLE }
    private fun label(posted: Boolean) = if (posted) "tercatat" else "belum tercatat"
}
