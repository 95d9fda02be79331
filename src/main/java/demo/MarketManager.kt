/*
 * Connects the app's SDKmanager hooks to an SDK_MI instance for login, pay and exit, and to WXSDK
 * for sharing, turning their callbacks into MyJSBridge result codes. setActivity must run before
 * initSDKS or onShare, since it creates the WXSDK and the share callback.
 */
package demo

import com.callevik.doudizhu.R
import com.callevik.market.SDK_MI
import com.callevik.sdk.WXSDK

class MarketManager : SDKmanager(){
    private val _sdk = SDK_MI();
    private lateinit var _wxSDK:WXSDK;
    private lateinit var _onWXShare: (isSuccess:Boolean, errMsg:String)->Unit;

    override  fun setActivity(sMA:MainActivity){
        super.setActivity(sMA);
        _wxSDK = WXSDK(sMA, R.drawable.share_icon, "YOUR_WX_APP_ID");
        _onWXShare = {isSuccess:Boolean, errMsg:String ->
            MyJSBridge.doShareCallBack(if(isSuccess) 1 else -1, errMsg);
        }
    }

    override fun initOneSDK(sdkName:String, params:String){
        // Only the wx name is handled; any other name returns without calling finishInitOneSDK.
        if(sdkName == "wx") {
            _wxSDK.registerWX(sMainActivity);
            finishInitOneSDK(sdkName);
            return;
        }
    }

    override fun initSDKS(){
        // WX is set up before the SDK_MI init and before the base initialisation.
        initOneSDK("wx"); //for wx share
        _sdk.init(sMainActivity);
        super.initSDKS();
    }

    override fun onExit(){
        if (_sdk.isLogin) _sdk.exit()
        else sMainActivity.finish();
    }

    override fun  onShare(sJson: String?) {
        _wxSDK.share(sJson, _onWXShare);
    }

    override fun onPay(sJson: String){
        try {
            _sdk.pay(sJson, ::_payCallBack);
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    override fun onLogin(sJson: String?){
        _sdk.login(::_onLogin, ::_onLoginFail);
    }

//region //////////////////////// callBack /////////////////////////////

     private fun _payCallBack(isSuccess:Boolean, code:Int, msg:String){
         // Success sends 0, code 99999 sends -3 and any other failure sends 2, with the raw code
         // first. For example, failure code 5 gives (5, 2, msg).
         MyJSBridge.doRechargeCallBack(code, if (isSuccess) 0 else if(code==99999) -3 else 2, msg);
     }

     private fun _onLogin(nickName:String, uid:String) {
         MyJSBridge.doLoginSucessCallBackID(nickName, uid);
     }

     private fun _onLoginFail(code:Int, msg:String) {
         // The code is prefixed, so code 42 reports error -1 with the string MI42.
         MyJSBridge.doLoginErrorCallBack(-1, msg, "MI$code");
     }
//endregion
}
