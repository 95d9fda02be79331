/*
 * Builds a device identifier string. getMacString takes the first non-empty value from getIMEI,
 * falls back to getMacEth0's hardware address, and can fall back further to a random UUID. getIMEI
 * reads slots 0 and 1 by calling TelephonyManager methods through reflection in getOperatorBySlot,
 * trying "getDeviceIdGemini" first and "getDeviceId" only after the first name throws. The
 * companion keeps one shared instance plus the Context from the latest getInstance call, which
 * getOperatorBySlot uses to reach the telephony service.
 */
package com.callevik.ace.utils

import android.content.Context
import android.telephony.TelephonyManager
import java.net.NetworkInterface
import java.net.SocketException
import java.util.UUID

class STelephoneInfo private constructor() {
    companion object {
        private val TAG = "CTelephoneInfo"
        private var mContext: Context? = null
        private var ins: STelephoneInfo? = null
        /**
         * Synchronized so that concurrent first calls create only one instance; every call
         * replaces the stored Context, even when the instance already exists.
         */
        @Synchronized public fun getInstance(context: Context): STelephoneInfo {
            if (null == ins) {
                ins = STelephoneInfo()
            }
            mContext = context
            return ins!!
        }
    }

    fun getMacString(useRandomNumIfEmpty: Boolean = false): String {

        // The filter skips null and empty slots, so the slot 1 value is used only when slot 0
        // yields nothing.
        var macToken = getIMEI().firstOrNull { it != null && it.isNotEmpty() } ?: ""
        if (macToken.isEmpty()) macToken = getMacEth0() ?: ""

        // A fresh UUID is made on every such call and is not stored, so repeated calls return
        // different values.
        if (macToken.length == 0 && useRandomNumIfEmpty) {
            macToken = UUID.randomUUID().toString()
        }
        return macToken
    }

    /**
     * Entries stay null when the call returned null or when both method names failed.
     */
    fun getIMEI(): Array<String?> {
        val imeiArr = arrayOfNulls<String>(2)

        try {
            imeiArr[0] = getOperatorBySlot("getDeviceIdGemini",0)
            imeiArr[1] = getOperatorBySlot("getDeviceIdGemini",1)
        }catch (e: GeminiMethodNotFoundException) {
            e.printStackTrace()
            // This retry overwrites both slots, including a slot 0 value already read with the
            // first method name.
            try {
                imeiArr[0] = getOperatorBySlot("getDeviceId",0)
                imeiArr[1] = getOperatorBySlot("getDeviceId",1)
            }catch (e1: GeminiMethodNotFoundException) {
                e1.printStackTrace()
            }
        }

        return imeiArr
    }

    fun getMacEth0(): String? {
        val sbMac = StringBuffer()
        try {
            // The first interface that exists is used, even if its hardware address then turns out
            // to be null.
            var networkInterface = NetworkInterface.getByName("eth1")
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("eth0")
            }
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0")
            }
            if (networkInterface == null) {
                return null
            }
            // The hardware address may be unavailable (e.g. restricted by the system)
            val addr = networkInterface.hardwareAddress ?: return null

            // Each byte becomes two uppercase hex digits and a colon, so bytes 0x0A and 0xFF give
            // "0A:FF:" before the trim below.
            for (b in addr) {
                val hex = String.format("%02X:", b)
                sbMac.append(hex)
            }

            val macStrLen = sbMac.length
            // Drops the trailing colon; an empty address array gives "".
            if (macStrLen > 0)
                sbMac.deleteCharAt(macStrLen - 1)

            return sbMac.toString()

        } catch (e: SocketException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Any failure, whether a missing method, an invocation error or a class lookup error, is
     * rethrown as GeminiMethodNotFoundException, so the caller cannot tell which one happened.
     */
    @Throws(GeminiMethodNotFoundException::class)
    private fun getOperatorBySlot(predictedMethodName: String, slotID: Int): String? {
        var slotValue: String? = null

        if (mContext == null) return null

        val telephony = mContext!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager


        try {
            // getMethod finds only public methods that take a single int argument.
            val telephonyClass = Class.forName(telephony.javaClass.getName())

            val getSimID = telephonyClass.getMethod(predictedMethodName, Int::class.javaPrimitiveType)


            // A null result leaves slotValue null without throwing.
            val ob_phone = getSimID.invoke(telephony, slotID)

            if (ob_phone != null) {
                slotValue = ob_phone.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()

            throw GeminiMethodNotFoundException(predictedMethodName)
        }

        return slotValue
    }


    /**
     * Thrown only by getOperatorBySlot and caught in getIMEI; its message is the method name that
     * was tried.
     */
    private class GeminiMethodNotFoundException
    // 构造函数必须传递一个String类型的参数
    // 参数就是我 们描述这个异常的文字信息
    (info: String) : Exception(info) {
        companion object {
            private val serialVersionUID = -3241033488141442594L
        }

    }

}
