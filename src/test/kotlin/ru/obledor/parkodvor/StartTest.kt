/*
 * Starts the stub server, opens MainActivity against it, prints the Compose texts on screen, saves
 * a PNG of the window and checks that the text "Войти" is among them.
 */
package ru.obledor.parkodvor

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start command: the server replacement on loopback, MainActivity pointed at it, its texts printed and a screenshot saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @Test
    fun mainActivityShowsSignIn() {
        // This must come before the activity is built, because it clears the cached singletons and
        // sets the server property.
        val server = startServer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // await { true } idles the main looper once, which runs the work posted during setup
        // before the texts are read.
        await { true }
        val texts = composeTexts(activity.window.decorView)
        println("Server: ${server.url}\nOn screen: ${texts.joinToString(" | ")}")
        val view = activity.window.decorView
        // At 360 dp and xhdpi's 2 px per dp, the bitmap's width comes to 720 px.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
        server.stop()
        assertTrue(texts.toString(), "Войти" in texts)
    }
}
