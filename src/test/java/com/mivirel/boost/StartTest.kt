/*
 * Starts the app with no session and checks that the login screen and its Google button are shown.
 */
package com.mivirel.boost

import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun showsTheLoginScreenWithoutASession() {
        start()
        val screen = texts()
        assertTrue(screen.toString(), "Sign in to use the app." in screen)
        assertTrue(screen.toString(), "Continue with Google" in screen)
    }
}
