package com.callevik.ace.control

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.callevik.ace.laya.APKUpdater
import com.callevik.ace.laya.GameEngine

/**
 * Hosts the game: a game's activity sets gameUrl (and downloadThreadNum for APK updates) and calls
 * loadGameEngine when the game may start.
 */
open class MainActivity : FragmentActivity() {
    var gameUrl: String = ""
    var downloadThreadNum: Int = 1

    /** Where APKUpdater fetches the APK when the game names no URL. */
    open fun getDownloadURL(): String {
        return ""
    }

    open fun getSdkmanager(): SDKmanager {
        return SDKmanager()
    }

    /** APK download progress, 0 to 100. */
    open fun onDownloadProgress(progress: Int) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isFinishing) APKUpdater(this)
    }

    fun loadGameEngine() {
        setContentView(GameEngine(this, gameUrl).game_plugin_get_view())
    }
}
