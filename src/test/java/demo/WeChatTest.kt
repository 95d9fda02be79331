/*
 * Drives WeChat sharing and the replies WeChat sends (share, sign-in, mini program, message and
 * pay) through the real OpenSDK. installWeChat makes the SDK see WeChat as installed by
 * registering its package with the signature the SDK compares against, read from the SDK by
 * reflection. fromWeChat builds a reply intent whose checksum is computed by the SDK's own
 * routine, so the SDK accepts it as coming from WeChat. Outgoing shares show up as activities
 * started on the shadow application. Replies go through WXEntryActivity or the PayEntry subclass,
 * and the tests read the game's callbacks they produce.
 */
package demo

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.callevik.lwxq.mi.wxapi.WXEntryActivity
import com.callevik.doudizhu.R
import com.callevik.sdk.SDK_WXPayEntryActivity
import com.callevik.sdk.WXSDK
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelpay.PayResp
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** WeChat share (the real OpenSDK) and the replies WeChat sends back to the app. */
class WeChatTest : AppTest() {
    /**
     * A getter, so every use fetches the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Shows the SDK a WeChat package signed as the SDK expects. */
    private fun installWeChat() {
        // The private expected signature is read from the SDK itself rather than copied, so the
        // installed package always carries the value this SDK checks.
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        // Registers the package only with the shadow package manager, so no real app is involved.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
        })
    }

    /** The intent WeChat sends for a command, with the checksum the SDK checks. */
    private fun fromWeChat(command: Int, fill: (Bundle) -> Unit): Intent {
        val content = "weixin://sendresp"
        // The checksum is computed from the same content, SDK version (1) and package that go in
        // the extras below; if any of them differ, the SDK rejects the intent.
        val checksum = Class.forName("com.tencent.mm.opensdk.channel.a.a").getDeclaredMethod("a",
            String::class.java, Int::class.java, String::class.java).apply { isAccessible = true }
        // fill writes the reply or request into the bundle, normally through its toBundle.
        val bundle = Bundle().also(fill)
        return Intent().putExtras(bundle).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_wxapi_command_type", command).putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", checksum.invoke(null, content, 1, "com.tencent.mm") as ByteArray)
    }

    private fun tip(json: String) = JSONObject(json).getString("tip")

    @Test
    fun shareNeedsWeChatInstalled() {
        start()
        MyJSBridge.initOneSDK("wx")
        // installWeChat was not called, so the SDK finds no WeChat and the share is answered with
        // the install tip.
        MyJSBridge.share("{shareSrcType: 'text', shareScene: 'WXSceneSession', shareText: 'hi'}")
        assertEquals(listOf("{\"act\":-1,\"tip\":\"需要安装微信才能使用该功能喔\"}"), callbacks("share"))
    }

    @Test
    fun shareChecksItsFields() {
        installWeChat()
        start()
        MyJSBridge.initOneSDK("wx")
        // With no scene, the tip ends in -1. Each following type with a scene but none of its
        // content fields gets the next number: text -2, webView -3, img -4, imgUrl -5, video -6,
        // mini -7. gif gets the unsupported-type tip.
        MyJSBridge.share("{shareSrcType: 'text'}")
        for (type in listOf("text", "webView", "img", "imgUrl", "video", "mini", "gif")) {
            MyJSBridge.share("{shareSrcType: '$type', shareScene: 'WXSceneSession'}")
        }
        assertEquals((1..7).map { "分享的内容缺失，请联系客服(-$it)" } + "抱歉，暂时不支持这种分享类型哦~",
            callbacks("share").map(::tip))
    }

    @Test
    fun textWebPageAndMiniProgramSharesReachWeChat() {
        installWeChat()
        start()
        MyJSBridge.initOneSDK("wx")
        // The shadow application records the activities started for WeChat; each
        // nextStartedActivity takes the oldest one.
        val wechat = shadowOf(app)
        MyJSBridge.share("{shareSrcType: 'text', shareScene: 'WXSceneTimeline', shareText: 'come play'}")
        wechat.nextStartedActivity.let {
            assertEquals("com.tencent.mm", it.component!!.packageName)
            assertEquals("come play", it.getStringExtra("_wxtextobject_text"))
            // The scene name 'WXSceneTimeline' must arrive as the SDK's WXSceneTimeline constant.
            assertEquals(SendMessageToWX.Req.WXSceneTimeline, it.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1))
        }
        MyJSBridge.share("{shareSrcType: 'webView', shareScene: 'WXSceneSession', shareText: 'd', shareTitle: 'Play', shareUrl: 'https://h5.game-host.example/'}")
        wechat.nextStartedActivity.let {
            assertEquals("https://h5.game-host.example/", it.getStringExtra("_wxwebpageobject_webpageUrl"))
            // A thumbnail is sent even though no thumbUrl was given.
            assertTrue(it.getByteArrayExtra("_wxobject_thumbdata")!!.isNotEmpty())
        }
        // shareQuery is a JSON string inside the JSON, and withShareTicket is given as the string
        // "true".
        MyJSBridge.share("{shareSrcType: 'mini', shareScene: 'WXSceneSession', shareText: 'd', shareTitle: 't', " +
            "shareQuery: '{webpageUrl: \"https://h5.game-host.example/\", miniprogramType: 0, userName: \"gh_1\", path: \"p?room=1\", withShareTicket: \"true\"}'}")
        wechat.nextStartedActivity.let {
            assertEquals("gh_1", it.getStringExtra("_wxminiprogram_username"))
            assertEquals("p?room=1", it.getStringExtra("_wxminiprogram_path"))
        }
        // Shares that reach WeChat get no answer here; the answer comes with WeChat's reply.
        assertTrue(callbacks("share").isEmpty())
    }

    @Test
    fun wechatRepliesReachTheGame() {
        installWeChat()
        start()
        // Builds WXEntryActivity with the reply intent and runs only create, where the reply is
        // handled.
        fun reply(command: Int, resp: BaseResp) =
            Robolectric.buildActivity(WXEntryActivity::class.java, fromWeChat(command) { resp.toBundle(it) }).create().get()
        // The entry activity finishes once it has handled a reply.
        assertTrue(reply(2, SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK }).isFinishing)
        reply(2, SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED })
        // A failed send is answered as {"act":-1} with no tip, unlike the denied share before it.
        reply(2, SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_SENT_FAILED })
        // Command 1 is a sign-in reply; its code is passed on in the login answer.
        reply(1, SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "auth-code" })
        reply(1, SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        // Command 19 is a mini-program reply, and its extMsg becomes the tip.
        reply(19, WXLaunchMiniProgram.Resp().apply { extMsg = "opened" })
        assertEquals(listOf("{\"act\":1,\"tip\":\"分享成功！\"}", "{\"act\":-1,\"tip\":\"您拒绝了分享！\"}", "{\"act\":-1}"), callbacks("share"))
        assertEquals(listOf("{\"code\":\"auth-code\",\"act\":1,\"tip\":\"登录成功！\"}", "{\"act\":-1,\"tip\":\"您取消了登录！\"}"), callbacks("login"))
        assertEquals(listOf("{\"act\":1,\"tip\":\"opened\"}"), callbacks("launchMiniProgram"))
    }

    @Test
    fun aMessageFromWeChatStartsTheGameWithItsQuery() {
        installWeChat()
        val controller = start()
        // Command 4 carries a message from WeChat; its messageExt "room=9" is the query for the
        // game.
        val req = ShowMessageFromWX.Req().apply { message = WXMediaMessage().apply { messageExt = "room=9" } }
        Robolectric.buildActivity(WXEntryActivity::class.java, fromWeChat(4) { req.toBundle(it) }).create()
        val started = shadowOf(app).nextStartedActivity
        // The entry activity must start MainActivity.
        assertEquals("demo.MainActivity", app.packageManager.resolveActivity(started, 0)!!.activityInfo.name)
        // Delivering the intent to the running activity is what sets launchQuery.
        controller.newIntent(started)
        assertEquals("room=9", MyJSBridge.launchQuery)
        val bare = ShowMessageFromWX.Req().apply { message = WXMediaMessage() }
        Robolectric.buildActivity(WXEntryActivity::class.java, fromWeChat(4) { bare.toBundle(it) }).create()
        // A message without messageExt starts the game with no WXQuery extra.
        assertFalse(shadowOf(app).nextStartedActivity.hasExtra("WXQuery"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thumbsThatAreNotImagesFailTheShareAndOneOfThumbSizeIsSent() {
        installWeChat()
        start()
        MyJSBridge.initOneSDK("wx")
        MockWebServer().use { server ->
            repeat(4) { server.enqueue(MockResponse().setBody("not an image")) }
            val url = server.url("/thumb.png")
            val page = "shareScene: 'WXSceneSession', shareText: 'd', shareTitle: 't', shareUrl: '$url', thumbUrl: '$url'"
            // imgUrl, webView, video and the mini share below each fetch the text body, fail to
            // decode it as an image, and answer the same tip, four in all.
            for (type in listOf("imgUrl", "webView", "video")) MyJSBridge.share("{shareSrcType: '$type', $page}")
            MyJSBridge.share("{shareSrcType: 'mini', $page, shareQuery: '{webpageUrl: \"w\", miniprogramType: 0, userName: \"gh_1\", path: \"p\", withShareTicket: \"false\"}'}")
            assertEquals(List(4) { "暂时无法分享图片" }, callbacks("share").map(::tip))

            // A real 90×90 PNG written on the JVM; native graphics mode lets Android decode it.
            val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(90, 90, BufferedImage.TYPE_INT_RGB), "png", it) }
            server.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
            MyJSBridge.share("{shareSrcType: 'webView', $page}")
            // A thumbnail that decodes is sent as non-empty thumb data with the share.
            assertTrue(shadowOf(app).nextStartedActivity.getByteArrayExtra("_wxobject_thumbdata")!!.isNotEmpty())
        }
    }

    @Test
    fun aMiniProgramLaunchWithoutUserNameIsAnswered() {
        installWeChat()
        val activity = start().get()
        val answers = mutableListOf<String>()
        // Built directly with its own callback; registerWX comes before launchMiniProgram.
        WXSDK(activity, R.drawable.share_icon, "YOUR_WX_APP_ID").apply { registerWX(activity) }
            .launchMiniProgram("{path: 'p'}") { _, tip -> answers += tip }
        // A launch without userName is answered through the callback with the error tip instead of
        // reaching WeChat.
        assertEquals(listOf("打开小程序参数错误:没有userName"), answers)
    }

    /** A market that pays by WeChat subclasses the pay entry as WXEntryActivity does the other. */
    class PayEntry : SDK_WXPayEntryActivity() {
        /**
         * The fields are set in init so they are in place before the base class handles the intent
         * in onCreate.
         */
        init {
            WX_APP_ID = "YOUR_WX_APP_ID"
            doRechargeCallBack = { code, act, tip -> MyJSBridge.doRechargeCallBack(code, act, tip) }
        }
    }

    @Test
    fun aPayReplyBecomesTheRechargeAnswerOnce() {
        installWeChat()
        start()
        // Command 5 is a pay reply: errCode 0 with extData t1.
        val paid = fromWeChat(5) { PayResp().apply { errCode = 0; extData = "t1" }.toBundle(it) }
        val controller = Robolectric.buildActivity(PayEntry::class.java, paid).create()
        // Delivering the same reply again through newIntent must add no answer: three deliveries
        // give two answers.
        controller.newIntent(paid)
        // errCode -2 is answered as a cancel, with result -2 and act 2.
        Robolectric.buildActivity(PayEntry::class.java, fromWeChat(5) { PayResp().apply { errCode = -2; extData = "t2" }.toBundle(it) }).create()
        assertEquals(listOf("{\"result\":0,\"act\":0,\"tip\":\"支付成功!\"}", "{\"result\":-2,\"act\":2,\"tip\":\"您已取消!\"}"), callbacks("recharge"))
    }
}
