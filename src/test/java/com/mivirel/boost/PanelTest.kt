/*
 * Covers the game panel, first its setup flow and then the overlay over a game that is in front.
 * Setup means asking for overlay and usage access, picking games from the installed apps, and
 * starting and stopping the service. Access is faked through Robolectric's Settings and AppOps
 * shadows, Shizuku through ShizukuStandIn, and the game in front through a usage event.
 * Robolectric only records started services, so the panel service is built by hand from the intent
 * the app started. Overlay views are found by walking every window root other than the activity's
 * own.
 */
package com.mivirel.boost

import android.Manifest
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.mivirel.boost.stubs.ShizukuStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

// Tall enough that the lazy list composes every row.
@Config(qualifiers = "h2000dp")
class PanelTest : AppTest() {
    /**
     * Sets both checks the panel needs in one step: drawing over other apps, and the usage-stats
     * app op for this uid and package; false sets the op to MODE_IGNORED.
     */
    private fun allowOverlayAndUsage(allowed: Boolean = true) {
        ShadowSettings.setCanDrawOverlays(allowed)
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName,
            if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED,
        )
    }

    @Test
    fun setupAsksForAccessPicksAppsAndStartsAndStopsThePanel() {
        install("com.example.racer", "Star Racer", uid = 10_100)
        install("com.example.chess", "Chess Club", uid = 10_101)
        signIn()
        // Shizuku is installed but not connected, so no binder is handed over; its launcher
        // activity makes it one of the apps listed in the picker below.
        ShizukuStandIn.install(activity)
        // Notifications are granted, so the two access buttons are the only ones expected.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        allowOverlayAndUsage(false)
        click("Panel")
        click("Allow overlay")
        // nextStartedActivity takes the recorded intent off the list, so each assertion reads the
        // start made by the click just before it.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity.application).nextStartedActivity.action)
        click("Allow usage access")
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity.application).nextStartedActivity.action)
        allowOverlayAndUsage()
        // Access is only re-read when the user returns from Settings, which this pause and resume
        // mimics.
        controller.pause().resume()
        waitFor("the access buttons to go") { "Allow overlay" !in texts() && "Allow usage access" !in texts() }
        click("Add apps")
        waitFor("the installed apps") { texts().containsAll(listOf("Star Racer", "Chess Club", "Shizuku")) }
        // rac matches Star Racer through its Racer but not Chess Club, so the search ignores case.
        type("Search apps", "rac")
        waitFor("the search") { "Star Racer" in texts() && "Chess Club" !in texts() }
        tap("Star Racer")
        // A tap selects at once, and the saved set holds package names, not labels.
        assertEquals(setOf("com.example.racer"), GamePanel.selected(activity))
        click("Done")
        click("Enable panel")
        // The start is only recorded here, so the running text that follows comes from the app's
        // own state.
        assertEquals(GamePanelService::class.java.name, shadowOf(activity.application).nextStartedService.component?.className)
        waitForText("The panel is running.")
        click("Stop panel")
        waitFor("the panel to stop") { GamePanel.status.value == PanelState.Stopped }
    }

    @Test
    fun overlayShowsOverTheSelectedGameAndFocusModeStopsBackgroundApps() {
        install("com.example.racer", "Star Racer", uid = 10_100)
        install("com.example.chess", "Chess Club", uid = 10_101)
        install("com.example.chat", "Chat", game = false, uid = 10_102)
        pay()
        signIn()
        allowOverlayAndUsage()
        shadowOf(activity.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 1L shl 30 })
        val shizuku = ShizukuStandIn.connect(activity).apply { granted = true }
        shizuku.running.putAll(mapOf(10_100 to 2, 10_102 to 15))
        GamePanel.save(activity, setOf("com.example.racer", "com.example.chess"))
        GameFocus.setEnabled(activity, true)
        // A resume event one second old puts the racer in front, which is the game the overlay
        // shows over.
        shadowOf(activity.getSystemService(UsageStatsManager::class.java)).addEvent(
            "com.example.racer", System.currentTimeMillis() - 1_000, UsageEvents.Event.ACTIVITY_RESUMED,
        )
        GamePanel.start(activity)
        // The service is taken through onCreate and onStartCommand by hand with the intent the app
        // started.
        val service = Robolectric.buildService(GamePanelService::class.java, shadowOf(activity.application).nextStartedService)
            .create().startCommand(0, 1)
        waitFor("the handles") { overlayViews().any { it.contentDescription == "Open game panel from the left" } }
        waitFor("focus mode") { GameFocus.progress.value.phase == FocusPhase.Done }
        assertTrue(!shizuku.running.containsKey(10_102))

        // Opens the panel from its left handle, then idles so that its views exist before they are
        // read.
        overlayViews().first { it.contentDescription == "Open game panel from the left" }.performClick()
        idle()
        val panel = overlayViews().filterIsInstance<TextView>().map { it.text.toString() }
        listOf("Game panel", "Star Racer", "Focus mode", "Stopped 1 background app.", "Clean RAM", "Volume", "Wi-Fi", "Shortcuts", "Chess Club")
            .forEach { assertTrue("$it in $panel", it in panel) }
        assertTrue(panel.any { it.startsWith("Free RAM: ") })
        // single() fails if the panel ever holds a second switch; this one must be on because
        // focus mode was enabled above.
        assertTrue(overlayViews().filterIsInstance<Switch>().single().isChecked)
        overlayViews().filterIsInstance<Button>().first { it.text == "Clean RAM" }.performClick()
        waitFor("the panel's clean") { overlayViews().any { it is TextView && it.text == "300 MB of RAM freed." } }

        // Feeds the saved intent of the one notification's one action back into the same service
        // as a second start, as tapping Stop would.
        val stop = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single().actions.single()
        assertEquals("Stop", stop.title)
        service.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertEquals(PanelState.Stopped, GamePanel.status.value)
        // Stop has to reset the shared status and end the service by itself, with no waiting.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    /**
     * Every window root except the activity's decor view is an overlay window, and each is
     * flattened into itself and its descendants.
     */
    private fun overlayViews(): List<View> = WindowManagerGlobal.getInstance().windowViews
        .filter { it.rootView !== activity.window.decorView }
        .flatMap { all(it) }

    /**
     * Depth-first with the parent before its children; a plain View yields only itself.
     */
    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
}
