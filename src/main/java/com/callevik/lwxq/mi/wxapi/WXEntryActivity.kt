/*
 * Sets the inherited WeChat entry activity's app ID and result hooks in init, before onCreate
 * reads them, and sends every result to MyJSBridge.
 */
package com.callevik.lwxq.mi.wxapi

import com.callevik.sdk.SDK_WXEntryActivity
import demo.MyJSBridge

class WXEntryActivity : SDK_WXEntryActivity() {
    init {
        WX_APP_ID = "YOUR_WX_APP_ID";
        doShareCallBack = {i,s -> MyJSBridge.doShareCallBack(i, s)};
        doLoginSucessCallBackCode = {s ->MyJSBridge.doLoginSucessCallBackCode(s)};
        doLoginErrorCallBack = {i,s ->MyJSBridge.doLoginErrorCallBack(i, s)};
        doLaunchMiniProgramCallBack =  {s -> MyJSBridge.doLaunchMiniProgramCallBack(1, s)};
    }
}
