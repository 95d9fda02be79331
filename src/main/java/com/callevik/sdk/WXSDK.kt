/*
 * Bridges JSON requests from the host code to the WeChat OpenSDK. It covers app registration,
 * login, payment, launching a mini program and sharing text, images, web pages, videos and
 * mini-program cards. The constructor hands the activity and share icon to WXSDK_ResourceManager.
 * registerWX must then run before any other public method, because they all dereference _wxAPI
 * with !!. share parses its JSON with fastjson into ShareVO, checks the fields each type needs,
 * and dispatches to a private share method that builds a WXMediaMessage, attaches a thumbnail and
 * ends in sendShareMessageToWX. The callbacks are only ever called with false; the success paths
 * hand the request to WeChat without calling them.
 */
package com.callevik.sdk

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.alibaba.fastjson.JSON
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor only stores the share icon and activity in WXSDK_ResourceManager; no WeChat API
 * exists until registerWX runs.
 */
class WXSDK constructor(context: Activity, shareIcon: Int, WX_APP_ID: String) {
    /**
     * registerWX reads this field on every call, so a new value affects only later registrations.
     */
    var WX_APP_ID: String = WX_APP_ID
    /**
     * Null until registerWX succeeds; a public method called earlier throws NullPointerException
     * at its !! dereference.
     */
    protected var _wxAPI: IWXAPI? = null
    /**
     * Holds the latest refresh receiver, so the next registerWX can unregister it and the destroy
     * observer can compare it by identity.
     */
    private var _wxReceiver: BroadcastReceiver? = null

    init {
        WXSDK_ResourceManager.setR_share_icon(shareIcon)
        WXSDK_ResourceManager.setMainActivity(context)
    }

    /**
     * Example input {"shareSrcType":"text","shareScene":"WXSceneTimeline","shareText":"hi"} passes
     * both checks and reaches shareText with scene "WXSceneTimeline".
     */
    fun share(sJson: String?, onShare: ((Boolean, String) -> Unit)) {
        if (!_wxAPI!!.isWXAppInstalled) {
            onShare(false, "需要安装微信才能使用该功能喔")
            return
        }
        val shareInfo = JSON.parseObject(sJson, ShareVO::class.java)
        // Code -1 means the type or scene is missing; codes -2 to -7 tell which type's own field
        // check failed.
        if (shareInfo.shareSrcType == null || shareInfo.shareScene == null) {
            onShare(false, "分享的内容缺失，请联系客服(-1)")
            return
        }
        // Only the webView, imgUrl, video and mini branches pass onShare on, so only they can
        // report a failure after this validation.
        when (shareInfo.shareSrcType) {
            "img" -> if (shareInfo.shareUrl == null) {
                onShare(false, "分享的内容缺失，请联系客服(-4)")
                return
            } else {
                // For "img", shareUrl is read as a local file path; "imgUrl" below downloads it
                // over HTTP instead.
                shareImg(shareInfo.shareUrl!!, shareInfo.shareScene.toString())
            }
            "text" -> if (shareInfo.shareText == null) {
                onShare(false, "分享的内容缺失，请联系客服(-2)")
                return
            } else {
                shareText(shareInfo.shareText!!, shareInfo.shareScene.toString())
            }
            "webView" -> if (shareInfo.shareText == null || shareInfo.shareTitle == null || shareInfo.shareUrl == null) {
                onShare(false, "分享的内容缺失，请联系客服(-3)")
                return
            } else {
                shareWeb(shareInfo.shareText!!, shareInfo.shareScene.toString(), shareInfo.shareTitle!!, shareInfo.shareUrl!!, shareInfo.thumbUrl, onShare)
            }
            "imgUrl" -> if (shareInfo.shareUrl == null) {
                onShare(false, "分享的内容缺失，请联系客服(-5)")
                return
            } else {
                shareRemoteImg(shareInfo.shareUrl!!, shareInfo.shareScene.toString(), onShare)
            }
            "video" -> if (shareInfo.shareUrl == null || shareInfo.shareText == null || shareInfo.shareTitle == null) {
                onShare(false, "分享的内容缺失，请联系客服(-6)")
                return
            } else {
                // extraParam becomes the low-bandwidth video URL.
                shareVideo(shareInfo.shareUrl!!, shareInfo.extraParam, shareInfo.shareTitle!!, shareInfo.shareText!!, shareInfo.shareScene, shareInfo.thumbUrl, onShare)
            }

            "mini" -> if (shareInfo.shareQuery == null || shareInfo.shareText == null || shareInfo.shareTitle == null) {
                onShare(false, "分享的内容缺失，请联系客服(-7)")
                return
            } else {
                // shareQuery carries the JSON text from which shareMini reads the mini-program
                // fields.
                shareMini(shareInfo.shareTitle!!, shareInfo.shareText!!, shareInfo.shareScene, shareInfo.thumbUrl, shareInfo.shareQuery!!, onShare)
            }
            else -> onShare(false, "抱歉，暂时不支持这种分享类型哦~")
        }
    }

