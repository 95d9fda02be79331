package com.callevik.sdk

import android.util.Log
import com.tencent.smtt.sdk.QbSdk

/**
 * Logs how the X5 (TBS) core started; without it the web view falls back to the system WebView.
 */
object X5PreInitCallback : QbSdk.PreInitCallback {
    private const val TAG = "X5WebView"

    override fun onCoreInitFinished() {
        Log.i(TAG, "X5 core init finished")
    }

    override fun onViewInitFinished(isX5: Boolean) {
        Log.i(TAG, "X5 view init finished, X5 core in use: $isX5")
    }
}
