/*
 * Wraps the MiCommplatform singleton for one activity. init stores the activity and reports user
 * consent. It must run first, because pay, login and exit read the lateinit context. login and pay
 * keep the caller's latest callbacks in fields and start the platform call. The private platform
 * callbacks then turn result codes into those callbacks with a message. A successful login is
 * cached in accountInfo, which later login calls and isLogin reuse.
 */
package com.callevik.market

import android.app.Activity
import android.util.Log
import com.callevik.ace.utils.SUtils
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo
import org.json.JSONObject

class SDK_MI {
    val TAG = "SDK_MI"



    private lateinit var _context: Activity
    private var _onLogin: ((String, String) -> Unit)? = null
    private var _onLoginFail: ((Int, String) -> Unit)? = null
    private var _onPay: ((Boolean, Int, String) -> Unit)? = null

    /**
     * True once a login has succeeded in this instance; nothing here ever clears it.
     */
    val isLogin: Boolean
        get() = accountInfo != null


    fun init(context: Activity) {
        this._context = context;
        MiCommplatform.getInstance().onUserAgreed(context);
    }
    fun exit(){
        MiCommplatform.getInstance().miAppExit(_context, _exitCallBack)
    }

    /**
     * Keys that pay requires in its JSON before it builds MiBuyInfo.
     */
    private val _payCheck: Array<String> = arrayOf("cpOrderId", "cpUserInfo", "amount")

    fun pay(sJson: String, onPay: (Boolean, Int, String) -> Unit) {
        // Stored before parsing, so even the error results below reach this call's callback; a
        // later pay call replaces it.
        this._onPay = onPay;
        try {
            val json = JSONObject(sJson)
            val retryPay = json.has("retryPay");
            if (retryPay) {

                return;
            }
            if (!SUtils.checkJsonKeys(json, _payCheck)) {
                _callOnPay(false, 99999, "订单信息错误");
                return;
            }
            val buyinfo = MiBuyInfo();
            buyinfo.setCpOrderId(json.getString("cpOrderId"));
            buyinfo.setCpUserInfo(json.getString("cpUserInfo"));
            buyinfo.setAmount(json.getInt("amount"));
            MiCommplatform.getInstance().miUniPay(_context, buyinfo, this::_miPayCallBack);
        } catch (e: Exception) {
            _callOnPay(false, 99999, "解析订单信息错误");
        }
    }

    fun login(
        onLogin: ((String, String) -> Unit)?,
        onLoginFail: (Int, String) -> Unit
    ) {
        this._onLogin = onLogin;
        this._onLoginFail = onLoginFail;
        // A cached account answers at once with no platform call, and onLoginFail is never called
        // on this path.
        if (accountInfo != null) {
            _callOnLogin(SUtils.converPlayerName(accountInfo!!.nikename), accountInfo!!.uid.toString());
            return;
        }
        MiCommplatform.getInstance().miLogin(_context,this::_miLoginCallBack);
    }


    private fun _callOnPay(isSuccess: Boolean, code: Int, msg: String) {
        Log.d(TAG, "_callOnPay:_callOnPay $isSuccess $code $msg")
        _onPay?.let { it(isSuccess, code, msg) }
    }

    private fun _callOnLogin(nickName: String, uid: String) {
        _onLogin?.let { it(nickName, uid) }
    }

    private fun _callOnLoginFail(code: Int, msg: String) {
        _onLoginFail?.let { it(code, msg) }
    }

    private var accountInfo: MiAccountInfo?=null;

    private fun _miLoginCallBack(code: Int, miAccountInfo: MiAccountInfo) {

        when (code) {
            0 -> {
                // onLogin runs before accountInfo is set, so isLogin still reads false inside that
                // callback.
                _callOnLogin(SUtils.converPlayerName(miAccountInfo.nikename), miAccountInfo.uid);
                accountInfo=miAccountInfo;
            }

            // Login already executed: reuse the cached account if there is one
            -18006 -> {
                accountInfo?: run {
                    _callOnLoginFail(
                        code,
                        "网络异常，登录失败，请检查网络情况后重试"
                    );
                    return;
                };
                accountInfo?.let {
                    _callOnLogin(SUtils.converPlayerName(it.nikename), it.uid);
                }
            }

            else -> _callOnLoginFail(
                code,
                when (code) {
                    -12 -> "您已取消登录"
                    else -> "网络异常，登录失败，请检查网络情况后重试"
                }
            );
        }
    }

    /**
     * Only code 0 counts as success; for example, -18004 gives false with its own message, and any
     * unlisted code gets a generic failure message.
     */
    private fun _miPayCallBack(code: Int) {
        val data: String
        val isSuccess: Boolean

        when (code) {
            0 -> {
                data = "支付成功"
                isSuccess = true
            }
            -18006 -> {
                data = "支付正在进行中"
                isSuccess = false
            }
            -18004 -> {
                data = "支付取消"
                isSuccess = false
            }

            else -> {
                data = "支付失败"
                isSuccess = false
            }
        }
        _callOnPay(isSuccess, code, data);
    }
    /**
     * Kills the current process only when the exit result is 10001; any other value returns
     * without action.
     */
    private val _exitCallBack:(Int) -> Unit= { i ->
       if (10001==i){
           android.os.Process.killProcess(android.os.Process.myPid())
       }
    }

}
