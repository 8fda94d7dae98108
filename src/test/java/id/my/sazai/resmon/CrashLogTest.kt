/*
 * Checks that CrashLog.install wraps the default uncaught-exception handler. A crash still reaches
 * the previous handler and leaves a summary naming the thread and exception, and clear removes it.
 */
package id.my.sazai.resmon

import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashLogTest {
    @Test fun installRecordsCrashForNextStartAndClearRemovesIt() {
        val app = RuntimeEnvironment.getApplication()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var forwarded = false
        // A flag-setting previous handler shows the crash was forwarded without ending the test
        // JVM.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> forwarded = true }
        try {
            CrashLog.install(app)
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), IllegalStateException("boom"))
        } finally {
            // Restored so the wrapping handler does not reach later tests.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        assertTrue(forwarded)
        val summary = CrashLog.summary(app)!!
        assertTrue(summary, summary.contains(" worker · java.lang.IllegalStateException: boom"))
        CrashLog.clear(app)
        assertNull(CrashLog.summary(app))
    }
}
