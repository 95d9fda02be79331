/*
 * Runs MainActivity under Robolectric with native graphics so that the splash and game screens
 * draw into real bitmaps. Every step a host would take is driven by hand: the video's completion
 * listener, then the bridge calls in the order the game makes them.
 */
package demo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import layaair.game.browser.ConchJNI
import layaair.game.browser.ExportJavaFunction
import org.json.JSONArray
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not part of the test run: launches MainActivity as Android does,
 * plays the hosts' part (the splash video reaches its end; the game's JavaScript calls init, shows a
 * tip and its loading percent, then hideSplash), prints what the app sent back to the game and saves the screens as PNGs in target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Ending the splash video is what starts the engine (see StartTest); the player argument
        // is not needed.
        splashVideo().onCompletionListener.onCompletion(null)
        MyJSBridge.init()
        MyJSBridge.setTips(JSONArray(listOf("Loading the game")))
        MyJSBridge.loading(60.0)
        idle()
        // The splash dialog is saved before hideSplash, while it still shows; mSplashDialog is
        // static on MainActivity.
        save(MainActivity.mSplashDialog.window!!.decorView, "screen-splash.png")
        MyJSBridge.hideSplash()
        idle()
        save(activity.window.decorView, "screen-game.png")
        println("CallBackToJS:")
        ExportJavaFunction.callbacks.forEach { println("  ${it[0]}: ${it[1]}") }
        println("RunJS:")
        ConchJNI.scripts.forEach { println("  $it") }
    }

    private fun save(view: View, name: String) {
        // createBitmap throws when the view's width or height is zero, so the view must already be
        // laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // "target" is relative to the working directory and must already exist, or opening the
        // stream fails.
        val file = File("target", name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved the screen to ${file.absolutePath}")
    }
}
