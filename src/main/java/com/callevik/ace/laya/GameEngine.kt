package com.callevik.ace.laya

import android.app.Activity
import android.view.View
import layaair.game.browser.LayaEngine

/**
 * Starts the LayaAir engine on the game's URL; the latest one made is instance().
 */
class GameEngine(activity: Activity, gameUrl: String) {
    private val engine = LayaEngine(activity, gameUrl)

    init {
        _ins = this
    }

    fun game_plugin_get_view(): View {
        return engine.view
    }

    companion object {
        private var _ins: GameEngine? = null

        fun instance(): GameEngine {
            return _ins!!
        }
    }
}
