/*
 * Tests the automatic RAM clean switch, its threshold setting and the background watcher. Premium
 * comes from pay(), and a restart is a full destroy followed by start(). The watcher runs as
 * RamAutoCleanService, built by hand from the intent the app started, and its progress is read
 * through RamAutoClean.status.
 */
package com.mivirel.boost

import android.app.ActivityManager
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RamAutoCleanTest : AppTest() {
    @Test
    fun switchIsRefusedWithoutPremiumOrWithoutShizuku() {
        signIn()
        click("Automatic RAM clean")
        assertTrue(texts().contains("This needs the premium plan."))
        assertFalse(RamAutoClean.status.value.running)
        // A full restart after paying makes the next start read the premium plan anew.
        controller.pause().stop().destroy()
        pay()
        resetAccountClient()
        start()
        waitForText("Phone care")
        click("Automatic RAM clean")
        assertTrue(texts().contains("Automatic RAM clean needs Shizuku."))
        assertFalse(RamAutoClean.status.value.running)
        // With no Shizuku, the switch must refuse before anything starts, so no service start was
        // recorded.
        assertEquals(null, shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun thresholdChoiceOutlivesARestart() {
        pay()
        signIn()
        click("When the system reports low memory")
        click("At 85% memory use")
        // The destroy and restart show that the choice is stored and not only held by the screen.
        controller.pause().stop().destroy()
        resetAccountClient()
        start()
        waitForText("At 85% memory use")
    }

    @Test
    fun watcherCleansOnceWhenUsePassesTheThreshold() {
        pay()
        signIn()
        RamAutoClean.setThreshold(activity, 80)
        // 8_000_000_000 total with 800_000_000 free is 90% use, above the 80% threshold, so the
        // watcher should clean.
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 8_000_000_000; availMem = 800_000_000 }
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        RamAutoClean.start(activity)
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(RamAutoCleanService::class.java.name, started.component?.className)
        assertEquals(RamCleanStatus.Watching, RamAutoClean.status.value.status)
        val service = Robolectric.buildService(RamAutoCleanService::class.java, started).create().startCommand(0, 1)
        // No Shizuku is connected, so the clean it tries is expected to end in ShizukuRequired.
        waitFor("the clean's outcome") { RamAutoClean.status.value.status == RamCleanStatus.ShizukuRequired }
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Watching memory use.", shadowOf(notification).contentText)
        waitForText("Automatic RAM clean needs Shizuku.")
        // Destroying the service has to clear running.
        service.destroy()
        assertFalse(RamAutoClean.status.value.running)
    }
}
