/*
 * Checks the Xiaomi market build's bridge calls against the MiCommplatform stub. The stub's
 * setLoginAnswer, setPayAnswer and setExitAnswer choose what its next call answers. Each test
 * starts the app through startWithSDKs, sets up the stub, makes the bridge call, and compares the
 * JSON answers or the JavaScript calls the game would receive.
 */
package demo

import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowProcess

/** The Xiaomi market build: SDK start, login, pay and exit, as the game calls them. */
class MarketTest : AppTest() {
    /**
     * The same singleton the bridge calls, so answers set through it reach the bridge's SDK calls.
     */
    private val mi = MiCommplatform.getInstance()

    /** Starts the app and its SDKs with the network off, so X5 reaches nothing outside. */
    private fun startWithSDKs(): MainActivity {
        networkOff()
        val activity = start().get()
        // initSDKS runs only once the activity exists, because it hands that activity to the
        // Xiaomi SDK, which the first test checks as agreedActivity.
        MyJSBridge.initSDKS()
        return activity
    }

    @Test
    fun initSDKSRegistersWeChatAgreesToXiaomiAndStartsX5() {
        val activity = startWithSDKs()
        assertSame(activity, mi.agreedActivity)
        // After initSDKS there is exactly one finishInitOneSDK call, for "wx" with an empty
        // parameter, and one finishInitSDK call.
        assertEquals(listOf("if(window.callJSFuc)window.callJSFuc(\"finishInitOneSDK\",`wx`,``)"), jsCalls("finishInitOneSDK"))
        assertEquals(listOf("if(window.callJSFuc)window.callJSFuc(\"finishInitSDK\")"), jsCalls("finishInitSDK"))
        MyJSBridge.initOneSDK("wx")
        MyJSBridge.initOneSDKWithParam("{sdkName: 'wx', params: 'x'}")
        // Three calls: the one from initSDKS plus one each from initOneSDK and
        // initOneSDKWithParam.
        assertEquals(3, jsCalls("finishInitOneSDK").size)
    }

    @Test
    fun loginAnswersTheAccountThenTheCachedOne() {
        startWithSDKs()
        mi.setLoginAnswer(MiCommplatform.LOGIN_SUCCESS, MiAccountInfo("u42", "Tom ★李"))
        MyJSBridge.login("")
        // The second sign-in fails with -12 and a null account, yet its answer must still carry
        // u42: the bridge answers the account it kept from the first success.
        mi.setLoginAnswer(-12, null)
        MyJSBridge.login("")
        val answers = callbacks("login").map(::JSONObject)
        assertEquals(2, answers.size)
        answers.forEach {
            assertEquals(1, it.getInt("act"))
            assertEquals("u42", it.getJSONObject("object").getString("playerId"))
            // "Tom ★李" becomes "Tom李" because the space and the star are dropped, the
            // converPlayerName rule checked in RulesTest.
            assertEquals("Tom李", it.getJSONObject("object").getString("displayName"))
        }
    }

    @Test
    fun loginFailuresAnswerTheirTipAndCode() {
        startWithSDKs()
        for (code in listOf(-12, -18006, MiCommplatform.NOT_SIGNED_IN)) {
            mi.setLoginAnswer(code, null)
            MyJSBridge.login("")
        }
        val network = "网络异常，登录失败，请检查网络情况后重试"
        // Each code becomes "MI" plus the code (-12 gives "MI-12" and NOT_SIGNED_IN (-1) gives
        // "MI-1"). -12 gets the cancel tip and the other two get the network tip.
        assertEquals(listOf("{\"act\":-1,\"tip\":\"您已取消登录\",\"code\":\"MI-12\"}",
            "{\"act\":-1,\"tip\":\"$network\",\"code\":\"MI-18006\"}",
            "{\"act\":-1,\"tip\":\"$network\",\"code\":\"MI-1\"}"), callbacks("login"))
    }

    @Test
    fun rechargeAnswersThePayResultOrTheOrderError() {
        startWithSDKs()
        val order = "{cpOrderId: 'o1', cpUserInfo: 'u42', amount: 6}"
        // The first recharge comes before setPayAnswer, so it gets the stub's default UNPAID (-1)
        // and answers result -1, act 2.
        MyJSBridge.recharge(order)
        mi.setPayAnswer(MiCommplatform.PAY_SUCCESS)
        MyJSBridge.recharge(order)
        // An order without cpUserInfo is answered as an order error (act -3), as is text that is
        // not JSON.
        MyJSBridge.recharge("{cpOrderId: 'o1', amount: 6}")
        MyJSBridge.recharge("not json")
        // {retryPay: 1} adds no answer, so five calls give only four answers.
        MyJSBridge.recharge("{retryPay: 1}")
        assertEquals(listOf("{\"result\":-1,\"act\":2,\"tip\":\"支付失败\"}",
            "{\"result\":0,\"act\":0,\"tip\":\"支付成功\"}",
            "{\"act\":-3,\"tip\":\"订单信息错误\"}",
            "{\"act\":-3,\"tip\":\"解析订单信息错误\"}"), callbacks("recharge"))
    }

    @Test
    fun exitFinishesWhenLoggedOutAndEndsTheProcessOnlyOnConfirm() {
        val activity = startWithSDKs()
        // No sign-in has happened in this test yet, so exit only finishes the activity.
        MyJSBridge.exit()
        assertTrue(activity.isFinishing)

        mi.setLoginAnswer(MiCommplatform.LOGIN_SUCCESS, MiAccountInfo("u42", "Tom"))
        MyJSBridge.login("")
        // 10002 is simply a code other than EXIT_CONFIRMED, and it must leave the process running.
        mi.setExitAnswer(10002)
        MyJSBridge.exit()
        // ShadowProcess records the kill instead of ending the test JVM.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()))
        mi.setExitAnswer(MiCommplatform.EXIT_CONFIRMED)
        MyJSBridge.exit()
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
    }
}
