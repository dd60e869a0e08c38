/*
 * Checks the monitor screen against memory figures set on Robolectric's ActivityManager shadow,
 * and that a later change to those figures reaches the screen while it stays open.
 */
package com.mivirel.boost

import android.app.ActivityManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MonitorTest : AppTest() {
    @Test
    fun showsTheMetricsAndUpdatesThemWhileResumed() {
        // Sets total memory to 8 GiB (8 shl 30 bytes) and free memory to the given value; the
        // screen shows used over total, so 6 GiB free reads as 2.0 GB / 8.0 GB.
        val memory = { available: Long ->
            shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(
                ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = available },
            )
        }
        signIn()
        memory(6L shl 30)
        click("Monitor")
        waitForText("2.0 GB / 8.0 GB")
        val cores = Runtime.getRuntime().availableProcessors()
        assertTrue(texts().containsAll(listOf("RAM", "Storage", "CPU: $cores cores")))
        assertTrue(texts().any { it == "Core 0" || it == "Core frequencies are not available." })
        // Free memory drops to 2 GiB, so used becomes 6 GiB, and the screen must show it without a
        // new click.
        memory(2L shl 30)
        waitForText("6.0 GB / 8.0 GB")
    }
}
