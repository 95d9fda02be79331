package com.callevik.sdk

import android.webkit.JavascriptInterface
import org.json.JSONArray

/**
 * The page's `jsToOc` object: jsToOc.callJSFuc(name, '["a", "b"]') calls the game's JS function
 * with those parameters.
 */
class WebToAndroid(private val onCall: (String, Array<String>) -> Unit) {
    @JavascriptInterface
    fun callJSFuc(funName: String, params: String) {
        val list = JSONArray(params)
        onCall(funName, Array(list.length()) { list.getString(it) })
    }
}
