package com.mivirel.boost

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import com.mivirel.boost.stubs.ShizukuStandIn
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity under Robolectric with the stand-ins up (the servers, and Shizuku
 * running but not yet allowed). Prints the texts on the screen
 * and writes target/screenshot.png. Kept out of the plain test run; README says how to run it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test
    fun run() {
        ShizukuStandIn.connect(RuntimeEnvironment.getApplication())
        start()
        texts().forEach(::println)
        val view = activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/screenshot.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshot.png")
    }
}
