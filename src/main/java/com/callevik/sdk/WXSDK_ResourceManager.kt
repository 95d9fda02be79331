package com.callevik.sdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Holds the app's share icon resource for WXSDK, which cannot name the app's R itself.
 */
object WXSDK_ResourceManager {
    private var shareIcon = 0
    private lateinit var mainActivity: Activity

    fun setR_share_icon(id: Int) {
        shareIcon = id
    }

    fun setMainActivity(activity: Activity) {
        mainActivity = activity
    }

    fun getShareIcon(): Bitmap {
        return BitmapFactory.decodeResource(mainActivity.resources, shareIcon)
    }
}
