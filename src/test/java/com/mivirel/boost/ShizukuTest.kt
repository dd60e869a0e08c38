package com.mivirel.boost

import android.Manifest
import android.app.ActivityManager
import android.content.pm.PackageManager
import android.os.Looper
import com.mivirel.boost.stubs.ShizukuStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku

class ShizukuTest : AppTest() {
    @Test
    fun setupTabFollowsEachShizukuStateAndStepThreeGrants() {
        signIn()
        click("Setup")
        waitForText("Shizuku is not installed")
        // Without the Shizuku package the state is NotInstalled; installing it alone gives
        // NotRunning because no binder has been received, and connect hands the binder over.
        assertEquals(ShizukuState.NotInstalled, Shell.state(activity))
        ShizukuStandIn.install(activity)
        assertEquals(ShizukuState.NotRunning, Shell.state(activity))
        ShizukuStandIn.connect(activity)
        controller.pause().resume()
        waitForText("Shizuku needs permission")
        click("Grant permission")
        waitForText("Shizuku is ready")
        assertEquals(ShizukuState.Ready, Shell.state(activity))
    }

    @Test
    fun refusedRequestLeavesNoPermission() {
        val context = RuntimeEnvironment.getApplication()
        // grantOnRequest false plays the user refusing in the Shizuku dialog.
        ShizukuStandIn.connect(context).grantOnRequest = false
        // A true result here goes with a refused request, so it cannot mean granted; the state has
        // to stay NoPermission.
        assertTrue(Shell.requestPermission())
        assertEquals(ShizukuState.NoPermission, Shell.state(context))
    }

    @Test
    fun gameSettingsApplyThroughCmdGameAndAreReadBack() {
        install("com.example.racer", "Star Racer")
        pay()
        signIn()
        val shizuku = ShizukuStandIn.connect(activity).apply { granted = true }
        controller.pause().resume()
        openGame("Star Racer")
        click("Performance")
        click("Apply")
        // The header shows the summary of the applied settings once the apply is done.
        waitForText(GameFilter.Performance.settings.summary(activity))
        click("Quality")
        // This apply ends before the next frame, and the header still shows it.
        click("Apply", frame = false)
        // Waits at most about 100 rounds of 20 ms for the saved settings to become Quality, idling
        // the main looper each round so posted results land.
        repeat(100) {
            if (Games.load(activity, "com.example.racer") != GameFilter.Quality.settings) Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitForText(GameFilter.Quality.settings.summary(activity))
        assertEquals("performance", shizuku.modes["com.example.racer"])
        assertEquals("--mode 2 --downscale 0.85 --fps 0", shizuku.interventions["com.example.racer"])
        assertEquals(GameFilter.Quality.settings, Games.load(activity, "com.example.racer"))
        click("Original")
        click("Apply")
        // Original has to send cmd game reset, which drops the intervention, and return the mode
        // to standard.
        waitForText("Game reset to standard.")
        assertEquals("standard", shizuku.modes["com.example.racer"])
        assertFalse(shizuku.interventions.containsKey("com.example.racer"))
    }

    @Test
    fun applyIsRefusedWhenTheModeReadBackDiffersAndSavesNothing() {
        install("com.example.racer", "Star Racer")
        pay()
        signIn()
        val shizuku = ShizukuStandIn.connect(activity).apply { granted = true }
        shizuku.supported["com.example.racer"] = setOf("standard")
        val result = runBlocking { Games.apply(activity, "com.example.racer", GameFilter.Performance.settings) }
        assertEquals("The settings could not be applied.", result.exceptionOrNull()?.message)
        assertFalse(activity.getSharedPreferences("games", 0).contains("com.example.racer.mode"))
    }

    @Test
    fun switchStartsTheWatcherWhoseCleanReportsTheMeasuredGain() {
        pay()
        signIn()
        ShizukuStandIn.connect(activity).apply { granted = true }
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(activity.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 1L shl 30; lowMemory = true })
        controller.pause().resume()
        click("Automatic RAM clean")
        val started = shadowOf(activity.application).nextStartedService
        val service = Robolectric.buildService(RamAutoCleanService::class.java, started).create().startCommand(0, 1)
        waitForText("300 MB of RAM freed.")
        assertEquals(300_000_000L, RamAutoClean.status.value.measuredChange)
        service.destroy()
    }

    @Test
    fun focusModeStopsBackgroundAppsAndReportsTheOutcome() {
        install("com.example.racer", "Star Racer", uid = 10_100)
        install("com.example.chat", "Chat", game = false, uid = 10_101)
        install("com.example.music", "Music", game = false, uid = 10_102)
        pay()
        signIn()
        val shizuku = ShizukuStandIn.connect(activity).apply { granted = true }
        // Racer at 2 is top, while chat at 15 and music at 12 count as cached, so focus for the
        // racer stops both: Done with 2.
        shizuku.running.putAll(mapOf(10_100 to 2, 10_101 to 15, 10_102 to 12))
        assertEquals(FocusProgress(FocusPhase.Done, 2), runBlocking { GameFocus.stopBackgroundApps(activity, "com.example.racer") })
        shizuku.running.putAll(mapOf(10_101 to 15, 10_102 to 12))
        // Music's uid now survives stop-app, so only chat ends: Partial with 1.
        shizuku.persistent += 10_102
        assertEquals(FocusProgress(FocusPhase.Partial, 1), runBlocking { GameFocus.stopBackgroundApps(activity, "com.example.racer") })
        // A package that is not installed here gives Failed.
        assertEquals(FocusProgress(FocusPhase.Failed), runBlocking { GameFocus.stopBackgroundApps(activity, "com.example.gone") })
        assertEquals(PackageManager.PERMISSION_GRANTED, Shizuku.checkSelfPermission())
    }
}
