/*
 * Creates and starts ResMonService under Robolectric, then checks its notification: the channel,
 * both text lines of the custom view, a bitmap small icon, and a tap intent that opens
 * MainActivity. It then sends ACTION_STOP and checks that the service stops itself and that the
 * notification is gone after destroy.
 */
package id.my.sazai.resmon

import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ResMonServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun startPostsLiveNotificationAndStopRemovesIt() {
        val controller = Robolectric.buildService(ResMonService::class.java).create().startCommand(0, 1)
        // Gives the service time to post its first update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val n = nm.getNotification(ResMonService.NOTIF_ID)
        assertEquals(ResMonService.CHANNEL_ID, n.channelId)
        val view = n.contentView.apply(app, null)
        val line1 = view.findViewById<TextView>(R.id.nv_line1).text.toString()
        // The pattern fixes the layout: two spaces, a middle dot, two spaces, then used and total
        // GB with one decimal each and no space before GB.
        assertTrue(line1, Regex("CPU \\d+% {2}· {2}RAM \\d+\\.\\d/\\d+\\.\\dGB.*").matches(line1))
        assertTrue(view.findViewById<TextView>(R.id.nv_line2).text.startsWith("▼"))
        // TYPE_BITMAP means the small icon comes from a bitmap, not a resource id.
        assertEquals(Icon.TYPE_BITMAP, n.smallIcon.type)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)

        controller.withIntent(Intent(app, ResMonService::class.java).setAction(ResMonService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // The notification is checked only after destroy plus two seconds of idling.
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(nm.getNotification(ResMonService.NOTIF_ID))
    }
}
