/*
 * Stateless helpers for JSON-to-map conversion, player name cleanup, array joining, dp/px
 * conversion, screen size, HarmonyOS detection and JSON-driven alert dialogs. HarmonyOS is
 * detected through a framework string resource, a hidden system property read by reflection, and a
 * secure setting. The methods are independent of each other. The JSON showAlert unpacks its
 * options and delegates to the overload that takes explicit parameters, isHarmonyPureMode checks
 * isHarmonyOS first, and getHarmonyOSVersion goes through getSystemProperties.
 */
package com.callevik.ace.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.regex.Pattern

object SUtils {
    /**
     * Each value is stored as its toString(), so numbers become strings and nested objects or
     * arrays become JSON text; if an exception stops the loop, the keys already read stay in the
     * returned map.
     */
    fun JsonObjectToHashMap(jsonObj: JSONObject): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        val iterator = jsonObj.keys()
        var key: String
        var value: Any
        try {
            while (iterator.hasNext()) {
                key = iterator.next().toString()
                value = jsonObj.get(key).toString()
                map[key] = value
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return map
    }

    /*
    @param strName 原字符串
     @return "" if strName is null, else the name without special characters and surrounding spaces;
    * */
    fun converPlayerName(strName: String?): String {
        if (strName == null) return ""
        // The class keeps only characters in U+4E00–U+9FA5, ASCII letters and digits; every other
        // character, spaces included, is removed.
        val regEx = "[^\\x{4e00}-\\x{9fa5}A-Za-z0-9]" // 过滤汉字、字母、数字 之外的特殊字符
        val newName: String = Pattern.compile(regEx).matcher(strName).replaceAll("")
        var left = 0
        var right = newName.length - 1
        var end = false
        // First the loop moves left past characters at or below ' '. At the first visible
        // character, end flips and right moves back until a visible character stops it. For an
        // empty newName, right is -1, the loop is skipped, and subSequence(0, 0) gives "".
        while (left <= right) {
            val check = newName[if (!end) left else right]
            if (check <= ' ') {
                if (!end) {
                    left++
                } else right--
            } else {
                if (!end) {
                    end = true
                } else break
            }
        }
        return newName.subSequence(left, right + 1).toString()
    }

    public fun <T> ArrayJoin(ary: Array<T>, joinChar: String, elemTransform: ((String)->String)? = null): String {
        val buffer=StringBuffer()
        for (elem in ary) {
            var _elem=elem.toString()
            // The transform receives the element's string form, not the element itself.
            if (null!=elemTransform) {
                _elem=elemTransform(_elem)
            }
            buffer.append(_elem+joinChar)
        }
        // Every element is followed by joinChar, and the last joinChar is cut off. For example,
        // [a, b] with "," gives "a,b", and an empty array gives "".
        return buffer.removeSuffix(joinChar).toString()
    }

    // 将dp转化为px
    fun dp2px(context: Context, dipValue: Float): Int {
        val scale: Float
        try {
            scale = context.resources.displayMetrics.density
        } catch (e: Exception) {
            // If the density cannot be read, the value is returned truncated and unscaled.
            return dipValue.toInt()
        }

        // Adding 0.5 before truncating rounds positive results half up; at density 2.0, 10.3dp
        // gives 20.6 + 0.5 = 21.1, which becomes 21.
        return (dipValue * scale + 0.5f).toInt()
    }

    // 将px转化为dp
    fun px2dp(context: Context, px: Float): Int {
        val scale: Float
        try {
            scale = context.resources.displayMetrics.density
        } catch (e: Exception) {
            return px.toInt()
        }

        // At density 2.0, 25px gives 12.5 + 0.5 = 13.
        return (px / scale + 0.5f).toInt()
    }

    fun getPhoneWidthPixels(context: Context): Int {
        val winMgr = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        // If there is no default display, metrics keep their zero defaults and the method returns
        // 0.
        winMgr.defaultDisplay?.getMetrics(metrics)
        return  metrics.widthPixels
    }

    fun getPhoneHeightPixels(context: Context): Int {
        val winMgr = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        winMgr.defaultDisplay?.getMetrics(metrics)
        return  metrics.heightPixels
    }

    fun isHarmonyOS(context: Context): Boolean {
        try {
            // If the resource does not exist, the lookup yields id 0 and getString throws, which
            // the catch turns into false.
            val harmonyOSProperty = context.getString(Resources.getSystem().getIdentifier("config_os_brand", "string", "android"))
            return harmonyOSProperty == "harmony"
        } catch (exception: Exception) {
            return false
        }

    }

    fun getHarmonyOSVersion(): String {
        return getSystemProperties("hw_sc.build.platform.version", "")
    }

    private fun getSystemProperties(property: String, defaultValue: String): String {
        var value = defaultValue
        try {
            val clz = Class.forName("android.os.SystemProperties")
            val getObj = clz.getDeclaredMethod("get", String::class.java)
            // SystemProperties.get is static, so the receiver passed to invoke is ignored.
            val ret = getObj.invoke(clz, property)
            value = ret as String
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // An empty property value is also replaced by the default, so callers never get "" unless
        // the default is "".
        if (TextUtils.isEmpty(value)) {
            value = defaultValue
        }

        return value
    }

    fun isHarmonyPureMode(context: Context): Boolean {
        if (!isHarmonyOS(context)) {
            return false
        }

        var pureState: Int
        try {
            pureState = Settings.Secure.getInt(context.contentResolver,
                    "pure_mode_state", 0)
        } catch (exception: Exception) {
            exception.printStackTrace()
            return false
        }

        // An absent setting reads as the default 0, so the result is true on HarmonyOS when
        // pure_mode_state is 0 or missing.
        return pureState == 0
    }

    /**
     * canCancel, okLabel and cancelLabel are optional and have defaults; "text" is required, and
     * getString throws JSONException when it is missing, as the getters do for values of the wrong
     * type.
     */
    @Throws(JSONException::class)
    fun showAlert(context: Activity, paramJSON: JSONObject, callBack:(Boolean)->Unit) {
        var canCancel = false
        if (paramJSON.has("canCancel")) {
            canCancel = paramJSON.getBoolean("canCancel")
        }

        var okLabel = "确定"
        if (paramJSON.has("okLabel")) {
            okLabel = paramJSON.getString("okLabel")
        }

        var cancelLabel = "取消"
        if (paramJSON.has("cancelLabel")) {
            cancelLabel = paramJSON.getString("cancelLabel")
        }

        val text = paramJSON.getString("text")
        showAlert(context,text,canCancel,okLabel,cancelLabel,callBack)
    }

    fun showAlert(context: Activity,
                          text: String,
                          canCancel: Boolean,
                          okLabel: String,
                          cancelLabel: String,
                          callBack:(Boolean)->Unit) {
        // Posting to the UI thread lets callers use this from any thread.
        context.runOnUiThread {
            val builder = AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert)
            builder.setMessage(text)
            // With cancelling off, back and outside touches cannot close the dialog, so it closes
            // only through a button: OK calls back true and Cancel calls back false. Without
            // canCancel, OK is the only way out.
            builder.setCancelable(false)
            builder.setPositiveButton(okLabel) { dialog, which ->  callBack(true)}
            if (canCancel) {
                builder.setNegativeButton(cancelLabel) { dialog, which ->  callBack(false)}
            }
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * This tests only that each key is present, not its value, and it returns true for an empty
     * keys array.
     */
    fun checkJsonKeys(json:JSONObject, keys:Array<String>) : Boolean {
        for (key in keys) {
            if (!json.has(key)) {
                return false
            }
        }
        return true
    }
}
