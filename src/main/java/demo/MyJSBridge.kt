/*
 * Bridges the game's script runtime and native Android services. Script calls arrive as static
 * methods that either act directly (splash screen, clipboard, settings screens, file writes) or
 * hand off to SDKmanager, SHttpClient or APKUpdater. Results go back two ways: onNativeCallBack
 * sends a string tagged with the request's method name through ExportJavaFunction.CallBackToJS,
 * while callJSFuc builds a JavaScript statement that calls window.callJSFuc and runs it once
 * ConchJNI is initialized. The many xxxCallBack methods let SDK code report asynchronous results
 * under the same tag the script used for the request. UI work runs on the main thread through
 * m_Handler or the activity's lifecycleScope, and packageJson gives callback payloads a shared
 * shape.
 */
package demo

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.inputmethod.EditorInfo
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.callevik.ace.laya.APKUpdater
import com.callevik.ace.network.SHttpClient
import com.callevik.ace.utils.STelephoneInfo
import com.callevik.ace.utils.SUtils
import com.permissionx.guolindev.PermissionX
import java.io.FileOutputStream
import kotlinx.coroutines.launch
import layaair.game.browser.ConchJNI
import layaair.game.browser.ExportJavaFunction
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object MyJSBridge {

    private const val TAG = "MyJSBridge"

    /**
     * The init block runs on first access to the object, so the response hook is set before any
     * get or post issued through this bridge. Each HTTP response becomes a callback named after
     * the request's method, carrying requestID, result and res so the script can match it to its
     * request.
     */
    init {
        SHttpClient.debugMode = false
        SHttpClient.onResponse = {
            this.onNativeCallBack(it.method, JSONObject().apply {
                this.put("requestID", it.id)
                this.put("result", it.result)
                this.put("res", it.response)
            }.toString())
        }
    }

    /**
     * Bound to the main looper, so the splash updates posted through it run on the UI thread
     * whatever thread the script call came in on.
     */
    var m_Handler = Handler(Looper.getMainLooper())

    var _privateNumber = ""

    /**
     * Backing field for launchQuery; it stays empty until the setter is used.
     */
    private var _launchQuery = ""

    /**
     * Resolved through MainActivity.instance() on every access rather than cached, so it always
     * reflects the current instance.
     */
    val activity: MainActivity
        get() = MainActivity.instance()

    /**隐藏闪屏 */
    @JvmStatic
    fun hideSplash() {
        m_Handler.post { MainActivity.mSplashDialog.dismissSplash() }
    }

    @JvmStatic
    fun setFontColor(color: String?) {
        // An unparsable or null colour string makes Color.parseColor throw inside the posted
        // runnable, on the main thread, not in the caller.
        m_Handler.post { MainActivity.mSplashDialog.setFontColor(Color.parseColor(color)) }
    }

    @JvmStatic
    fun setTips(tips: JSONArray) {
        // The tips are copied into a String array inside the runnable; if any element can't be
        // read, the whole list is dropped and the splash keeps its previous tips.
        m_Handler.post {
            try {
                val arr = Array<String>(tips.length()) { "" }
                for (i in 0 until tips.length()) {
                    arr[i] = tips.getString(i)
                }
                MainActivity.mSplashDialog.setTips(arr)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun bgColor(color: String?) {
        m_Handler.post { MainActivity.mSplashDialog.setBackgroundColor(Color.parseColor(color)) }
    }

    @JvmStatic
    fun loading(percent: Double) {
        // toInt truncates the fraction, so 42.9 shows as 42.
        m_Handler.post { MainActivity.mSplashDialog.setPercent(percent.toInt()) }
    }

    /**显示或隐藏文字 */
    @JvmStatic
    fun showTextInfo(show: Boolean) {
        m_Handler.post { MainActivity.mSplashDialog.showTextInfo(show) }
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun showAlert(param: String) {
        // The request must be a JSON object; a parse failure is thrown to the caller before any
        // dialog appears.
        val jsonObject = JSONObject(param)
        SUtils.showAlert(MainActivity.instance(), jsonObject) { isYes ->
            val jsonObject1 = JSONObject()
            // The request's id is echoed back so the script can tell which alert was answered when
            // several are open. get throws if the request had no id, and that happens inside the
            // dialog callback.
            jsonObject1.put("id", jsonObject["id"])
            jsonObject1.put("isYes", isYes)

            onNativeCallBack("showAlert", jsonObject1.toString())
            return@showAlert
        }
    }

    @JvmStatic
    fun get(params: String) {
        SHttpClient.get(params)
    }

    @JvmStatic
    fun post(params: String) {
        SHttpClient.post(params)
    }

    @JvmStatic
    fun abort(id: Double) {
        // Script numbers arrive as Double, so the request id is truncated to the Int that
        // SHttpClient uses.
        SHttpClient.cancel(id.toInt())
    }

    @JvmStatic
    fun <T> callJSFuc(fucName: String, vararg params: T) {

        // The function name is JSON-quoted so it becomes a valid JS string literal. Each argument
        // is wrapped as a template literal after escaping backslash, backtick and dollar, so a
        // value can't close the literal or start ${} interpolation. For example, a`b becomes
        // `a\`b`. Every argument therefore reaches the script as a string: true arrives as `true`.
        var pa = JSONObject.quote(fucName)
        if (params.isNotEmpty()) {
            pa += "," + SUtils.ArrayJoin(params, ",") { "`" + it.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$") + "`" }
        }

        // The guard turns the call into a no-op if the page has not defined window.callJSFuc yet.
        val strContent = "if(window.callJSFuc)window.callJSFuc($pa)"
        callJS(strContent)
    }

    fun callJS(jsContent: String?) {
        // Scripts sent before the runtime is initialized are dropped, not queued.
        if (ConchJNI.g_bInitialized) {
            ConchJNI.RunJS(jsContent)
        }
    }

    fun onNativeCallBack(funcName: String?, strInfo: String?) {
        // The funcName tag is how the script matches a result to its request, so callback methods
        // must keep the tag equal to the bridge method name, such as login or recharge.
        ExportJavaFunction.CallBackToJS(MyJSBridge::class.java, funcName, strInfo)
    }

    @JvmStatic
    fun setEditBoxNumberOnly(isNumberType: Boolean) {
        ExportJavaFunction.setEditBoxNumberOnly(isNumberType)
    }

    @JvmStatic
    fun onWebView(strUrl: String?) {
        // Opens the URL with an ACTION_VIEW intent; startActivity throws if no installed app
        // handles it.
        val intent = Intent()
        intent.data = Uri.parse(strUrl)
        intent.action = "android.intent.action.VIEW"
        activity.startActivity(intent)
    }

    @JvmStatic
    fun isWindowFocus(bFouce: Boolean) {
        // Because callJSFuc builds template literals, the flag arrives in script as the string
        // true or false.
        callJSFuc("onWindowFouceChange", bFouce)
    }

    @JvmStatic
    fun isWindowPauseOrRestart(bRestart: Boolean) {
        callJSFuc("onWindowStateChange", bRestart)
    }

    @JvmStatic
    fun updateUnreadCount(count: Int) {
        callJSFuc("updateUnreadCount", count)
    }

    @JvmStatic
    fun doCopyStringToPasteboard(strInfo: String?) {
        // This starts as the failure text and is replaced only after setPrimaryClip returns, so
        // exactly one callback is sent on either path.
        var strResult = "复制失败!"
        // The clipboard work runs in the activity's lifecycle scope, so the outcome arrives as a
        // callback rather than a return value.
        runOnMainThread {
            try {
                //获取剪贴板管理器：
                val cm = activity.baseContext
                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // 创建普通字符型ClipData
                val mClipData = ClipData.newPlainText(null, strInfo)
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData)
                strResult = "复制成功!"
                onNativeCallBack("doCopyStringToPasteboard", strResult)
            } catch (e: Exception) {
                e.printStackTrace()
                onNativeCallBack("doCopyStringToPasteboard", strResult)
            }
        }
    }

    @JvmStatic
    fun getPasteboardString() {
        runOnMainThread {
            try {
                var content = ""
                //获取剪贴板管理器：
                val cm = MainActivity.instance().baseContext
                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Only the first clip item is read. A null clip, a null item or null text all give
                // an empty string, the same result as the failure path.
                val clip = cm.primaryClip
                if (clip != null) {
                    val item = clip.getItemAt(0)
                    if (item != null) {
                        if (item.text != null) {
                            content = item.text.toString()
                        }
                        Log.d("ContentValues", "剪切板内容$content")
                    }
                }
                onNativeCallBack("getPasteboardString", content)
            } catch (e: Exception) {
                e.printStackTrace()
                onNativeCallBack("getPasteboardString", "")
            }
        }
    }

    @JvmStatic
    fun sendUmengEvent(jsonParam: String) {
        try {
            val jsonObject = JSONObject(jsonParam)
            // Both parse errors and SDK exceptions are swallowed, and no callback is sent.
            SDKmanager.instance.sendUmengEvent(jsonObject)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun gameEvent(jsonParam: String) {
        try {
            val jsonObject = JSONObject(jsonParam)
            SDKmanager.instance.onGameEvent(jsonObject)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun init() {
        try {
            val jsonObject = JSONObject()
            val dm = DisplayMetrics()
            // getRealMetrics includes the area under the system bars, so width and height are the
            // full panel size in pixels.
            activity.windowManager.defaultDisplay.getRealMetrics(dm)
            val screenWidth = dm.widthPixels
            val screenHeight = dm.heightPixels
            val packageName = activity.packageName
            val pi = activity.packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists only from API 28; older releases fall back to the Int
            // versionCode. Either way it is stored as a Number.
            val version: Number = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode
            } else {
                pi.versionCode
            }
            val versionName = pi.versionName
            jsonObject.put("height", screenHeight)
            jsonObject.put("width", screenWidth)
            jsonObject.put("version", version)
            jsonObject.put("versionName", versionName)
            // The market, gameName, platform fields, extraEnv, isWechatInstall and gameParams are
            // fixed constants, not detected at runtime.
            jsonObject.put("market", "mi")
            jsonObject.put("gameName", "zgxq")
            jsonObject.put("platformID", "")
            jsonObject.put("platformCode", "")
            jsonObject.put("extraEnv", "")
            jsonObject.put("packageName", packageName)
            jsonObject.put("isWechatInstall", 1)
            jsonObject.put("gameParams", "")
            onNativeCallBack("init", jsonObject.toString())

            val edittext =
                ExportJavaFunction.GetInstance().m_pEngine.getEditBox().m_pEditBox
            // The script is told inputDone on every editor action, but only the Done action is
            // forwarded to ConchJNI.inputChange. Returning false lets the system's default
            // handling of the action continue.
            edittext.setOnEditorActionListener { v, actionId, event ->
                callJSFuc<Any>("inputDone")

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ConchJNI.inputChange(actionId)
                }
                false
            }
            // This combines "no fullscreen extract UI" with a Done action key on the soft
            // keyboard.
            edittext.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
            activity.registerBatteryChangeReceiver()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    val gameName: String
        get() = "zgxq"

    @JvmStatic
    fun login(jsonParam: String?) {
        SDKmanager.instance.onLogin(jsonParam)
    }

    @JvmStatic
    fun doLoginSucessCallBackTencent(strName: String?, openid: String?, unionid: String?, headimgurl: String?, loginType: Int, open_id: String?) {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("nickname", strName)
            jsonObject.put("openkey", openid)
            jsonObject.put("unionid", unionid)
            jsonObject.put("headimgurl", headimgurl)
            jsonObject.put("loginType", loginType)
            jsonObject.put("openid", open_id)

            jsonObject.put("act", 1)
            jsonObject.put("tip", "登录成功！")
            doLoginCallBack(jsonObject.toString())
        } catch (e: JSONException) {
            doLoginErrorCallBack(-1, "打包登录回包失败!")
        }
    }

    /**
     * 登录成功回调
     * sPlayerID 玩家ID
     * strName 玩家昵称
     * sUnionId unionID
     * openID openID
     * headUrl 玩家头像
     */
    @JvmStatic
    fun doLoginSucessCallBackID(strName: String?, sPlayerID: String?, sUnionId: String? = "", openID: String? = "", headUrl: String? = "") {
        // Unlike the flat Tencent payload, the player fields are nested under object. The Kotlin
        // default arguments don't produce overloads, so Java callers must pass all five.
        try {

            val jsonContent = JSONObject()
            jsonContent.put("playerId", sPlayerID)
            jsonContent.put("displayName", strName)
            jsonContent.put("unionId", sUnionId)
            jsonContent.put("openId", openID)
            jsonContent.put("headUrl", headUrl)

            val jsonObject = JSONObject()

            jsonObject.put("act", 1)
            jsonObject.put("tip", "登录成功！")
            jsonObject.put("object", jsonContent)

            doLoginCallBack(jsonObject.toString())
        } catch (e: JSONException) {
            doLoginErrorCallBack(-1, "打包登录回包失败!")
        }
    }

    /** 登录成功回调 这里只传code */
    @JvmStatic
    fun doLoginSucessCallBackCode(strCode: String) {
        try {
            val jsonObject = JSONObject()
            // The code is included only when it is longer than one character, so an empty or
            // one-character code yields just act and tip.
            if (strCode.length > 1)
                jsonObject.put("code", strCode)

            jsonObject.put("act", 1)
            jsonObject.put("tip", "登录成功！")
            doLoginCallBack(jsonObject.toString())
        } catch (e: JSONException) {
            doLoginErrorCallBack(-1, "打包登录回包失败!")
        }

    }

    @JvmStatic
    fun doLoginErrorCallBack(nAct: Int, strTip: String, code: String) {
        // Passing 99999 as the result code tells packageJson to leave result out, so login errors
        // carry only act, tip and the optional code.
        doLoginCallBack(packageJson(99999, nAct, strTip, code))
    }

    @JvmStatic
    fun doLoginErrorCallBack(nAct: Int, strTip: String) {
        doLoginCallBack(packageJson(99999, nAct, strTip))
    }

    @JvmStatic
    fun doLoginCallBack(strBack: String?) {
        onNativeCallBack("login", strBack)
    }

    @JvmStatic
    fun doAccountStateChanged(nAct: Int, strTip: String?) {
        callJSFuc<Any?>("onAccountStateChanged", nAct, strTip)
    }

    /**
     * Reading this property has a side effect: it starts updatePhoneImei, whose result reaches the
     * script later through updateMacStr. Java sees it as getMacStr().
     */
    @JvmStatic
    val macStr: Unit
        get() {
            updatePhoneImei()
        }

    @JvmStatic
    fun updateMacStr(strBack: String?) {
        callJSFuc("updateMacStr", strBack)
    }

    @JvmStatic
    fun showNativeWeb(jsonParam: String?) {
        SDKmanager.instance.showNativeWeb(jsonParam)
    }

    @JvmStatic
    fun reloadWebView() {
        SDKmanager.instance.reloadWebView()
    }

    @JvmStatic
    fun showNativeWebCallBack(nAct: Int, strCallBack: String?) {
        // The payload carries act and the raw callback string; on a JSON failure an empty string
        // is sent under the same tag.
        try {
            val jsonObject = JSONObject()
            jsonObject.put("act", nAct)
            jsonObject.put("strCallBack", strCallBack)

            onNativeCallBack("showNativeWeb", jsonObject.toString())
        } catch (e: JSONException) {
            onNativeCallBack("showNativeWeb", "")
        }
    }

    @JvmStatic
    fun onWebCallBackJS(strURL: String?) {
        callJSFuc("onWebMsg", strURL)
    }

    @JvmStatic
    fun onLogoutCallBackJS() {
        callJSFuc<Any>("onLogout")
    }

    @JvmStatic
    fun logout() {
        SDKmanager.instance.onLogout()
    }

    @JvmStatic
    fun logoutCallBack(isSuccess: Boolean, errMsg: String?, errCode: String?) {
        // The same isSuccess/errMsg/errCode shape is used for cancelAuthorization.
        onNativeCallBack("logout", packageJson(isSuccess, errMsg, errCode))
    }

    @JvmStatic
    fun cancelAuthorization() {
        SDKmanager.instance.cancelAuthorization()
    }

    @JvmStatic
    fun cancelAuthorizationCallBack(isSuccess: Boolean, errMsg: String?, errCode: String?) {
        onNativeCallBack("cancelAuthorization", packageJson(isSuccess, errMsg, errCode))
    }

    @JvmStatic
    fun exit() {
        SDKmanager.instance.onExit()
    }

    @JvmStatic
    fun recharge(jsonParam: String) {
        SDKmanager.instance.onPay(jsonParam)
    }

    @JvmStatic
    fun doRechargeCallBack(nResultCode: Int, nAct: Int, strTip: String) {
        onNativeCallBack("recharge", packageJson(nResultCode, nAct, strTip))
    }

    @JvmStatic
    fun doRechargeCallBack(data: String?) {
        onNativeCallBack("recharge", data)
    }

    @JvmStatic
    fun retryPay(jsonParam: String?) {
        SDKmanager.instance.onRetryPay(jsonParam)
    }

    @JvmStatic
    fun doRetryPayCallBack(nAct: Int, strTip: String) {
        onNativeCallBack("retryPay", packageJson(99999, nAct, strTip))
    }

    @JvmStatic
    fun share(jsonParam: String?) {
        SDKmanager.instance.onShare(jsonParam)
    }

    @JvmStatic
    fun doShareCallBack(nAct: Int, strTip: String) {
        onNativeCallBack("share", packageJson(99999, nAct, strTip))
    }

    @JvmStatic
    fun launchMiniProgram(jsonParam: String?) {
        SDKmanager.instance.launchMiniProgram(jsonParam)
    }

    @JvmStatic
    fun doLaunchMiniProgramCallBack(nAct: Int, strTip: String) {
        onNativeCallBack("launchMiniProgram", packageJson(99999, nAct, strTip))
    }

    /**
     * The value 99999 means "omit this field" for both nResultCode and nAct. tip is added only
     * when longer than one character, and code only when non-null. For example, (99999, 0, "ok")
     * gives {"act":0,"tip":"ok"} and (99999, 1, "x") gives {"act":1}. A JSONException returns an
     * empty string.
     */
    fun packageJson(nResultCode: Int, nAct: Int, strTip: String?, code: String? = null): String {
        try {
            val jsonObject = JSONObject()
            if (nResultCode != 99999)
                jsonObject.put("result", nResultCode)
            if (nAct != 99999)
                jsonObject.put("act", nAct)

            if (strTip != null && strTip.length > 1)
                jsonObject.put("tip", strTip)

            if (code != null) jsonObject.put("code", code)
            return jsonObject.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * isSuccess is always present. A null errMsg or errCode is left out, because JSONObject.put
     * with a null value removes the key instead of storing null.
     */
    fun packageJson(isSuccess: Boolean, errMsg: String?, errCode: String?): String {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("isSuccess", isSuccess)

            jsonObject.put("errMsg", errMsg)
            jsonObject.put("errCode", errCode)
            return jsonObject.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            return ""
        }
    }

    @JvmStatic
    fun checkPurchaseEnv() {
        SDKmanager.instance.checkPurchaseEnv()
    }

    @JvmStatic
    fun checkPurchaseEnvCallBack(err: String?) {
        this.onNativeCallBack("checkPurchaseEnv", err)
    }

    @JvmStatic
    fun consumeOwnedPurchase(params: String?) {
        SDKmanager.instance.consumeOwnedPurchase(params)
    }

    @JvmStatic
    fun consumeOwnedPurchaseCallBack(isSuccess: Boolean) {
        try {
            val jsonObject = JSONObject()
            // Here act is the string "0" for success and "1" for failure, not the integer act used
            // by packageJson.
            jsonObject.put("act", if (isSuccess) "0" else "1")
            onNativeCallBack("consumeOwnedPurchase", jsonObject.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reading this property asks the SDK for a token; the answer comes back through
     * doGetTokenCallBack under the getTocken tag.
     */
    @JvmStatic
    val tocken: Unit
        get() {
            SDKmanager.instance.getTocken()
        }

    fun doGetTokenCallBack(jsonParam: String?) {
        onNativeCallBack("getTocken", jsonParam)
    }

    fun callBackDownloadApk(number: Int) {
        // The progress number is sent as its decimal string.
        onNativeCallBack("downloadApkAndInstall", number.toString())
    }

    @JvmStatic
    fun restart() {
        // Asks the script to reload itself; the flag reaches reloadJS as the string true.
        callJSFuc("reloadJS", true)
    }

    @JvmStatic
    fun downloadApkAndInstall(jsonParam: String) {
        try {
            val jsonObject = JSONObject(jsonParam)
            // url, title and des are all required; if any is missing nothing happens and no
            // callback is sent. website is optional, and optString gives an empty string when it
            // is absent.
            if (jsonObject.has("url") && jsonObject.has("title") && jsonObject.has("des")) {
                APKUpdater.instance().download(jsonObject.getString("url"), jsonObject.getString("title"), jsonObject.getString("des"), jsonObject.optString("website"))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun FileExist(): String {
        // The stored account list is sent to the script, returned, and then cleared, so a second
        // call finds an empty string.
        val setting = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE)

        try {
            var strValue = setting.getString("cn.callevik.nbgamecenter.accountlist", "").toString()

            onNativeCallBack("FileExist", strValue)
            removeLuaValue()
            return strValue
        } catch (e: Exception) {
            e.printStackTrace()

            // This fallback reads the raw preference map; a missing key gives the text "null"
            // through toString.
            return setting.all["cn.callevik.nbgamecenter.accountlist"].toString()
        }

    }

    /**
     * An empty string is written instead of removing the key, so later getString calls return ""
     * rather than the default.
     */
    fun removeLuaValue() {
        val editor = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
        editor.putString("cn.callevik.nbgamecenter.accountlist", "")
        editor.apply()
    }

    /**
     * 用base64生成文件
     * @param jsonParam
     */
    @JvmStatic
    @Throws(Exception::class)
    fun decoderBase64File(jsonParam: String) {
        // A JSON error is only logged, leaving base64Code and path at their initial values before
        // decoding continues.
        var base64Code: String = ""
        var path: String = ""
        try {
            var jsonObject = JSONObject(jsonParam)
            base64Code = if (jsonObject.has("base64"))
                jsonObject.getString("base64")
            else
                ""

            if (jsonObject.has("path"))
                path = jsonObject.getString("path")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // substringAfter strips a data-URL prefix such as data:image/png;base64, and returns the
        // whole string when there is no comma.
        val base64Data = base64Code.substringAfter(",")
        val data: ByteArray = Base64.decode(base64Data, Base64.DEFAULT)
        // FileOutputStream creates or truncates the file at path. I/O errors and invalid Base64
        // propagate to the caller, and in that case the callback is not sent.
        FileOutputStream(path).use { it.write(data) }
        onNativeCallBack("decoderBase64File", "")
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //客服
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 设置客服回调的基本信息
     */
    @JvmStatic
    fun sendClientInfo(jsonParam: String) {
        // Only stores the string on SDKmanager; nothing is sent until later SDK events use it.
        SDKmanager.instance.clientCallBackInfo = jsonParam
    }

    /**
     * 客服登录
     * */
    @JvmStatic
    fun sendRoleInfo(jsonParam: String) {
        SDKmanager.instance.customerServiceLogin(jsonParam)
    }

    /**
     * 显示客服中心
     * */
    @JvmStatic
    fun showCustomerService() {
        SDKmanager.instance.showCustomerService()
    }

    @JvmStatic
    fun reportStorageLogCallBack(msg: String?) {
        SDKmanager.instance.sendMsgToCustomerService(msg)
    }

    /**
     * lifecycleScope launches on the main dispatcher, so the block runs on the UI thread. If the
     * activity's lifecycle is already destroyed, the scope is cancelled and the block never runs.
     */
    fun runOnMainThread(block: () -> Unit) {
        activity.lifecycleScope.launch {
            block()
        }
    }

    /**
     * 权限获取
     * permissions 要申请的权限
     *
     * */
    @JvmStatic
    public fun getPermission(permissions: String?) {
        // The argument is a JSON array of permission names parsed with fastjson. The callback
        // reports only whether all of them were granted, not which ones were denied.
        runOnMainThread {
            PermissionX.init(activity)
                    .permissions(com.alibaba.fastjson.JSONObject.parseArray(permissions, String::class.java))
                    .request { allGranted, grantedList, deniedList ->
                        onNativeCallBack("getPermission", allGranted.toString())
                    }

        }
    }

    /**
     * 权限检查
     * permissions 要检查的权限
     * */
    @JvmStatic
    public fun checkPermission(permissions: String?) {
        runOnMainThread {
            var result = true
            // The loop stops at the first permission not granted; an empty array leaves result
            // true.
            for (i in com.alibaba.fastjson.JSONObject.parseArray(permissions, String::class.java)) {
                if (!PermissionX.isGranted(activity, i)) {
                    result = false
                    break
                }
            }
            checkPermissionCB(result)
        }
    }

    @JvmStatic
    public fun checkPermissionCB(isGranted: Boolean) {
        onNativeCallBack("checkPermission", isGranted.toString())
    }

    /**
     * 初始化单个SDK
     * */
    @JvmStatic
    fun initOneSDK(sdkName: String) {
        runOnMainThread {
            SDKmanager.instance.initOneSDK(sdkName)
        }

    }

    /**
     * 初始化单个SDK
     * sdkName SDK名称
     * params SDK所需参数，json字符串
     * */
    @JvmStatic
    fun initOneSDKWithParam(params: String) {
        runOnMainThread {
            // Both sdkName and params must be present as string fields, or getString throws inside
            // the launched block.
            val data = JSONObject(params)
            SDKmanager.instance.initOneSDK(data.getString("sdkName"), data.getString("params"))
        }
    }

    @JvmStatic
    fun initSDKS() {
        runOnMainThread {
            SDKmanager.instance.initSDKS()
        }
    }

    /**
     * 跳转到系统APP详情界面
     */
    @JvmStatic
    fun checkAPPDetailInfo() {
        // FLAG_ACTIVITY_NEW_TASK plus a package: URI opens the system details page for this app.
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", activity.packageName, null)

        activity.startActivity(intent)
    }

    /**
     * 跳转到APP 通知界面
     */
    @JvmStatic
    fun checkAPPNotification() {
        try {
            val intent = Intent()
            // Both the provider extra keys and the plain app_package and app_uid keys are set, so
            // whichever the settings app reads is present.
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName())
            intent.putExtra("android.provider.extra.CHANNEL_ID", activity.getApplicationInfo().uid)
            intent.putExtra("app_package", activity.getPackageName())
            intent.putExtra("app_uid", activity.getApplicationInfo().uid)
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // If no settings screen handles the intent, the app's details page is opened instead.
            checkAPPDetailInfo()
        }
    }

    /**
     * 获取定位
     */
    @JvmStatic
    fun getLocation(options: String) {
        runOnMainThread {
            try {
                // Options must be a JSON object; a parse error is only logged, and getLocationCB
                // is never called.
                SDKmanager.instance.getLocation(JSONObject(options));
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    fun getLocationCB(result: JSONObject) {
        onNativeCallBack("getLocation", result.toString())
    }

    /**
     * 初始化接口
     * timeout 接口调用超时时间
     * */
    @JvmStatic
    fun initPhoneNumAuth(timeout: String) {
        // The timeout arrives as a string; a non-numeric value makes toInt throw to the caller.
        SDKmanager.instance.initPhoneNumAuth(timeout.toInt())
    }

    fun initPhoneNumAuthCB(isEnabled: Boolean) {
        onNativeCallBack("initPhoneNumAuth", isEnabled.toString())
    }

    /**
     * 获取手机号码验证token
     * timeout 接口调用超时时间
     * */
    @JvmStatic
    fun getPhoneNumAuth(timeout: String) {
        SDKmanager.instance.getPhoneNumAuth(timeout.toInt())
    }

    fun getPhoneNumAuthCB(result: JSONObject) {
        onNativeCallBack("getPhoneNumAuth", result.toString())
    }

    /**
     * 设置启动参数并通知JS
     */
    @JvmStatic
    var launchQuery: String
        get() = _launchQuery
        set(v) {
            // The value is stored before the script is notified, so reading launchQuery inside
            // onSetLaunchQuery already sees the new value.
            _launchQuery = v
            callJSFuc("onSetLaunchQuery", v)
        }

    /**
     * 创建本地通知
     */
    @JvmStatic
    fun addLocalNotification(params: String) {
        SDKmanager.instance.addLocalNotification(params)
    }

    /**
     * 清除所有本地通知
     */
    @JvmStatic
    fun clearLocalNotification() {
        SDKmanager.instance.clearLocalNotification()
    }

    /**
     * 获取入口路径
     */
    @JvmStatic
    val intentPath: String
        get() = "app://h5games.example/lwxq_mi"

    /**
     * 获取玩家扩展字段
     */
    @JvmStatic
    val playerExtra: Unit
        get() {
            SDKmanager.instance.getPlayerExtra()
        }

    @JvmStatic
    fun onGetPlayerExtra(data: JSONObject) {
        // The data is serialized first, so the script receives the JSON text as a single string
        // argument.
        callJSFuc("onGetPlayerExtra", data.toString())
    }

    /**
     * 检查是否拥有通知权限
     */
    @JvmStatic
    fun checkPushPermission(): Boolean {
        val manager = NotificationManagerCompat.from(activity)
        // This reflects only the app-wide notification switch, not individual channels.
        return manager.areNotificationsEnabled()
    }

    /**
     * 注册腾讯TPNS推送
     */
    @JvmStatic
    fun registerTPNS() {
        // Register and unregister share one SDK method and differ only in the flag passed.
        SDKmanager.instance.registerTPNS(true)
    }

    /**
     * 反注册腾讯TPNS推送
     */
    @JvmStatic
    fun unregisterTPNS() {
        SDKmanager.instance.registerTPNS(false)
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun getHarmonyOSInfo(): String {
        // Returns JSON with version and isPure only on that OS; on any other system it returns an
        // empty string.
        if (SUtils.isHarmonyOS(activity)) {
            val jsonObject = JSONObject()
            jsonObject.put("version", SUtils.getHarmonyOSVersion())
            jsonObject.put("isPure", SUtils.isHarmonyPureMode(activity))
            return jsonObject.toString()
        }
        return ""
    }

    /**
     * 本APP是否允许安装APP
     */
    @JvmStatic
    fun canInstallAPK(): Boolean {
        var result = true
        // Before API 26 there is no per-app install permission, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = activity.packageManager.canRequestPackageInstalls()
        }
        return result
    }

    /**
     * 跳转到允许安装未知应用的设置页
     */
    @JvmStatic
    fun checkInstallAPKSwitch() {
        val packageURI: Uri = Uri.parse("package:${activity.packageName}")
        // Before API 26 there is no per-app unknown-sources page, so the app details page is used.
        // The same package: URI works for both.
        val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
        else Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

        val intent = Intent(action, packageURI)

        activity.startActivity(intent)
    }

    /**
     * 应用内更新
     */
    @JvmStatic
    @SuppressLint("Lifecycle")
    @Throws(JSONException::class)
    public fun appUpdate(params: String) {
        SDKmanager.instance.appUpdate(JSONObject(params))
    }

    /// 网易云信相关

    /**
     * 网易sdk初始化
     */
    @JvmStatic
    @SuppressLint("Lifecycle")
    @Throws(JSONException::class)
    public fun initNERtcSDK() {
        // The boolean result of SDK init becomes act 0 or -1 with matching tip text.
        val res = SDKmanager.instance.initNERtcSDK()
        val data = JSONObject()

        var code = 0
        var msg = "初始化成功"

        if (!res) {
            code = -1
            msg = "初始化失败"
        }
        data.put("act", code)
        data.put("tip", msg)

        onNativeCallBack("initNERtcSDK", data.toString())
    }

    @JvmStatic
    @Throws(JSONException::class)
    public fun joinChannel(params: String) {
        val p: JSONObject = JSONObject(params)
        // userID is read as a string and converted with toLong, so a non-integer value throws
        // NumberFormatException.
        SDKmanager.instance.joinChannel(p.getString("userID").toLong(), p.getString("channelName"), p.getString("token"), p.getString("permissionKey"))
    }

    @JvmStatic
    public fun leaveChannel() {
        SDKmanager.instance.leaveChannel()
    }

    @JvmStatic
    public fun enableLocalMicrophone(isEnable: String) {
        // String.toBoolean is true only for "true" in any letter case; every other value,
        // including an empty string, gives false.
        SDKmanager.instance.setLocalAudioEnabled(isEnable.toBoolean())
    }

    @JvmStatic
    public fun subscribeAllAudio(subscribe: String) {
        SDKmanager.instance.subscribeAllRemoteAudioStreams(subscribe.toBoolean())
    }

    @JvmStatic
    @Throws(JSONException::class)
    public fun subscribeSingleUserAudio(params: String) {
        val p: JSONObject = JSONObject(params)
        // Same conversions as joinChannel: userID goes through toLong and bSubscribe through
        // case-insensitive toBoolean.
        SDKmanager.instance.subscribeRemoteAudioStream(p.getString("userID").toLong(), p.getString("bSubscribe").toBoolean())
    }

    @JvmStatic
    public fun getConnectionState(): Int {
        return SDKmanager.instance.getConnectionState()
    }

    @JvmStatic
    public fun isSimulator(): Boolean {
        // Any device that cannot place phone calls is reported as a simulator.
        return !activity.canMakePhoneCall()
    }

    @JvmStatic
    @Throws(JSONException::class)
    public fun setNTESRRole(params: String) {
        SDKmanager.instance.setNEProtectRole(JSONObject(params))
    }

    @JvmStatic
    @Throws(JSONException::class)
    public fun getNEProtectToken(params: String) {
        val p: JSONObject = JSONObject(params)
        // timeout must be an integer and businessID a string; the token arrives later through
        // getNEProtectTokenCB.
        SDKmanager.instance.getNEProtectToken(p.getInt("timeout"), p.getString("businessID"))
    }

    @Throws(JSONException::class)
    public fun getNEProtectTokenCB(code: Int, errMsg: String, token: String) {
        val p: JSONObject = JSONObject()
        p.put("code", code)
        p.put("errMsg", errMsg)
        p.put("token", token)
        onNativeCallBack("getNEProtectToken", p.toString())
    }

    @JvmStatic
    val debugMode: Boolean
        get() = false

    private fun updatePhoneImei() {

        // Without the phone-state permission this only logs and returns, so no updateMacStr call
        // reaches the script.
        if (!PermissionX.isGranted(activity, Manifest.permission.READ_PHONE_STATE)) {
            Log.e(TAG, "updatePhoneImei fail, cause Manifest.permission.READ_PHONE_STATE is not granted")
            return
        }


        // The string from STelephoneInfo is passed to the script through callJSFuc as
        // updateMacStr.
        updateMacStr(STelephoneInfo.getInstance(activity).getMacString(true))
    }
}
