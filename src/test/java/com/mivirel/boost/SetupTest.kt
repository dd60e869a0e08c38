/*
 * Tests the setup tab: its cards and plan refresh, sign-out stopping every background feature, and
 * uninstall with its fallback to app info. Started activities are read from Robolectric's record
 * through nextStartedActivity, which takes each recorded intent off the list in order.
 */
package com.mivirel.boost

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import com.mivirel.boost.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SetupTest : AppTest() {
    @Test
    fun showsItsCardsRefreshesThePlanAndOpensThePlanPage() {
        signIn()
        click("Setup")
        val screen = texts()
        listOf("REQUIREMENTS", "Shizuku, running with permission for this app", "Privacy", "Device care and the monitor work offline.", "player@service.example", "Free plan")
            .forEach { assertTrue(it, it in screen) }
        // Paying alone does not change the screen; the new plan has to appear after Refresh plan.
        pay()
        click("Refresh plan")
        waitForText("Premium plan")
        click("View plans online")
        assertEquals("https://vendor.example/#pelan", shadowOf(activity.application).nextStartedActivity.dataString)
    }

    @Test
    fun signOutStopsFocusPanelAndRamClean() {
        pay()
        signIn()
        GameFocus.setEnabled(activity, true)
        // The panel and RAM clean states are set straight on their flows, so sign-out must reset
        // them without any service having been started.
        GamePanel.state.value = PanelState.Running
        RamAutoClean.state.value = RamAutoClean.Status(running = true, status = RamCleanStatus.Watching)
        click("Setup")
        click("Sign out")
        // The second click, on the last matching text, confirms the sign-out.
        click("Sign out", last = true)
        waitForText("Sign in to use the app.")
        assertFalse(GameFocus.setting(activity).value)
        assertEquals(PanelState.Stopped, GamePanel.status.value)
        assertFalse(RamAutoClean.status.value.running)
        assertTrue(StandInServer.sessions.isEmpty())
    }

    @Test
    fun uninstallAsksTheSystemAndFallsBackToAppInfo() {
        signIn()
        click("Setup")
        click("Uninstall app")
        assertEquals(Intent.ACTION_DELETE, shadowOf(activity.application).nextStartedActivity.action)
        // Deleting a package through the system needs REQUEST_DELETE_PACKAGES in the manifest, so
        // the test checks that it is requested.
        val requested = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        assertTrue(Manifest.permission.REQUEST_DELETE_PACKAGES in requested.orEmpty())
        val appInfo = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            appInfo, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppInfo" } },
        )
        // checkActivities(true) makes starting an activity that nothing resolves throw; only app
        // info is registered, so the ACTION_DELETE start fails and the app must fall back to app
        // info.
        shadowOf(activity.application).checkActivities(true)
        click("Uninstall app")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity.application).nextStartedActivity.action)
    }
}
