/*
 * Receives WeChat Pay results. onCreate and onNewIntent pass each intent to an IWXAPI built from
 * WX_APP_ID, and onResp reports pay responses to doRechargeCallBack before finishing. Requests are
 * ignored, and non-pay responses leave the activity open.
 */
package com.callevik.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

open class SDK_WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    companion object {
        private val TAG = "WXPayEntryActivity"
    }

    var WX_APP_ID: String? = null

    private lateinit var api: IWXAPI

    var doRechargeCallBack: ((Int,Int, String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            api = WXAPIFactory.createWXAPI(this, WX_APP_ID)
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            e.printStackTrace()
            finish();
        }
    }

    /**
     * extData of the last pay response handled; it is kept per instance, so a new activity
     * instance starts over.
     */
    private var extData = ""
    override fun onReq(req: BaseReq) {
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            resp as PayResp
            // A response is dropped when its extData equals the one handled last.
            if (resp.extData == extData) {
                // Returning here skips finish, so a duplicate response leaves the activity open.
                return;
            }
            extData = resp.extData
            // payStatus is 0 only for errCode 0 and 2 otherwise; for example, errCode -2 calls the
            // hook with (-2, 2, cancel message).
            var payStatus = 2;
            val data = when (resp.errCode) {
                0 -> {
                    payStatus = 0;
                    "支付成功!"
                }
                -1 -> "支付内部错误!"
                -2 -> "您已取消!"
                else -> "支付错误!"
            }
            doRechargeCallBack?.let { it(resp.errCode,payStatus, data) }
            finish();
        }
    }
}
