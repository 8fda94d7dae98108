/*
 * Records a crash, launches MainActivity under Robolectric, and inspects every view. It checks
 * that ResMonService was started, that the CPU, RAM and Shizuku lines, two bars, the probe and the
 * crash message are shown, and that the clear button empties the log and removes the message.
 * views collects the tree depth-first, parent before children.
 */
package id.my.sazai.resmon

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
class MainActivityTest {
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test fun launchStartsServiceAndShowsBarsProbeAndLastCrash() {
        val app = RuntimeEnvironment.getApplication()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        try {
            CrashLog.install(app)
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), IllegalStateException("boom"))
            // Cleared so the recording handler does not stay active while the activity runs; the
            // finally block restores the original.
            Thread.setDefaultUncaughtExceptionHandler(null)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Two seconds of looper time run tick's immediate refresh and its repeats at one and
            // two seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

            assertEquals(ResMonService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            val all = views(activity.window.decorView)
            val texts = all.filterIsInstance<TextView>().map { it.text.toString() }
            // The pattern requires digits, so this passes only when the core or Shizuku supplied a
            // reading, not "CPU n/a".
            assertTrue(texts.toString(), texts.any { Regex("CPU \\d+%").matches(it) } && texts.any { it.startsWith("RAM ") })
            assertTrue(texts.any { it.startsWith("Crash terakhir: ") && it.contains("boom") })
            assertEquals(2, all.count { it is BarView })
            // The second bar added is the RAM bar, which must show some memory in use.
            assertTrue(all.filterIsInstance<BarView>().last().ratio > 0f)
            assertTrue("Tes ikon petir" in texts && texts.any { it.startsWith("Shizuku: ") })

            all.filterIsInstance<Button>().first { it.text == "Hapus log crash" }.performClick()
            assertNull(CrashLog.summary(app))
            assertTrue(views(activity.window.decorView).none { it is TextView && it.text.startsWith("Crash terakhir") })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
