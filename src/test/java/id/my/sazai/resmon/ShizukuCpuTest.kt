package id.my.sazai.resmon

import android.os.Looper
import moe.shizuku.server.ShizukuServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShizukuCpuTest {
    private val pkg = "id.my.sazai.resmon"

    /** Polls as the service's tick does: a second passes between calls. */
    private fun poll(times: Int = 100): Int {
        var pct = -1
        repeat(times) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            ShizukuCpu.ensureBound()
            pct = ShizukuCpu.cpuPct()
            // Stops at the first reading of 0 or more; otherwise the last -1 is returned.
            if (pct >= 0) return pct
            // This sleep takes real time, unlike idleFor, which only advances the looper clock.
            Thread.sleep(50)
        }
        return pct
    }

    @Test fun cpuPctNeedsShizukuWithPermissionThenReadsProcStat() {
        assertEquals(-1, poll(3))
        Shizuku.onBinderReceived(ShizukuServerStandIn(granted = false), pkg)
        assertEquals(-1, poll(3))
        assertEquals("server/izin belum siap", ShizukuCpu.state)
        Shizuku.onBinderReceived(ShizukuServerStandIn(granted = true), pkg)
        try {
            assertTrue(poll() in 0..100)
            assertTrue(ShizukuCpu.ensureBound())
            assertTrue(ShizukuCpu.readProcStat()!!.startsWith("cpu "))
        } finally {
            // A null binder resets the client so later tests start without Shizuku.
            Shizuku.onBinderReceived(null, pkg)
        }
    }

    @Test fun readAndSampleRules() {
        // With the flag false, a later time is allowed at once. With it true, the second time must
        // exceed the first by more than 5000 ms: 15001 passes, 15000 does not.
        assertTrue(ShizukuCpu.shouldStartRead(false, 10_000, 10_001))
        assertFalse(ShizukuCpu.shouldStartRead(true, 10_000, 15_000))
        assertTrue(ShizukuCpu.shouldStartRead(true, 10_000, 15_001))
        // Samples need at least 900 ms between them: from 1000, 1899 is too soon and 1900 is
        // enough. From 0, even 5 is accepted.
        assertTrue(ShizukuCpu.shouldSample(0, 5))
        assertFalse(ShizukuCpu.shouldSample(1_000, 1_899))
        assertTrue(ShizukuCpu.shouldSample(1_000, 1_900))
        // Null, or text with no cpu line, gives -1 rather than an exception.
        assertEquals(-1, ShizukuCpu.safePct(null))
        assertEquals(-1, ShizukuCpu.safePct("intr 12 34\nctxt 56"))
    }
}
