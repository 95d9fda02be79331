/*
 * Checks MainActivity's start-up order. The splash dialog and video come first, and the engine
 * starts only when the video ends or fails. A second activity instance finishes at once, and the
 * app can start again after its activity is destroyed. ConchJNI.g_bInitialized serves as the sign
 * that the engine is up.
 */
package demo

import android.view.WindowManager
import android.widget.AbsoluteLayout
import com.callevik.ace.laya.GameEngine
import layaair.game.browser.ConchJNI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.util.ReflectionHelpers

class StartTest : AppTest() {
    @Test
    fun splashPlaysThenTheEngineStartsOnTheGameUrl() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertSame(activity, SDKmanager.instance.sMainActivity)
        assertSame(RuntimeEnvironment.getApplication(), SDKmanager.instance.MyApplication)
        assertTrue(MainActivity.mSplashDialog.isShowing)
        // The window must carry FLAG_LAYOUT_NO_LIMITS among its flags.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS != 0)
        assertEquals(ShadowVideoView.START, splashVideo().currentVideoState)
        // The video URI ends in the raw splash resource's id.
        assertTrue(splashVideo().videoURIString.endsWith("/" + com.callevik.doudizhu.R.raw.splash))
        assertFalse(ConchJNI.g_bInitialized)

        // The null player works because only the call itself matters here.
        splashVideo().onCompletionListener.onCompletion(null)

        assertTrue(ConchJNI.g_bInitialized)
        val gameView = GameEngine.instance().game_plugin_get_view()
        assertTrue(gameView is AbsoluteLayout)
        assertSame(gameView, activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0))
        // The splash dialog is still up after the engine starts; only hideSplash removes it.
        assertTrue(MainActivity.mSplashDialog.isShowing)
    }

    @Test
    fun aSecondInstanceFinishesAtOnce() {
        val first = start().get()
        // Only create runs for the second instance, which must already be finishing by then.
        val second = Robolectric.buildActivity(MainActivity::class.java).create()
        assertTrue(second.get().isFinishing)
        // mCalled shows that onCreate still called through to the superclass before finishing;
        // otherwise Android throws.
        assertTrue(ReflectionHelpers.getField(second.get(), "mCalled"))
        second.destroy()
        // Destroying the second instance must leave the first as MainActivity.instance().
        assertSame(first, MainActivity.instance())
        assertTrue(MainActivity.mSplashDialog.isShowing)
    }

    @Test
    fun theAppStartsAgainAfterItsActivityWasDestroyed() {
        // Takes the first activity through its full lifecycle until it is destroyed.
        start().pause().stop().destroy()
        val again = start().get()
        assertFalse(again.isFinishing)
        assertSame(again, MainActivity.instance())
    }

    @Test
    fun aSplashVideoThatCannotPlayStillStartsTheGame() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The error codes 1 and 0 are just values; any error must still start the game.
        splashVideo().onErrorListener.onError(null, 1, 0)
        assertTrue(ConchJNI.g_bInitialized)
    }
}