    /**
     * 向微信注册应用
     */
    fun registerWX(activity: Activity) {
        try {
            val _wxAppId = WX_APP_ID
            // The third argument asks the OpenSDK to check the app signature. Any exception in
            // this block is only printed, which leaves _wxAPI unchanged.
            val api = WXAPIFactory.createWXAPI(activity, _wxAppId, true)
            api.registerApp(_wxAppId)
            _wxAPI = api
            // Registers the app again whenever WeChat broadcasts a refresh. The receiver is bound
            // to this activity's context. It replaces the one of an earlier call, and is
            // unregistered when the activity is destroyed.
            val wxReceiver: BroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    _wxAPI!!.registerApp(_wxAppId)
                }
            }
            _wxReceiver?.let { activity.unregisterReceiver(it) }
            _wxReceiver = wxReceiver
            activity.registerReceiver(wxReceiver, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
            (activity as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY && _wxReceiver === wxReceiver) activity.unregisterReceiver(wxReceiver)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The auth result does not come back through onLogin; onLogin is called only when WeChat is
     * not installed.
     */
    fun login(onLogin: ((Boolean, String) -> Unit)) {
        if (!_wxAPI!!.isWXAppInstalled) {
            onLogin(false, "未安装微信！")
            return
        }
        val req = SendAuth.Req()
        val datas = StringBuilder()
        datas.append("snsapi_message,")
        datas.append("snsapi_userinfo,") //获取用户信息。
        datas.append("snsapi_friend,") //获取好友列表。
        datas.append("snsapi_contact") //获取通讯录。
        // The scope is one comma-separated string:
        // "snsapi_message,snsapi_userinfo,snsapi_friend,snsapi_contact".
        req.scope = datas.toString()
        // WeChat returns state unchanged in its auth response, so a response handler can match it
        // to this request.
        req.state = "CallevikLua"
        _wxAPI!!.sendReq(req)
    }

    /**
     * Expects {"info":{appid,partnerid,prepayid,noncestr,timestamp},"sign":...}, with sign at the
     * top level and the rest inside info.
     */
    fun pay(sJson: String?, onPay: ((Boolean, String) -> Unit)) {
        if (!_wxAPI!!.isWXAppInstalled) {
            onPay(false, "未安装微信！")
            return
        }
        try {
            val json = JSONObject(sJson)
            // Re-parsing toString() accepts info either as a nested object or as a string holding
            // JSON.
            val payInfo = JSONObject(json["info"].toString())
            // Uses non-short-circuit or, so every has() runs; any one missing key still gives the
            // error.
            if (!payInfo.has("appid") or !payInfo.has("partnerid") or !payInfo.has("noncestr") or !json.has("sign") or !payInfo.has("timestamp") or !payInfo.has("prepayid")) {
                onPay(false, "微信支付参数错误!")
                return
            }

            //调起微信支付
            val req = PayReq()
            req.appId = payInfo.getString("appid")
            req.partnerId = payInfo.getString("partnerid")
            req.prepayId = payInfo.getString("prepayid")
            // A fixed package value, as the app-pay request format requires.
            req.packageValue = "Sign=WXPay"
            req.nonceStr = payInfo.getString("noncestr")
            req.timeStamp = payInfo.getString("timestamp")
            req.sign = json.getString("sign")
            // The timestamp is echoed back through extData in the payment response.
            req.extData = payInfo.getString("timestamp") // optional
            _wxAPI!!.sendReq(req)
        } catch (e: Exception) {
            onPay(false, "微信支付参数错误!")
            return
        }
    }

    /**
     * raw:{
    "miniprogramType": 2,
    "originId": "gh_xxxxxxxxxxxx",
    "path": "pages/index/index",
    "userName": "gh_xxxxxxxxxxxx"
    }
     */
    fun launchMiniProgram(sJson: String?, onLaunchMiniProgram: ((Boolean, String) -> Unit)) {
        if (!_wxAPI!!.isWXAppInstalled) {
            onLaunchMiniProgram(false, "未安装微信！")
            return
        }
        try {
            val json = JSONObject(sJson)
            // check throws IllegalStateException, whose message tells onLaunchMiniProgram that
            // userName is missing.
            check(!json.isNull("userName")) { "打开小程序参数错误:没有userName" }
            val lanchReq = WXLaunchMiniProgram.Req()
            lanchReq.userName = json.getString("userName")
            if (!json.isNull("path")) {
                lanchReq.path = json.getString("path")
            }
            if (!json.isNull("miniprogramType")) {
                lanchReq.miniprogramType = json.getInt("miniprogramType")
            }
            _wxAPI!!.sendReq(lanchReq)
        } catch (e: JSONException) {
            onLaunchMiniProgram(false, "打开小程序参数错误!")
            return
        } catch (e: IllegalStateException) {
            onLaunchMiniProgram(false, e.message!!)
        }
    }

    /**
     * The empty transaction string is shorter than 2 characters, so sendShareMessageToWX leaves
     * req.transaction unset for text shares.
     */
    private fun shareText(shareText: String, shareScene: String) {
        val textObj = WXTextObject()
        textObj.text = shareText
        val msg = WXMediaMessage()
        msg.mediaObject = textObj
        msg.description = shareText
        sendShareMessageToWX(shareScene, msg, "")
    }

    /**
     * The HTTP request runs synchronously on the calling thread. The message is sent only after a
     * thumbnail exists. A failed download reports through onShare and sends nothing.
     */
    private fun shareWeb(shareSubText: String,
                         shareScene: String,
                         shareTitle: String,
                         shareUrl: String,
                         thumbUrl: String?,
                         onShare: (Boolean, String) -> Unit) {
        //初始化一个WXWebpageObject，填写url
        val webPage = WXWebpageObject()
        webPage.webpageUrl = shareUrl

        //用WXWebpageObject对象初始化一个WXMediaMessage对象
        val msg = WXMediaMessage(webPage)
        msg.title = shareTitle
        msg.description = shareSubText

        if (thumbUrl != null) {
            try {
                val url = URL(thumbUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5 * 1000 //设置超时时间为5s
                conn.requestMethod = "GET"
                // Any status other than 200 counts as a failed download.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    //如果成功，则用传读获取来的图片
                    val bitmap = conn.inputStream.use { BitmapFactory.decodeStream(it) } ?: throw IOException("not an image")
                    msg.thumbData = createThumbData(bitmap)
                    sendShareMessageToWX(shareScene, msg, "webpage")
                } else {
                    conn.disconnect()
                    onShare(false, "分享图片下载失败")
                }
            } catch (e: IOException) {
                onShare(false, "暂时无法分享图片")
                e.printStackTrace()
            }
        } else {
            //获取默认图片
            msg.thumbData = createThumbData(WXSDK_ResourceManager.getShareIcon())
            sendShareMessageToWX(shareScene, msg, "webpage")
        }
    }

    /**
     * WXImageObject is built before createThumbData, which recycles bmp whenever scaling produces
     * a new bitmap.
     */
    private fun shareImg(path: String, scene: String) {
        val bmp = BitmapFactory.decodeFile(path)
        val imgObj = WXImageObject(bmp)
        val msg = WXMediaMessage()
        msg.mediaObject = imgObj
        msg.thumbData = createThumbData(bmp)
        sendShareMessageToWX(scene, msg, "img")
    }

    /**
     * The same downloaded bitmap serves as the full image and as the thumbnail source. The 15 s
     * connect timeout is longer than the 5 s used for thumbnails.
     */
    private fun shareRemoteImg(imgurl: String,
                               scene: String,
                               onShare: (Boolean, String) -> Unit) {
        try {
            val url = URL(imgurl)
            //利用HttpURLConnection对象从网络中获取网页数据
            val conn = url.openConnection() as HttpURLConnection
            //设置超时间为15秒
            conn.connectTimeout = 15 * 1000
            conn.requestMethod = "GET"

            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                //如果成功，则用传读获取来的图片
                val bitmap = conn.inputStream.use { BitmapFactory.decodeStream(it) } ?: throw IOException("not an image")
                val imgObj = WXImageObject(bitmap)
                val msg = WXMediaMessage()
                msg.mediaObject = imgObj
                msg.thumbData = createThumbData(bitmap)
                sendShareMessageToWX(scene, msg, "img")
            } else {
                conn.disconnect()
                onShare(false, "分享图片下载失败")
            }
        } catch (e: IOException) {
            onShare(false, "暂时无法分享图片")
            e.printStackTrace()
        }
    }

