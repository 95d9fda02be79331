package demo

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.BatteryManager
import android.provider.Settings
import android.text.InputType
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.callevik.doudizhu.R
import java.io.File
import java.time.Duration
import layaair.game.browser.ExportJavaFunction
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The game's calls into MyJSBridge, made on the started app as the engine makes them. */
class BridgeTest : AppTest() {
    private fun js(name: String, vararg params: String) =
        "if(window.callJSFuc)window.callJSFuc(\"$name\"" + params.joinToString("") { ",`$it`" } + ")"

    @Test
    fun splashControlChangesTheShowingSplashThenHidesIt() {
        start()
        val splash = MainActivity.mSplashDialog
        MyJSBridge.setFontColor("#FF0000")
        MyJSBridge.bgColor("#00FF00")
        MyJSBridge.setTips(JSONArray(listOf("first", "second")))
        MyJSBridge.loading(42.7)
        idle()
        val tips = splash.findViewById<TextView>(R.id.splash_tips)!!
        val percent = splash.findViewById<TextView>(R.id.splash_percent)!!
        assertEquals("first", tips.text.toString())
        assertEquals("42%", percent.text.toString())
        assertEquals(Color.RED, percent.currentTextColor)
        assertEquals(Color.GREEN, (splash.findViewById<View>(R.id.splash_root)!!.background as ColorDrawable).color)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("second", tips.text.toString())

        MyJSBridge.showTextInfo(false)
        idle()
        assertEquals(View.GONE, tips.visibility)
        MyJSBridge.hideSplash()
        idle()
        assertFalse(splash.isShowing)
    }

    @Test
    fun initAnswersTheDeviceAndTheEditBoxDoneKeyCallsInputDone() {
        val activity = start().get()
        MyJSBridge.init()
        val info = JSONObject(callbacks("init").single())
        val screen = DisplayMetrics().also { activity.windowManager.defaultDisplay.getRealMetrics(it) }
        assertEquals(screen.widthPixels, info.getInt("width"))
        assertEquals(screen.heightPixels, info.getInt("height"))
        assertEquals(1, info.getInt("version"))
        assertEquals("1.0.0", info.getString("versionName"))
        assertEquals("mi", info.getString("market"))
        assertEquals("zgxq", info.getString("gameName"))
        assertEquals("com.callevik.lwxq.mi", info.getString("packageName"))
        assertTrue(activity.getBatteryChangeReceiver() != null)

        ExportJavaFunction.GetInstance().m_pEngine.editBox.m_pEditBox.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(listOf(js("inputDone")), jsCalls("inputDone"))
    }

