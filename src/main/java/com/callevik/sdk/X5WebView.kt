/*
 * Embeds one QbSdk-backed WebView over the game view and drives it through static calls.
 * showNativeWeb runs on the UI thread: on the first show it creates the view and adds it to the
 * game plugin view, and on every show it positions or rotates the view and loads the URL. Each new
 * instance replaces the shared _webView, so the companion functions always act on the newest one.
 * Page scripts reach callJSFuc through the jsToOc bridge, and the page client reports back through
 * onWebCallBackJS.
 */
package com.callevik.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsoluteLayout
import com.callevik.ace.laya.GameEngine
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

class X5WebView(context:Context, callJSFuc: (String, Array<String>)->Unit, onWebCallBackJS: (String)->Unit):WebView(context){
    private val client:WebViewClient = X5WebViewClient(onWebCallBackJS);
    var callJSFuc = callJSFuc;

    companion object{
        var _webView:X5WebView? = null;

        fun initTBS(application: Application){
            val cb = Bundle();
            cb.putString("model",Build.MODEL);
            // A new random seven-digit value is drawn on every call, so the serial differs between
            // launches.
            cb.putString("serial",(1000000 .. 9999999).random().toString());
            QbSdk.setUserID(application, cb);

            QbSdk.initX5Environment(application, X5PreInitCallback)
        }

        fun showNativeWeb(strUrl:String, bShow: Boolean,left:Int,top:Int,width:Int,height:Int,rotate:Int,
                          sMainActivity:Activity,
                          callJSFuc: (String, Array<String>)->Unit, onWebCallBackJS: (String)->Unit){
            sMainActivity.runOnUiThread{
                val visibility = if(bShow) View.VISIBLE else View.GONE;
                _webView?.setVisibility(visibility);
                // Hiding navigates to a blank page, so the later getUrl check sees a different URL
                // and the next show reloads strUrl instead of resuming the old page; hiding before
                // any view exists does nothing.
                if (!bShow) {
                    _webView?.loadUrl("about:blank")
                    return@runOnUiThread;
                }
                if(_webView == null) {
                    val myLayout = GameEngine.instance().game_plugin_get_view() as ViewGroup;
                    _webView = X5WebView(sMainActivity, callJSFuc, onWebCallBackJS);
                    myLayout.addView(_webView);
                }

                _webView?.run{
                    if (rotate == 0) {
                        val lp = AbsoluteLayout.LayoutParams(width,height,left,top);
                        this.setLayoutParams(lp);
                    } else {
                        // With a top-left pivot, the layout box swaps width and height and sits
                        // height pixels lower. For example, left 10, top 20, width 300, height 200
                        // and rotate 270 give a 200×300 box at (10,220), which the rotation turns
                        // into a 300×200 area spanning x 10..310 and y 20..220.
                        setPivotX(0F);
                        setPivotY(0F);
                        val lp = AbsoluteLayout.LayoutParams(height,width,left,top+height);
                        this.setLayoutParams(lp);
                    }
                    this.setRotation(rotate.toFloat());

                    // Skips loadUrl when the page is already showing, so repeated show calls keep
                    // the page state.
                    if(this.getUrl() != strUrl)
                        this.loadUrl(strUrl);
                }
            }
        }

        fun reloadWebView(sMainActivity: Activity){
            sMainActivity.runOnUiThread {
                // Requires showNativeWeb to have created the view first.
                _webView!!.reload();
            }
        }
    }

    init {
        // Registers itself as the shared instance that the companion functions act on.
        _webView = this;
        initWebViewSettings();
        setBackgroundColor(Color.TRANSPARENT);
        // The background drawable's alpha is zeroed as well, so the game underneath shows through
        // transparent areas of the page.
        getBackground().setAlpha(0);
    }

    private fun initWebViewSettings() {
        // 一些设置
        val webSettings = settings

        webSettings.setJavaScriptEnabled(true)
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
        webSettings.setAllowFileAccess(true)
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS)
        webSettings.setSupportZoom(true)
        webSettings.setBuiltInZoomControls(true)
        webSettings.setUseWideViewPort(true)
        webSettings.setSupportMultipleWindows(true)
        webSettings.setAppCacheEnabled(true)
        webSettings.setDomStorageEnabled(true)
        webSettings.setGeolocationEnabled(true)
        webSettings.setAppCacheMaxSize(java.lang.Long.MAX_VALUE)
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND)
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        // 可以添加多个扩展类，不同扩展类的实例所对应的Javascript的命名空间不可相同;
        addJavascriptInterface(WebToAndroid(callJSFuc), "jsToOc")

        setWebViewClient(client);
        // Returning true consumes long presses, so the WebView's own long-press handling never
        // runs.
        setOnLongClickListener {
            true;
        }
    }
}
