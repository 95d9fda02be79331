/*
 * Hosts the game as a single activity: a second instance finishes itself, and a splash video plays
 * and loads the engine when it completes. Launch data from intents is stored as the bridge's
 * launchQuery. Lifecycle callbacks forward the pause, resume, stop and restart states to
 * MyJSBridge and pause or resume the splash video, which lives in a companion field. Battery
 * broadcasts are turned into JSON for a script function. In portrait, the status bar is laid out
 * immersively on create and whenever focus returns.
 */
package demo

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.Color
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.view.ViewCompat
import layaair.game.config.config
import org.json.JSONObject

class MainActivity : com.callevik.ace.control.MainActivity(){
    private var batteryChangeReceiver: BatteryChangeReceiver?= null

    fun getBatteryChangeReceiver(): BatteryChangeReceiver? {
        return batteryChangeReceiver
    }

    fun setBatteryChangeReceiver(batteryChangeReceiver: BatteryChangeReceiver?) {
        this.batteryChangeReceiver = batteryChangeReceiver
    }

    init {
        gameUrl = "https://h5.game-host.example/h5games/zgxq/market_80800/mi/entry.js";
        downloadThreadNum = 3;
    }

    override fun getDownloadURL():String{
        val sh = config.GetInstance();
        // Every GAME and MARKET token in the configured file name is substituted, so a value like
        // GAME_MARKET.apk becomes zgxq_mi.apk.
        var url = sh.getProperty("UpdateAPKFileName");
        url = url.replace("GAME","zgxq");
        url = url.replace("MARKET","mi");
        return url;
    }

    override fun getSdkmanager(): SDKmanager {
        return SDKmanager.instance;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        /**
         * 只允许存在一个MainActivity实例
         */
        if(_ins != null && _ins != this){
            Log.e(ContentValues.TAG, "Finish Second MainActivity Instance!!");
            finish(); //禁止多MainActivity
            // super.onCreate must still run even for the duplicate being finished, since the
            // platform throws if an activity skips it.
            super.onCreate(savedInstanceState);
            return;
        } else {
            _ins = this;
        }

        // splash screen
        mSplashDialog = SplashDialog(this);
        // The splash is created before super.onCreate, and the engine loads only once its video
        // completes.
        mSplashDialog.showSplash();
        mSplashDialog.setOnVideoComplete {
            loadGameEngine()
        }
        super.onCreate(savedInstanceState);

        Log.d(ContentValues.TAG, "MainActivity.onCreate");
        getSdkmanager().setActivity(this);
        // Launch data is read here on first creation and again from onNewIntent.
        this._handleIntentData();

        val isPortrait = resources.configuration.orientation == ORIENTATION_PORTRAIT;
        if(isPortrait) {
            setImmersionModel();
        }
    }

    fun playSplashVideo() {
        mSplashDialog.playVideo();
    }

    override fun onDownloadProgress(progress:Int){
        MyJSBridge.callBackDownloadApk(progress);
    }

    override fun onPause() {
        super.onPause();
        Log.i("MainActivity", "onPause!!");
        MyJSBridge.isWindowPauseOrRestart(false);
        mSplashDialog.pauseVideo();
    }

    override fun onResume(){
        super.onResume();

        Log.i("MainActivity", "onResume!!");
        MyJSBridge.isWindowPauseOrRestart(true);
        mSplashDialog.resumeVideo()
    }

    override fun onStop(){
        Log.i("MainActivity", "onStop!!");
        MyJSBridge.isWindowFocus(false);
        super.onStop();
    }

    override fun onRestart(){
        super.onRestart();
        // Unregistering first keeps restart cycles from leaving more than one receiver registered;
        // the activity registers a receiver only here and through registerBatteryChangeReceiver.
        _unRegisterBatteryChangeReceiver();
        registerBatteryChangeReceiver();
        Log.i("MainActivity", "onRestart!!");
        MyJSBridge.isWindowFocus(true);
    }

    override fun onDestroy(){
        Log.i("MainActivity", "OnDestory!!");
        // Only the current singleton clears _ins and dismisses the shared splash, so a finishing
        // duplicate leaves both intact.
        if (_ins == this) {
            _ins = null;
            mSplashDialog.dismiss();
        }
        _unRegisterBatteryChangeReceiver()
        super.onDestroy();
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean{
        return super.onKeyDown(keyCode, event);
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent for _handleIntentData.
        setIntent(intent);
        this._handleIntentData();
    }

    private fun _handleIntentData() {
        val intent = getIntent();
        val data = intent.getData();
        // A data URI takes precedence over the WXQuery extra. A URI without a query stores an
        // empty launchQuery, and when neither is present launchQuery is left unchanged.
        if(data != null) {
            val scheme = intent.getScheme();
            Log.d(ContentValues.TAG, "Intent scheme:$scheme");
            val path = data.getPath();
            Log.d(ContentValues.TAG, "Intent path: $path");
            val query = data.getQuery();
            val url = data.toString();
            Log.d(ContentValues.TAG, "Intent url:$url");
            MyJSBridge.launchQuery = query ?: "";
            return;
        }

        if(intent.getStringExtra("WXQuery") != null) {
            val query = intent.getStringExtra("WXQuery");
            MyJSBridge.launchQuery = query!!;
            return;
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus);
        val isPortrait = resources.configuration.orientation == ORIENTATION_PORTRAIT;
        // Applied again each time the window regains focus in portrait, not only at creation.
        if (isPortrait && hasFocus) setImmersionModel();
    }

//region 沉浸式
   fun setImmersionModel(){
       // API 30 and up keeps the status bar visible through the insets controller and lets the
       // window draw past its bounds. Older versions lay out full screen behind a transparent
       // status bar.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
           //竖屏
           val controller = ViewCompat.getWindowInsetsController(window.decorView);
           controller?.show(WindowInsets.Type.statusBars());
           window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
       } else {
           //竖屏
           window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
           window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
           window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
           window.statusBarColor = Color.TRANSPARENT
       }
    }
// endregion

    fun canMakePhoneCall():Boolean {
        val intent = Intent()
        intent.data = Uri.parse("tel:1234567")
        intent.action = Intent.ACTION_DIAL
        // Only checks that some activity can handle a dial intent with a tel URI; nothing is
        // dialled.
        return intent.resolveActivity(packageManager) != null
    }

    fun registerBatteryChangeReceiver(){
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        batteryChangeReceiver = BatteryChangeReceiver()
        // Each call creates a new receiver and replaces the stored reference.
        registerReceiver(batteryChangeReceiver, filter)
    }

    private fun _unRegisterBatteryChangeReceiver(){
        if(batteryChangeReceiver != null){
            unregisterReceiver(batteryChangeReceiver);
        }
    }

    // region 电池消息侦听器
    inner class BatteryChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            //电池电量
            val level = (intent.getIntExtra("level", 0))

            //是否在充电
            val status = (intent.getIntExtra("status", -1))
            // A missing status extra defaults to -1 and counts as not charging; level is the raw
            // extra, or 0 when absent.
            val isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING)

            try {
                val jsonObj = JSONObject()
                jsonObj.put("level", level)
                jsonObj.put("isCharging", isCharging)

                // The script receives a JSON string such as {"level":80,"isCharging":true}.
                MyJSBridge.callJSFuc("batteryInfoDidChange", jsonObj.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
// endregion

    companion object{
         lateinit var mSplashDialog: SplashDialog;

         private var _ins: MainActivity? = null;

        fun instance(): MainActivity {
            // Requires a live singleton; _ins is set in onCreate and cleared in onDestroy.
            return _ins!!;
        }
    }
}
