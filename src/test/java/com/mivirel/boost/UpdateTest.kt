package com.mivirel.boost

import android.content.Intent
import com.mivirel.boost.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    @Test
    fun newerReleaseShowsTheNoticeAndUpdateOpensTheDownloadPage() {
        // versionCode 16 is expected to count as newer than the installed build.
        StandInServer.release = """{"versionCode":16,"versionName":"1.11.0"}"""
        start()
        waitForText("Version 1.11.0 is ready to download.")
        click("Update", last = true)
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://vendor.example/#downloads", opened.dataString)
        waitFor("the notice to close") { "Update available" !in texts() }
    }

    @Test
    fun notNowSkipsThatVersion() {
        StandInServer.release = """{"versionCode":16,"versionName":"1.11.0"}"""
        start()
        waitForText("Version 1.11.0 is ready to download.")
        click("Not now")
        controller.pause().resume()
        // The absence of a notice cannot be waited for, so a fixed wait and an idle come first.
        Thread.sleep(500)
        idle()
        assertFalse(texts().any { "1.11.0" in it })
    }

    @Test
    fun noNoticeForTheInstalledVersionOrAMalformedAnswer() {
        start()
        Thread.sleep(500)
        idle()
        assertFalse("Update available" in texts())
        controller.pause().stop().destroy()
        // versionCode given as a string instead of a number is the malformed answer and must be
        // ignored.
        StandInServer.release = """{"versionCode":"16","versionName":"1.11.0"}"""
        start()
        Thread.sleep(500)
        idle()
        assertFalse("Update available" in texts())
    }
}
