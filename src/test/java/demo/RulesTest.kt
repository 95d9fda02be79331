/*
 * Checks the helpers the bridge's answers are built from: SUtils name cleanup and key checks,
 * packageJson's rules for leaving fields out, and callJSFuc's quoting of parameters into one
 * script for ConchJNI.RunJS.
 */
package demo

import com.callevik.ace.utils.SUtils
import layaair.game.browser.ConchJNI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the game's calls rest on: names, JSON answers and how calls reach the game's JS. */
class RulesTest : AppTest() {
    @Test
    fun playerNamesKeepOnlyHanziLettersAndDigits() {
        // Spaces, "_" and "!" are dropped; hanzi, letters and digits stay.
        assertEquals("张三abc1", SUtils.converPlayerName("  张三 ab_c!1 "))
        assertEquals("", SUtils.converPlayerName("★ ★"))
        assertEquals("", SUtils.converPlayerName(null))
        // A key whose value is null still counts as present.
        assertTrue(SUtils.checkJsonKeys(JSONObject("{a:1,b:null}"), arrayOf("a", "b")))
        assertFalse(SUtils.checkJsonKeys(JSONObject("{a:1}"), arrayOf("a", "b")))
    }

    @Test
    fun packageJsonLeavesOutUnsetFieldsAndOneCharacterTips() {
        assertEquals("{\"result\":3,\"act\":2,\"tip\":\"ok!\"}", MyJSBridge.packageJson(3, 2, "ok!"))
        // 99999 leaves a field out, and a tip of one character ("x") is left out as well.
        assertEquals("{\"act\":-1,\"code\":\"MI-12\"}", MyJSBridge.packageJson(99999, -1, "x", "MI-12"))
        assertEquals("{}", MyJSBridge.packageJson(99999, 99999, null))
    }

    @Test
    fun callJSFucQuotesEachParameterAndWaitsForTheEngine() {
        // Before g_bInitialized is set, the call is dropped and not queued for later: "early"
        // never shows up in scripts.
        MyJSBridge.callJSFuc("early", 1)
        assertTrue(ConchJNI.scripts.isEmpty())
        // Set by hand, because no engine starts in this test.
        ConchJNI.g_bInitialized = true
        MyJSBridge.callJSFuc<Any>("noArgs")
        MyJSBridge.callJSFuc<Any?>("many", 1, "two words", null, true)
        assertEquals(listOf("if(window.callJSFuc)window.callJSFuc(\"noArgs\")",
            "if(window.callJSFuc)window.callJSFuc(\"many\",`1`,`two words`,`null`,`true`)"), ConchJNI.scripts)
        // A backquote, "${" and a backslash are each escaped with a backslash, so the template
        // literal gives the text back as it was.
        MyJSBridge.callJSFuc("text", "a`b\${c}\\")
        assertEquals("if(window.callJSFuc)window.callJSFuc(\"text\",`a\\`b\\\${c}\\\\`)", ConchJNI.scripts.last())
        assertEquals("", SUtils.ArrayJoin(arrayOf<String>(), ","))
        assertEquals("a, b", SUtils.ArrayJoin(arrayOf("a", "b"), ", "))
    }
}