    /**
     * scene is passed on as is; null falls back to the chat scene in sendShareMessageToWX. The
     * thumbnail flow matches shareWeb.
     */
    private fun shareVideo(vidioURL: String,
                           lowBandURL: String?,
                           title: String,
                           des: String,
                           scene: String?,
                           thumbURL: String?,
                           onShare: (Boolean, String) -> Unit) {
        //初始化一个WXVideoObject，填写url
        val videoMedia = WXVideoObject()
        videoMedia.videoUrl = vidioURL
        videoMedia.videoLowBandUrl = lowBandURL

        //用WXVideoObject对象初始化一个WXMediaMessage对象
        val msg = WXMediaMessage(videoMedia)
        msg.title = title
        msg.description = des

        if (thumbURL != null) {
            try {
                val url = URL(thumbURL)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5 * 1000 //设置超时时间为5s
                conn.requestMethod = "GET"
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    //如果成功，则用传读获取来的图片
                    val bitmap = conn.inputStream.use { BitmapFactory.decodeStream(it) } ?: throw IOException("not an image")
                    msg.thumbData = createThumbData(bitmap)
                    sendShareMessageToWX(scene, msg, "video")
                } else {
                    conn.disconnect()
                    onShare(false, "分享图片下载失败")
                }
            } catch (e: IOException) {
                onShare(false, "暂时无法分享图片")
                e.printStackTrace()
            }
        } else {
            //获取默认图片
            msg.thumbData = createThumbData(WXSDK_ResourceManager.getShareIcon())
            sendShareMessageToWX(scene, msg, "video")
        }
    }


    /**
     * params must hold webpageUrl, miniprogramType, userName, path and withShareTicket. getString
     * throws JSONException for any missing key, and the outer catch reports it.
     */
    private fun shareMini(title: String,
                          des: String,
                          scene: String?,
                          thumbURL: String?,
                          params: String,
                          onShare: (Boolean, String) -> Unit) {
        try {
            //初始化一个WXMiniProgramObject，填写小程序参数
            var miniProgram = WXMiniProgramObject()
            var json = JSONObject(params)

            miniProgram.webpageUrl = json.getString("webpageUrl")
            // getString turns a JSON number into text, so both 0 and "0" reach Integer.valueOf as
            // "0".
            miniProgram.miniprogramType = Integer.valueOf(json.getString("miniprogramType"))
            miniProgram.userName = json.getString("userName")
            miniProgram.path = json.getString("path")
            // Only the text "true" enables the ticket; a JSON boolean true also reads as "true",
            // and anything else gives false.
            miniProgram.withShareTicket = if (json.getString("withShareTicket") == "true") true else false
            //用WXMiniProgramObject对象初始化一个WXMediaMessage对象
            val msg = WXMediaMessage(miniProgram)
            msg.title = title
            msg.description = des

            if (thumbURL != null) {
                try {
                    val url = URL(thumbURL)
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 5 * 1000 //设置超时时间为5s
                    conn.requestMethod = "GET"
                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        //如果成功，则用传读获取来的图片
                        val bitmap = conn.inputStream.use { BitmapFactory.decodeStream(it) } ?: throw IOException("not an image")
                        // Mini-program cards get a 700x559 JPEG thumbnail at quality 80 rather
                        // than the 90x90 PNG used elsewhere.
                        msg.thumbData = createThumbData(bitmap, 700, 559, 80, Bitmap.CompressFormat.JPEG)
                        sendShareMessageToWX(scene, msg, "miniProgram")
                    } else {
                        conn.disconnect()
                        onShare(false, "分享图片下载失败")
                    }
                } catch (e: IOException) {
                    onShare(false, "暂时无法分享图片")
                    e.printStackTrace()
                }
            } else {
                //获取默认图片
                msg.thumbData = createThumbData(WXSDK_ResourceManager.getShareIcon(), 700, 559, 80, Bitmap.CompressFormat.JPEG)
                sendShareMessageToWX(scene, msg, "miniProgram")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            onShare(false, "小程序分享参数有误")
        }
    }

    /**
     * Unknown or null scene names fall back to the chat scene.
     */
    private fun sendShareMessageToWX(shareScene: String?, sWXMedia: WXMediaMessage, shareTransaction: String) {
        val req = SendMessageToWX.Req()
        req.message = sWXMedia
        when (shareScene) {
            "WXSceneSession" -> req.scene = SendMessageToWX.Req.WXSceneSession //聊天界面
            "WXSceneTimeline" -> req.scene = SendMessageToWX.Req.WXSceneTimeline //朋友圈
            "WXSceneFavorite" -> req.scene = SendMessageToWX.Req.WXSceneFavorite //收藏
            else -> req.scene = SendMessageToWX.Req.WXSceneSession //聊天界面
        }

        // A non-empty tag becomes tag plus current millis, e.g. "img" at 12345 ms gives
        // "img12345".
        if (shareTransaction.length > 1) req.transaction = buildTransaction(shareTransaction)

        _wxAPI!!.sendReq(req)
    }

    /**
     * Scales to exactly width x height without keeping the aspect ratio, so a 1280x720 source
     * becomes 90x90 by default. A 0 in either dimension keeps the original size. PNG ignores
     * quality. source is recycled either way, so callers must not use it afterward.
     */
    private fun createThumbData(source: Bitmap,
                                width: Int = THUMB_SIZE,
                                height: Int = THUMB_SIZE,
                                quality: Int = 100,
                                compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): ByteArray {
        val bitmap = if (width != 0 && height != 0) {
            Bitmap.createScaledBitmap(source, width, height, true)
        } else {
            Bitmap.createBitmap(source)
        }
        // Scaling or copying returns source itself when nothing changes, so source is recycled
        // here only when bitmap is another object; otherwise bitmap.recycle() below frees it.
        if (bitmap !== source) source.recycle()
        val output = ByteArrayOutputStream()
        bitmap.compress(compressFormat, quality, output)
        bitmap.recycle()
        val result = output.toByteArray()
        try {
            // Closing a ByteArrayOutputStream has no effect, so the bytes are already safe in
            // result.
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }


    /**
     * A null type yields the millis alone; sendShareMessageToWX always passes a non-null tag.
     */
    private fun buildTransaction(type: String?): String {
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

    companion object {
        /**
         * Side length in pixels of the default square thumbnail.
         */
        private const val THUMB_SIZE = 90
    }

}