    @Test
    fun batteryBroadcastReachesTheGame() {
        val activity = start().get()
        MyJSBridge.init()
        activity.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra("level", 57).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING))
        idle()
        assertEquals(listOf(js("batteryInfoDidChange", "{\"level\":57,\"isCharging\":true}")), jsCalls("batteryInfoDidChange"))
    }

    @Test
    fun windowStateChangesReachTheGame() {
        val controller = start()
        controller.pause().resume().pause().stop().restart()
        assertEquals(listOf(js("onWindowStateChange", "false"), js("onWindowStateChange", "true"),
            js("onWindowStateChange", "false")), jsCalls("onWindowStateChange"))
        assertEquals(listOf(js("onWindowFouceChange", "false"), js("onWindowFouceChange", "true")), jsCalls("onWindowFouceChange"))
    }

    @Test
    fun deepLinkAndWeChatQueryBecomeTheLaunchQuery() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(MyJSBridge.intentPath + "?room=12&from=link"))
        val handlers = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(link, 0)
        assertEquals("demo.MainActivity", handlers.single().activityInfo.name)
        val controller = start(link)
        assertEquals("room=12&from=link", MyJSBridge.launchQuery)

        controller.newIntent(Intent("com.callevik.MAIN").putExtra("WXQuery", "room=7"))
        assertEquals("room=7", MyJSBridge.launchQuery)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(MyJSBridge.intentPath)))
        assertEquals("", MyJSBridge.launchQuery)
        assertEquals(listOf(js("onSetLaunchQuery", "room=7"), js("onSetLaunchQuery", "")), jsCalls("onSetLaunchQuery"))
    }

    @Test
    fun showAlertAnswersWhichButtonWasPressed() {
        start()
        MyJSBridge.showAlert("{id: 3, text: 'Quit?', canCancel: true, okLabel: 'Yes', cancelLabel: 'No'}")
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Quit?", shadowOf(dialog).message.toString())
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        MyJSBridge.showAlert("{id: 4, text: 'Go?'}")
        idle()
        val okOnly = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("确定", okOnly.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertEquals(View.GONE, okOnly.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        okOnly.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("{\"id\":3,\"isYes\":false}", "{\"id\":4,\"isYes\":true}"), callbacks("showAlert"))

        assertThrows(JSONException::class.java) { MyJSBridge.showAlert("{id: 5}") }
    }

    @Test
    fun clipboardCopyThenPaste() {
        start()
        MyJSBridge.doCopyStringToPasteboard("invite 1234")
        MyJSBridge.getPasteboardString()
        assertEquals(listOf("复制成功!"), callbacks("doCopyStringToPasteboard"))
        assertEquals(listOf("invite 1234"), callbacks("getPasteboardString"))
    }

    @Test
    fun aMalformedLocationRequestDoesNotCrashTheApp() {
        start()
        val crashes = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        MyJSBridge.getLocation("{")
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun permissionsAnswerAsTheyStand() {
        val activity = start().get()
        val phone = "[\"${Manifest.permission.READ_PHONE_STATE}\"]"
        MyJSBridge.checkPermission(phone)
        MyJSBridge.getPermission(phone)
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        idle()

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        MyJSBridge.checkPermission(phone)
        MyJSBridge.getPermission(phone)
        idle()
        assertEquals(listOf("false", "true"), callbacks("checkPermission"))
        assertEquals(listOf("false", "true"), callbacks("getPermission"))
    }

    @Test
    fun systemPagesOpenTheirIntentsAndQueriesAnswerFromTheSystem() {
        val activity = start().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val pkg = "package:com.callevik.lwxq.mi"
        MyJSBridge.checkAPPDetailInfo()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.nextStartedActivity.action)
        MyJSBridge.checkAPPNotification()
        val notification = app.nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notification.action)
        assertEquals("com.callevik.lwxq.mi", notification.getStringExtra("app_package"))
        MyJSBridge.checkInstallAPKSwitch()
        app.nextStartedActivity.let {
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, it.action)
            assertEquals(pkg, it.dataString)
        }
        MyJSBridge.onWebView("https://h5.game-host.example/help")
        assertEquals("https://h5.game-host.example/help", app.nextStartedActivity.dataString)

        val packages = shadowOf(activity.packageManager)
        packages.setCanRequestPackageInstalls(false)
        assertFalse(MyJSBridge.canInstallAPK())
        packages.setCanRequestPackageInstalls(true)
        assertTrue(MyJSBridge.canInstallAPK())
        shadowOf(activity.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        assertFalse(MyJSBridge.checkPushPermission())
        assertTrue(MyJSBridge.isSimulator())
        packages.addResolveInfoForIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:1234567")),
            ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "dialer"; name = "Dial" } })
        assertFalse(MyJSBridge.isSimulator())
    }

    @Test
    fun macStrNeedsPhoneStatePermission() {
        start()
        MyJSBridge.macStr
        assertTrue(jsCalls("updateMacStr").isEmpty())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        MyJSBridge.macStr
        assertTrue(jsCalls("updateMacStr").single().matches(Regex(".*\"updateMacStr\",`[^`]+`\\)")))
        assertEquals("", MyJSBridge.getHarmonyOSInfo())
    }

    @Test
    fun legacyAccountListIsAnsweredOnceAndBase64FileIsWritten() {
        val activity = start().get()
        val prefs = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE)
        prefs.edit().putString("cn.callevik.nbgamecenter.accountlist", "[\"u1\",\"u2\"]").commit()
        assertEquals("[\"u1\",\"u2\"]", MyJSBridge.FileExist())
        assertEquals("", MyJSBridge.FileExist())
        assertEquals(listOf("[\"u1\",\"u2\"]", ""), callbacks("FileExist"))

        val file = File(activity.filesDir, "avatar.png")
        MyJSBridge.decoderBase64File(JSONObject().put("base64", "data:image/png;base64,AAEC/w==").put("path", file.path).toString())
        assertEquals(listOf<Byte>(0, 1, 2, -1), file.readBytes().toList())
        assertEquals(listOf(""), callbacks("decoderBase64File"))
    }

    @Test
    fun engineCallsReachTheEngineAndTheGame() {
        start()
        val editBox = ExportJavaFunction.GetInstance().m_pEngine.editBox.m_pEditBox
        MyJSBridge.setEditBoxNumberOnly(true)
        assertEquals(InputType.TYPE_CLASS_NUMBER, editBox.inputType)
        MyJSBridge.setEditBoxNumberOnly(false)
        assertEquals(InputType.TYPE_CLASS_TEXT, editBox.inputType)
        MyJSBridge.restart()
        MyJSBridge.updateUnreadCount(5)
        MyJSBridge.doAccountStateChanged(2, "kicked")
        assertEquals(listOf(js("reloadJS", "true")), jsCalls("reloadJS"))
        assertEquals(listOf(js("updateUnreadCount", "5")), jsCalls("updateUnreadCount"))
        assertEquals(listOf(js("onAccountStateChanged", "2", "kicked")), jsCalls("onAccountStateChanged"))
        MyJSBridge.initNERtcSDK()
        MyJSBridge.initPhoneNumAuth("3000")
        assertEquals(listOf("{\"act\":-1,\"tip\":\"初始化失败\"}"), callbacks("initNERtcSDK"))
        assertEquals(listOf("false"), callbacks("initPhoneNumAuth"))
    }
}
