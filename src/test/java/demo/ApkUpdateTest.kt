package demo

import android.content.Intent
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** APK update (MyJSBridge.downloadApkAndInstall) from a server on 127.0.0.1 that serves byte ranges. */
class ApkUpdateTest : AppTest() {
    private val apk = ByteArray(100_000) { (it % 251).toByte() }
    private val ranges = CopyOnWriteArrayList<String>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path != "/zgxq.apk") return MockResponse().setResponseCode(500)
                if (request.method == "HEAD") return MockResponse().setHeader("Content-Length", apk.size)
                val (from, to) = request.getHeader("Range")!!.removePrefix("bytes=").split("-").map(String::toInt)
                ranges += "$from-$to"
                return MockResponse().setResponseCode(206).setBody(Buffer().write(apk, from, to - from + 1))
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @After
    fun stopServer() = server.shutdown()

    private fun download(path: String, vararg keys: String = arrayOf("url", "title", "des", "website")) {
        val all = mapOf("url" to server.url(path).toString(), "title" to "New version", "des" to "Faster start",
            "website" to "https://h5.game-host.example/download")
        MyJSBridge.downloadApkAndInstall(JSONObject(all.filterKeys { it in keys }).toString())
    }

    /** Lets the download run until the app starts another activity. */
    private fun nextStarted(): Intent = await("a started activity") { idle(); app.nextStartedActivity }

    @Test
    fun theApkArrivesInPartsAndGoesToTheInstaller() {
        val activity = start().get()
        download("/zgxq.apk")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("New version", shadowOf(dialog).title)
        assertEquals("Faster start", shadowOf(dialog).message)

        val install = nextStarted()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.callevik.lwxq.mi.fileprovider/apk/update.apk", install.dataString)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk, File(activity.filesDir, "apk/update.apk").readBytes())
        assertEquals(setOf("0-33332", "33333-66665", "66666-99999"), ranges.toSet())
        val progress = callbacks("downloadApkAndInstall").map(String::toInt)
        assertEquals(listOf(0, 100), listOf(progress.first(), progress.last()))
        assertEquals(progress.sorted(), progress)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aMissingKeyDoesNothing() {
        start()
        download("/zgxq.apk", "url", "title", "website")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun aServerErrorOpensTheWebsite() {
        val activity = start().get()
        download("/gone.apk")
        assertEquals("https://h5.game-host.example/download", nextStarted().dataString)
        assertEquals("https://h5.game-host.example/h5games/zgxq/apk/zgxq_mi.apk", activity.getDownloadURL())
    }
}
