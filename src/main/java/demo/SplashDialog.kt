package demo

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import com.callevik.doudizhu.R

/**
 * Full-screen splash over the activity: plays the splash video, then calls the complete callback
 * once (also when the video cannot play), and shows loading tips and percent until dismissed.
 */
class SplashDialog(context: Context) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    private val root: View
    private val video: VideoView
    private val tips: TextView
    private val percent: TextView
    private var onVideoComplete: (() -> Unit)? = null
    private var videoEnded = false
    private var tipList = arrayOf<String>()
    private var tipIndex = 0
    private val nextTip = object : Runnable {
        override fun run() {
            if (tipList.isEmpty()) return
            tips.text = tipList[tipIndex++ % tipList.size]
            tips.postDelayed(this, TIP_MILLIS)
        }
    }

    init {
        setContentView(R.layout.splash_dialog)
        setCancelable(false)
        root = findViewById<View>(R.id.splash_root)!!
        video = findViewById<VideoView>(R.id.splash_video)!!
        tips = findViewById<TextView>(R.id.splash_tips)!!
        percent = findViewById<TextView>(R.id.splash_percent)!!
        video.setOnCompletionListener { endVideo() }
        video.setOnErrorListener { _, _, _ -> endVideo(); true }
    }

    fun showSplash() {
        show()
    }

    fun setOnVideoComplete(callback: () -> Unit) {
        onVideoComplete = callback
    }

    fun playVideo() {
        video.setVideoURI(Uri.parse("android.resource://${context.packageName}/${R.raw.splash}"))
        video.start()
    }

    fun pauseVideo() {
        if (isShowing && !videoEnded) video.pause()
    }

    fun resumeVideo() {
        if (isShowing && !videoEnded) video.start()
    }

    fun dismissSplash() {
        video.stopPlayback()
        tips.removeCallbacks(nextTip)
        dismiss()
    }

    fun setFontColor(color: Int) {
        tips.setTextColor(color)
        percent.setTextColor(color)
    }

    fun setTips(list: Array<String>) {
        tips.removeCallbacks(nextTip)
        tipList = list
        tipIndex = 0
        nextTip.run()
    }

    fun setBackgroundColor(color: Int) {
        root.setBackgroundColor(color)
    }

    fun setPercent(value: Int) {
        percent.text = "$value%"
    }

    fun showTextInfo(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        tips.visibility = visibility
        percent.visibility = visibility
    }

    private fun endVideo() {
        if (videoEnded) return
        videoEnded = true
        onVideoComplete?.invoke()
    }

    companion object {
        private const val TIP_MILLIS = 3000L
    }
}
