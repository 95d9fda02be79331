package com.callevik.sdk

import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * Hands each URL the page navigates to to the game's JS.
 */
class X5WebViewClient(private val onWebCallBackJS: (String) -> Unit) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        onWebCallBackJS(url)
        return false
    }
}
