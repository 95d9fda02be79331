/*
 * Receives WeChat callbacks. onCreate builds an IWXAPI from WX_APP_ID and hands it the launching
 * intent, and onNewIntent repeats this for later intents, so the SDK calls onReq or onResp. Both
 * handlers translate the event, pass it to whichever nullable hook a subclass set, and then finish
 * the activity. The hooks and the app ID are plain fields, so a subclass must fill them before
 * onCreate, for instance in an init block, or the API is built with a null app ID.
 */
package com.callevik.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

open class SDK_WXEntryActivity : Activity(), IWXAPIEventHandler {
    companion object {
        private val TAG = "WXEntryActivity";
    }

    /**
     * Assigned only in onCreate; onNewIntent depends on that assignment having succeeded.
     */
    private lateinit var api: IWXAPI;
    var WX_APP_ID: String? = null;
    var doLoginSucessCallBackCode: ((String) -> Unit)? = null
    var doLoginErrorCallBack: ((Int, String) -> Unit)? = null
    var doShareCallBack: ((Int, String) -> Unit)? = null
    var doLaunchMiniProgramCallBack: ((String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false)
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Calling setIntent first keeps getIntent in step with the intent being handled.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    //微信发送的请求将回调到onReq方法
    override fun onReq(req: BaseReq) {
        Log.e(TAG, "onReq" + req.type)

        when (req.type) {
            // A message from WeChat reopens the app through the action com.callevik.MAIN, and adds
            // messageExt as the WXQuery extra only when it is non-empty.
            ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX -> if (req is ShowMessageFromWX.Req) {
                val wxMsg = req.message
                Log.e(TAG, "SHOWMESSAGE_FROM_WX:" + wxMsg.messageExt)
                val intent = Intent("com.callevik.MAIN");
                if (!wxMsg.messageExt.isNullOrEmpty()) intent.putExtra("WXQuery", wxMsg.messageExt)
                startActivity(intent)
            }
        }
        // Runs for every request type, including the ones the when ignores.
        finish()
    }

    //第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    override fun onResp(resp: BaseResp) {
        val type = resp.type;
        Log.e(TAG, "WXEntryActivity::onResp:$type");
        // Shared default message for the branches below; each branch may overwrite it.
        var result = resp.errStr ?: ""
        when (type) {
            // The auth response; the cast below relies on it being SendAuth.Resp.
            ConstantsAPI.COMMAND_SENDAUTH -> {
                // Any errCode other than the three listed keeps -1 and the SDK's errStr (or "" when
                // it sends none) as the message.
                var result_code = -1;
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        result = "分享成功！"; result_code = 1
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        result = "您取消了登录！"; result_code = -1
                    }
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        result = "您拒绝了登录！"; result_code = -1

                    }
                }
                // On success only the auth code is forwarded; the message set above is used only
                // by the error hook.
                if (result_code == 1) {
                    doLoginSucessCallBackCode?.let { it((resp as SendAuth.Resp).code) };
                } else {
                    doLoginErrorCallBack?.let { it(result_code, result) }
                }
            }
            // A share response; unlisted error codes keep -1 and errStr.
            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> {

                var result_code = -1;
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        result = "分享成功！";result_code = 1
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        result = "您取消了分享";result_code = -1
                    }
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        result = "您拒绝了分享！";result_code = -1
                    }
                }
                doShareCallBack?.let { it(result_code, result) }
            }
            // The mini-program launch; only its extMsg is passed on.
            ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM -> {
                val s = (resp as WXLaunchMiniProgram.Resp).extMsg
                doLaunchMiniProgramCallBack?.let { it(s) }
            }
            else -> {

            }
        }
        // Responses of any other type reach no hook but still close the activity.
        finish()
    }

}
