/*
 * Checks the web view that showNativeWeb places inside the game's view. One X5WebView is created
 * and later calls reuse it, move it, rotate it and hide it. Its page's JavaScript interface and
 * URL loads reach the game, and it can be reloaded. Setup clears the static X5WebView._webView so
 * that each test begins with no web view. show makes the call, runs idle() and returns the one
 * X5WebView child of the game view.
 */
package demo

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AbsoluteLayout
import com.callevik.ace.laya.GameEngine
import com.callevik.sdk.WebToAndroid
import com.callevik.sdk.X5WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The X5 web view over the game (real tbssdk, which falls back to the system WebView here). */
class NativeWebTest : AppTest() {
    @Before
    fun networkOffAndNoWebView() {
        networkOff()
        X5WebView._webView = null
        start()
    }

    private fun show(json: String): X5WebView {
        MyJSBridge.showNativeWeb(json)
        idle()
        val game = GameEngine.instance().game_plugin_get_view() as ViewGroup
        // single() fails on zero or on more than one match, so every show also checks that repeat
        // calls add no second view.
        return (0 until game.childCount).map(game::getChildAt).filterIsInstance<X5WebView>().single()
    }

    private fun AbsoluteLayout.LayoutParams.box() = listOf(x, y, width, height)

    @Test
    fun showNativeWebPlacesTurnsAndHidesOneWebViewOverTheGame() {
        val url = "https://h5.game-host.example/notice"
        val web = show("{url: '$url', visible: 1, left: 10, top: 20, width: 300, height: 200}")
        assertEquals(listOf(10, 20, 300, 200), (web.layoutParams as AbsoluteLayout.LayoutParams).box())
        assertEquals(url, web.url)

        assertSame(web, show("{url: '$url', visible: 1, left: 10, top: 20, width: 300, height: 200, rotate: 90}"))
        // With rotate 90 the box swaps width and height and moves down by the old height:
        // (10,20,300,200) becomes (10,220,200,300).
        assertEquals(listOf(10, 220, 200, 300), (web.layoutParams as AbsoluteLayout.LayoutParams).box())
        assertEquals(90f, web.rotation)

        // visible 0 hides the view (GONE) and loads about:blank instead of removing it; the same
        // view comes back.
        assertSame(web, show("{url: '$url', visible: 0, left: 0, top: 0, width: 1, height: 1}"))
        assertEquals(View.GONE, web.visibility)
        assertEquals("about:blank", web.url)
    }

    @Test
    fun badParametersAnswerAnError() {
        // No left, top, width or height gives the first error; a left that is not a number gives
        // the second.
        MyJSBridge.showNativeWeb("{url: 'https://h5.game-host.example/', visible: 1}")
        MyJSBridge.showNativeWeb("{url: 'x', visible: 1, left: 'far', top: 0, width: 1, height: 1}")
        assertEquals(listOf("{\"act\":-1,\"strCallBack\":\"参数不完整\"}", "{\"act\":-1,\"strCallBack\":\"解析参数错误\"}"),
            callbacks("showNativeWeb"))
    }

    @Test
    fun thePageTalksToTheGameAndReloads() {
        val web = show("{url: 'https://h5.game-host.example/', visible: 1, left: 0, top: 0, width: 100, height: 100}")
        // The shadow of the inner WebView gives access to its registered JavaScript interface and
        // its WebViewClient.
        val page = shadowOf(web.view as WebView)
        (page.getJavascriptInterface("jsToOc") as WebToAndroid).callJSFuc("onPaid", "[\"order 1\", \"6\"]")
        // A URL the page tries to load reaches the game as onWebMsg with that URL.
        page.webViewClient.shouldOverrideUrlLoading(web.view as WebView, "game://close")
        // The interface's second argument is a JSON array, and its items are spread out as
        // separate backquoted parameters.
        assertEquals(listOf("if(window.callJSFuc)window.callJSFuc(\"onPaid\",`order 1`,`6`)"), jsCalls("onPaid"))
        assertEquals(listOf("if(window.callJSFuc)window.callJSFuc(\"onWebMsg\",`game://close`)"), jsCalls("onWebMsg"))
        MyJSBridge.reloadWebView()
        idle()
        assertEquals(1, page.reloadInvocations)
    }
}
