/*
 * Bridges the JS layer and native SDK features. Most methods are open, empty hooks for subclasses
 * to override; a few do real work. initSDKS starts TBS and then notifies JS. showNativeWeb
 * validates a JSON request, reports failures through showNativeWebCallBack, and opens a native X5
 * web view whose callbacks go back through MyJSBridge. setApplication and setActivity must run
 * first, because the lateinit fields throw on access until they are set.
 */
package demo

import android.util.Log
import com.callevik.sdk.X5WebView
import org.json.JSONException
import org.json.JSONObject

open class SDKmanager: com.callevik.ace.control.SDKmanager() {

    companion object	{
        /**
         * Keys that showNativeWeb requires; "rotate" is optional and defaults to 0.
         */
        private val checkShowNativeWeb = arrayOf("url","visible","left","top" ,"width","height")
        /**
         * The shared object is a MarketManager, so MarketManager must extend this class.
         */
        val instance: SDKmanager = MarketManager()
    }
    //sdk用来调用js函数
    fun <T> callJSFuction(fucName:String,vararg params:T) {
        // Spreads the vararg so that each value reaches callJSFuc as a separate argument.
        MyJSBridge.callJSFuc(fucName,*params)
    }

    open var TAG:String = SDKmanager::class.java.simpleName
    lateinit var MyApplication: MyAplication;
    lateinit var sMainActivity: MainActivity
    /**
     * Assigning the activity also starts the splash video immediately.
     */
    open fun setActivity(sMA:MainActivity) {
        sMainActivity = sMA
        sMainActivity.playSplashVideo()
    }
    open fun setApplication(application: MyAplication) {
        MyApplication = application
    }

    var clientCallBackInfo: String = ""
    private var _webView: X5WebView? = null
    open fun initOneSDK(sdkName:String,params:String=""){

    }
    /**
     * Reports completion to JS with the same sdkName and params.
     */
    open fun finishInitOneSDK(sdkName:String,params:String="") {
        callJSFuction("finishInitOneSDK",sdkName,params)
    }
    open fun appUpdate(params: JSONObject) {

    }
    open fun getConnectionState(): Int {return 0}
    open fun onExit() {
    }
    open fun joinChannel(userId:Long,roomId: String,token:String,permissionKey:String) {}
    open fun leaveChannel() {}
    open fun registerTPNS(isRegister: Boolean){
        Log.w(TAG, "registerTPNS方法未实现")
    }
    open fun initNERtcSDK():Boolean {return false}
    open fun sendUmengEvent(jsonParam: JSONObject) {}
    open fun customerServiceLogin(jsonParam: String) {
    }
    open fun setLocalAudioEnabled(isEnable:Boolean) {}
     fun getTocken() {

    }
    open fun initTBS() {
        // Needs setApplication to have run first; otherwise MyApplication throws on access.
        X5WebView.initTBS(MyApplication)
    }
    fun showNativeWeb(sJson:String? ) {
        try {
            val json = JSONObject(sJson)
            // If any required key is absent, JS gets code -1 and nothing is read.
            if(!checkJsonParams(json, checkShowNativeWeb)){
                MyJSBridge.showNativeWebCallBack(-1,"参数不完整")
                return
            }
            val rotate = if (json.has("rotate")) json.getInt("rotate") else 0
            val url = json.getString("url")
            // Only the value 1 shows the view; 0 or 2 hides it.
            val visible = json.getInt("visible") == 1
            val left = json.getInt("left")
            val top = json.getInt("top")
            val width = json.getInt("width")
            val height = json.getInt("height")
            showNativeWeb(url, visible,left,top, width,height, rotate)
            return
        } catch (e: JSONException) {
            // A present key with the wrong type, such as "left":"abc", makes getInt throw, and JS
            // gets -1.
            MyJSBridge.showNativeWebCallBack(-1,"解析参数错误")
            return
        }

    }
    fun reloadWebView() {
        X5WebView.reloadWebView(sMainActivity)
    }
    /**
     * The first lambda forwards a JS function name and its argument array, and the second forwards
     * a URL. Needs setActivity to have run first.
     */
    protected fun showNativeWeb(strUrl:String, bShow: Boolean,left:Int,top:Int,width:Int,height:Int,rotate:Int ) {
        X5WebView.showNativeWeb(strUrl,bShow,left,top,width,height,rotate,sMainActivity,  {
                funName, paramAry ->
            MyJSBridge.callJSFuc(funName, *paramAry)
        },  {
                url ->
            MyJSBridge.onWebCallBackJS(url)
        })
    }
    open fun initPhoneNumAuth(timeout: Int) {
        // The base class reports false because it has no phone-number authentication.
        MyJSBridge.initPhoneNumAuthCB(false)
    }
    open fun getPhoneNumAuth ( timeout: Int) {}
    open fun checkPurchaseEnv() {}
    open fun onLogout() {}
    open fun onLogin(sJson: String?) {}

    open fun onPay(sJson: String) {
    }
    open fun onRetryPay(sJson: String?){}
    open fun onShare(sJson: String?) {}
    open fun onGameEvent(data: JSONObject?) {
    }
    open fun getNEProtectToken(timeout: Int, businessID: String) {
    }

    open fun getPlayerExtra() {}
    open fun launchMiniProgram(sJson: String? ) {}
    /**
     * Returns false at the first missing key; an empty key array returns true.
     */
    protected fun checkJsonParams(sJson: JSONObject,strCheckInfo: Array<String>):Boolean {
        for (s in strCheckInfo) {
            if (!sJson.has(s)) {
                return false
            }
        }
        return true
    }
    open fun subscribeRemoteAudioStream(uid:Long,subscribe:Boolean){}
    open fun subscribeAllRemoteAudioStreams(subscribe:Boolean){}
    protected fun showLog(msg: String) {
        Log.i(TAG, msg)
    }

    override fun initSDKS() {
        // TBS is initialized before JS is told finishInitSDK. The explicit type argument is needed
        // because no params exist to infer T.
        initTBS()
        callJSFuction<Any>("finishInitSDK")
    }
    open fun setNEProtectRole(params: JSONObject) {}
    open fun cancelAuthorization() {}
    open fun addLocalNotification(params: String) {
        Log.w(TAG, "addLocalNotification方法未实现")
    }
    open fun clearLocalNotification() {
        Log.w(TAG, "clearLocalNotification方法未实现")
    }
    open fun getLocation(options:JSONObject){}
    open fun sendMsgToCustomerService(msg:String?){}
    open fun consumeOwnedPurchase(params:String?){}
    open fun showCustomerService(){}
}
