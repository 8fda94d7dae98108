/*
 * Checks StatusIconRenderer's limits and StatusIconProbe's report. The probe is bound to a button
 * and text view in a plain activity. It first reports that the Live monitor channel is missing,
 * then, once creating ResMonService has set up the channel, it posts a single test notification.
 */
package id.my.sazai.resmon

import android.app.Activity
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StatusIconTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun labelAndBitmapBoundaries() {
        // -1 means no reading, so there is neither a label nor a bitmap.
        assertNull(StatusIconRenderer.label(-1))
        assertNull(StatusIconRenderer.bitmap(-1, 2f))
        assertEquals("0", StatusIconRenderer.label(0))
        // Labels stop at two digits, so 100 shows as 99.
        assertEquals("99", StatusIconRenderer.label(100))
        // Density 2.75 gives a width of 66 px. Density 0.5 still gives a height of 24 px.
        assertEquals(66, StatusIconRenderer.bitmap(100, 2.75f)!!.width)
        assertEquals(24, StatusIconRenderer.bitmap(5, 0.5f)!!.height)
    }

    @Test fun probeReportsMissingChannelThenPostsTestNotification() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val button = Button(activity); val report = TextView(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(button); addView(report) })
        StatusIconProbe.bind(button, report)
        button.performClick()
        assertEquals("Tes: kanal Live monitor belum tersedia.", report.text)

        // Creating the service, without starting it, is enough to make the channel the probe
        // needs.
        Robolectric.buildService(ResMonService::class.java).create()
        button.performClick()
        assertEquals(View.VISIBLE, report.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The count is exactly 1 because the service was only created and posts nothing of its
        // own.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        // Only the first line of the report is compared.
        assertEquals("Tes: tercatat · Monitor: belum tercatat", report.text.lines().first())
    }
}
