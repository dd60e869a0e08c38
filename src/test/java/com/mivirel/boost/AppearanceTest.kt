/*
 * Checks that the theme choice recolours the app by sampling one background pixel of the drawn
 * window and comparing it with the light and dark backgrounds of boostColors. The app starts
 * light, is switched from System to Dark and then to Light, and after going back to System and
 * restarting under a night configuration it must turn dark.
 */
package com.mivirel.boost

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import com.mivirel.boost.ui.boostColors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics lets view.draw put real pixels into the bitmap that background() reads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppearanceTest : AppTest() {
    // The colour drawn at the bottom corner of the screen, where only the background shows.
    private fun background(): Int {
        val view = activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        return picture.getPixel(view.width - 2, view.height - 2)
    }

    @Test
    fun themeChoiceRecoloursTheApp() {
        val light = boostColors(false).background.toArgb()
        val dark = boostColors(true).background.toArgb()
        start()
        assertEquals(light, background())
        click("Appearance")
        click("System")
        click("Dark")
        waitFor("the dark colours") { background() == dark }
        click("Dark")
        click("Light", last = true)
        waitFor("the light colours") { background() == light }
        click("Light")
        click("System", last = true)
        controller.pause().stop().destroy()
        RuntimeEnvironment.setQualifiers("+night")
        start()
        waitFor("the system's dark mode") { background() == dark }
    }
}
