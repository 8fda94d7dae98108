/*
 * Runs ResMonCore against the host machine. Its snapshot must agree with /proc/meminfo, and its
 * CPU load is worked out from two hand-written /proc/stat texts.
 */
package id.my.sazai.resmon

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ResMonCoreTest {
    @Test fun procSnapshotMatchesProcMeminfo() {
        // loadError serves as the failure message, so a failed load reports its reason.
        assertTrue(ResMonCore.loadError, ResMonCore.available)
        val j = JSONObject(ResMonCore.procSnapshot())
        val meminfo = File("/proc/meminfo").readLines().associate {
            it.substringBefore(':') to it.substringAfter(':').trim().substringBefore(' ').toLong()
        }
        assertEquals(meminfo.getValue("MemTotal"), j.getLong("mem_total_kb"))
        // MemAvailable changes between the two reads, so a gap under a tenth of MemTotal is
        // accepted.
        assertTrue(abs(meminfo.getValue("MemAvailable") - j.getLong("mem_avail_kb")) < meminfo.getValue("MemTotal") / 10)
        assertEquals("cpu", j.getJSONArray("cpus").getJSONObject(0).getString("name"))
        // Cores may be offline to the JVM, so the count may exceed availableProcessors.
        assertTrue(Runtime.getRuntime().availableProcessors() <= j.getInt("ncores"))
    }

    @Test fun cpuLoadFromTwoStatTexts() {
        // This first text only sets the baseline for the next call, so the call order matters.
        ResMonCore.cpuStatFromText("cpu  100 0 100 700 100 0 0 0 0 0\ncpu0 1 2 3 4\n")
        // 400 more ticks, 100 of them idle or iowait: 75 % busy.
        val load = JSONObject(ResMonCore.cpuStatFromText("cpu  300 0 200 790 110 0 0 0 0 0\n"))
        assertEquals(75, load.getInt("load"))
        // Text without a cpu line yields a JSON object with an "error" key instead of throwing.
        assertTrue(JSONObject(ResMonCore.cpuStatFromText("not a stat")).has("error"))
    }
}
