/*
 * An app installed as a game is listed with the mode, FPS and resolution read from the games
 * preferences, while a non-game app appears only after Show all apps is on, and then below the
 * game; the Shizuku prompt opens the setup guide.
 */
package com.mivirel.boost

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

// Tall enough that the lazy list composes every row.
@Config(qualifiers = "h2000dp")
class GamesListTest : AppTest() {
    @Test
    fun listsGamesWithTheirSettingsAndAllAppsWithTheSwitch() {
        install("com.example.racer", "Star Racer", uid = 10_100)
        install("com.example.notes", "Notes", game = false, uid = 10_101)
        signIn()
        // commit() writes at once, so the values are stored before the Games screen is opened.
        activity.getSharedPreferences("games", 0).edit()
            .putInt("com.example.racer.mode", 2).putInt("com.example.racer.fps", 60).putInt("com.example.racer.res", 85).commit()
        click("Games")
        waitForText("Star Racer")
        assertTrue("Performance · 60 FPS · 85% resolution" in texts())
        assertFalse("Notes" in texts())
        toggle("Show all apps")
        waitForText("Notes")
        assertTrue(texts().indexOf("Star Racer") < texts().indexOf("Notes"))
        click("Game settings need Shizuku. Tap to set it up.")
        waitForText("Set up Shizuku in three steps")
    }
}
