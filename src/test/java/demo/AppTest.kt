package demo

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.callevik.market.SDK_MI
import com.xiaomi.gamecenter.sdk.MiCommplatform
import layaair.game.browser.ConchJNI
import layaair.game.browser.ExportJavaFunction
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVideoView

/**
 * Runs the app as Android does under Robolectric. The app's singletons outlive a test in the same
 * sandbox, so each test starts from a clean engine record, no MainActivity instance, no Xiaomi
 * account and the Xiaomi stand-in's default answers.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun resetApp() {
        MainActivity::class.java.getDeclaredField("_ins").apply { isAccessible = true }.set(null, null)
        ConchJNI.scripts.clear()
        ConchJNI.g_bInitialized = false
        ExportJavaFunction.callbacks.clear()
        MarketManager::class.java.getDeclaredField("_sdk").apply { isAccessible = true }.set(SDKmanager.instance, SDK_MI())
        MiCommplatform.getInstance().apply {
            setLoginAnswer(MiCommplatform.NOT_SIGNED_IN, null)
            setPayAnswer(MiCommplatform.UNPAID)
            setExitAnswer(MiCommplatform.EXIT_CONFIRMED)
        }
    }

    /** Launches MainActivity and plays the splash video to its end, as the device would. */
    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        splashVideo().onCompletionListener.onCompletion(null)
        return controller
    }

    fun splashVideo(): ShadowVideoView =
        shadowOf(MainActivity.mSplashDialog.findViewById<android.widget.VideoView>(com.callevik.doudizhu.R.id.splash_video))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Turns the active network off, so X5's start reaches nothing outside this machine. */
    fun networkOff() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
    }

    /** Polls check until it answers, for work on other threads; fails after 10 s. */
    fun <T : Any> await(what: String, check: () -> T?): T {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            check()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The values the app answered to the game under the callback name. */
    fun callbacks(name: String): List<String> =
        ExportJavaFunction.callbacks.filter { it[0] == name }.map { it[1] }

    /** The scripts the app ran in the game that call the JS function name. */
    fun jsCalls(name: String): List<String> =
        ConchJNI.scripts.filter { it.contains("window.callJSFuc(\"$name\"") }
}
