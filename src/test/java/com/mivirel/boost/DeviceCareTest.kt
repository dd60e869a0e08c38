/*
 * Fakes low storage and memory, a warm battery, battery saver and a severe thermal status through
 * Robolectric shadows and a sticky battery broadcast, then checks the figures and warnings shown
 * after sign-in and follows the three actions.
 */
package com.mivirel.boost

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.BatteryManager
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

class DeviceCareTest : AppTest() {
    @Test
    fun showsTheSystemFiguresAndWarningsAndOpensSettings() {
        val context = RuntimeEnvironment.getApplication()
        // 50 of 1000 blocks are free and available; the second registration raises this to 300
        // before the storage screen returns.
        ShadowStatFs.registerStats(context.filesDir, 1000, 50, 50)
        // 500,000,000 of 8,000,000,000 bytes reads as 500 MB of 8.00 GB, so sizes are shown in
        // decimal units.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 8_000_000_000; availMem = 500_000_000; lowMemory = true },
        )
        // Level 45 on a scale of 50 gives the 90% waited for, and temperature 312 in tenths of a
        // degree gives 31.2 °C.
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312),
        )
        shadowOf(context.getSystemService(PowerManager::class.java)).apply {
            setIsPowerSaveMode(true)
            setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        }
        signIn()
        waitForText("90%")
        val screen = texts()
        listOf(
            "Storage is almost full.", "500 MB available of 8.00 GB", "Memory is low.", "31.2 °C",
            "The phone is hot; let it cool down.", "Battery saver is on.",
        ).forEach { assertTrue(it, it in screen) }

        click("Free up space")
        val storage = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.os.storage.action.MANAGE_STORAGE", storage.intent.action)
        ShadowStatFs.registerStats(context.filesDir, 1000, 300, 300)
        shadowOf(activity).receiveResult(storage.intent, Activity.RESULT_OK, null)
        waitFor("the freed space") { texts().any { it.endsWith(" freed.") } }

        click("App settings")
        assertEquals("android.settings.MANAGE_APPLICATIONS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        // Intents with no matching activity now throw ActivityNotFoundException, so the battery
        // saver settings screen counts as missing.
        shadowOf(activity.application).checkActivities(true)
        click("Battery saver settings")
        waitForText("That settings screen is not available.")
    }
}
