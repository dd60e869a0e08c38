/*
 * Without premium, the Quality filter is refused before anything is saved, and Original passes
 * that check but is refused for lack of Shizuku, so the stored settings stay at their defaults;
 * Launch game still starts the game's package.
 */
package com.mivirel.boost

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GameDetailTest : AppTest() {
    @Test
    fun premiumFilterWithoutPremiumShowsThePlanAndSavesNothing() {
        install("com.example.racer", "Star Racer")
        signIn()
        openGame("Star Racer")
        click("Quality")
        click("Apply")
        waitForText("This needs the premium plan.")
        assertFalse(activity.getSharedPreferences("games", 0).contains("com.example.racer.mode"))
        click("Original")
        click("Apply")
        // The requirement line and the apply result both say it.
        waitFor("the apply result") { texts().count { it == "Shizuku is needed for this." } == 2 }
        assertEquals(GameSettings(), Games.load(activity, "com.example.racer"))
        click("Launch game")
        assertEquals("com.example.racer", shadowOf(activity.application).nextStartedActivity.component?.packageName)
    }
}
