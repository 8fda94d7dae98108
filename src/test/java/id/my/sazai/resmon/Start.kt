/*
 * Starts the app with Robolectric as its host: sends the Shizuku server stand-in's binder to the
 * app's ShizukuProvider, opens MainActivity, runs the ResMonService that it asks for, and prints
 * what the screen and the live notification show, once a second for five seconds. Run it with the
 * command in README.md.
 */
package id.my.sazai.resmon

import android.Manifest
import android.app.NotificationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.ShizukuServerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.ShizukuProvider
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Start {
    private fun screen(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { screen(v.getChildAt(it)) }
        is TextView -> if (v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()
        is BarView -> listOf("[" + "#".repeat((v.ratio * 30).toInt()).padEnd(30, '.') + "]")
        else -> emptyList()
    }

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The Shizuku server sends its binder to the app's ShizukuProvider.
        app.contentResolver.call(Uri.parse("content://${app.packageName}.shizuku"), ShizukuProvider.METHOD_SEND_BINDER, null,
            Bundle().apply { putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(ShizukuServerStandIn(granted = true))) })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Robolectric.buildService(ResMonService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        repeat(5) {
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            println("--- screen")
            screen(activity.window.decorView).forEach(::println)
            println("--- notification")
            nm.getNotification(ResMonService.NOTIF_ID)?.let { screen(it.contentView.apply(app, null)).forEach(::println) }
        }
    }
}
