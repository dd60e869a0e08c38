package com.mivirel.boost

import android.content.Intent
import android.net.Uri
import com.mivirel.boost.stubs.StandInServer
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    @Test
    fun signsInByEmailCodeAndShowsTheFiveTabs() {
        signIn()
        assertTrue(texts().containsAll(listOf("Device", "Games", "Panel", "Monitor", "Setup")))
    }

    @Test
    fun wrongCodeAndWrongPasswordShowTheirMessages() {
        start()
        type("Email", "player@service.example")
        type("Password", "wrong")
        click("Sign in")
        waitForText("Wrong email or password.")
        type("Password", "boost-1234")
        click("Sign in")
        waitForText("6-digit code to")
        val code = StandInServer.codes.getValue("player@service.example").value
        type("6-digit code", if (code == "000000") "111111" else "000000")
        click("Verify code")
        waitForText("Wrong code.")
        click("Resend code")
        waitForText("Wait a moment before asking for another code.")
        click("Back")
        waitForText("Continue with Google")
    }

    @Test
    fun googleReturnWithTheSameStateSignsIn() {
        start()
        click("Continue with Google")
        waitForText("Finish the Google sign-in in your browser.")
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        val back = browse(opened.data!!)
        // A return carrying another state is dropped and the sign-in keeps waiting.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back.replace(Regex("state=[^&]*"), "state=other"))))
        idle()
        assertTrue(texts().contains("Finish the Google sign-in in your browser."))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        waitForText("Phone care")
        assertEquals(StandInServer.GoogleEmail, TayyangAccount.get(activity).access.value?.email)
    }

    @Test
    fun cancelledGoogleSignInIgnoresItsReturn() {
        start()
        click("Continue with Google")
        waitForText("Finish the Google sign-in in your browser.")
        val back = browse(shadowOf(activity.application).nextStartedActivity.data!!)
        click("Cancel")
        waitForText("Google sign-in was cancelled.")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        idle()
        assertFalse(texts().contains("Phone care"))
    }

    @Test
    fun savedSessionIsRestoredOnStart() {
        signIn()
        controller.pause().stop().destroy()
        resetAccountClient()
        start()
        waitForText("Phone care")
    }

    @Test
    fun sessionEndedByTheServiceLeadsBackToLogin() {
        signIn()
        StandInServer.sessions.clear()
        controller.pause().resume()
        waitForText("Sign in to use the app.")
        assertFalse(TayyangAccount.get(activity).hasSavedSession.value)
    }

    @Test
    fun lapsedPremiumIsDropped() {
        StandInServer.accounts.getValue("player@service.example").premiumUntil = System.currentTimeMillis() + 1_500
        signIn()
        val account = TayyangAccount.get(activity)
        assertTrue(account.hasPremium())
        waitFor("premium to lapse") { !account.hasPremium() }
        assertTrue(account.signedIn())
    }

    @Test
    fun signOutAfterConfirmationReturnsToLogin() {
        signIn()
        click("Setup")
        click("Sign out")
        waitForText("Sign out?")
        click("Sign out", last = true)
        waitForText("Sign in to use the app.")
        assertTrue(StandInServer.sessions.isEmpty())
    }

    // Plays the browser: the stand-in's sign-in address answers with the app's return link.
    private fun browse(address: Uri): String {
        val connection = URL(address.toString()).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        return connection.getHeaderField("Location").also { connection.disconnect() }
    }
}
