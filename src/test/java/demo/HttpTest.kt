/*
 * Drives the bridge's get, post and abort calls against a local mock HTTP server and reads their
 * JSON answers. Each test queues the server's response first, then makes the call, then checks
 * both the answer and what the server actually received. Answers are matched to their request
 * through requestID, so one test can make several calls. The server is started when the test
 * object is built and shut down after each test.
 */
package demo

import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The game's HTTP requests (MyJSBridge.get / post / abort) against a server on 127.0.0.1. */
class HttpTest : AppTest() {
    /**
     * Port 0 lets the system pick a free port, and JUnit builds a new test object for every test,
     * so each test gets its own server.
     */
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun stopServer() = server.shutdown()

    /**
     * extra is pasted in before the closing brace as it stands, so it must begin with a comma;
     * request(6, "/") gives the id 6, the server's URL for "/" and a timeout of 5000.
     */
    private fun request(id: Int, path: String, extra: String = "") =
        "{\"id\": $id, \"url\": \"${server.url(path)}\", \"timeout\": 5000$extra}"

    /** Waits for the answer to request id under the callback name. */
    private fun answer(name: String, id: Int): JSONObject =
        await("$name answer for $id") { callbacks(name).map(::JSONObject).firstOrNull { it.getInt("requestID") == id } }

    @Test
    fun getSendsTheHeadersAndAnswersTheBody() {
        server.enqueue(MockResponse().setBody("hello"))
        // Headers go as one flat list of name, value pairs: here X-Token=abc and
        // Accept=text/plain.
        MyJSBridge.get(request(1, "/news", ", \"headers\": [\"X-Token\", \"abc\", \"Accept\", \"text/plain\"]"))
        val answer = answer("get", 1)
        assertEquals("success", answer.getString("result"))
        assertEquals("hello", answer.getString("res"))
        // takeRequest blocks until the server has received a request and returns the oldest one.
        val seen = server.takeRequest()
        assertEquals("GET", seen.method)
        assertEquals("abc", seen.getHeader("X-Token"))
        assertEquals("text/plain", seen.getHeader("Accept"))
    }

    @Test
    fun postSendsTheDataAndBinaryAnswersAreByteArrays() {
        // The byte -1 checks that binary bodies come back as signed Kotlin bytes ("[1,2,-1]") and
        // not as 255.
        server.enqueue(MockResponse().setBody(Buffer().write(byteArrayOf(1, 2, -1))))
        MyJSBridge.post(request(2, "/save", ", \"isBinary\": true, \"data\": \"score=10\""))
        assertEquals("[1,2,-1]", answer("post", 2).getString("res"))
        val seen = server.takeRequest()
        assertEquals("POST", seen.method)
        assertEquals("score=10", seen.body.readUtf8())
    }

    @Test
    fun failuresAnswerFailWithTheCode() {
        server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
        MyJSBridge.get(request(3, "/gone"))
        assertEquals("fail", answer("get", 3).getString("result"))
        // A failed answer joins the body and the status with "|": "missing" and 404 give
        // "missing|404".
        assertEquals("missing|404", answer("get", 3).getString("res"))

        // A second server that is started and then shut down leaves a URL with nothing listening,
        // so the request cannot connect and has no HTTP status.
        val closed = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }
        val url = closed.url("/")
        closed.shutdown()
        // This request has no timeout key, so the bridge has to accept a request without one.
        MyJSBridge.get("{\"id\": 4, \"url\": \"$url\"}")
        assertEquals("fail", answer("get", 4).getString("result"))
        assertTrue(answer("get", 4).getString("res").endsWith("|444"))
    }

    @Test
    fun abortAnswersAbortAndNothingElse() {
        // NO_RESPONSE keeps the connection open and never answers, so the request stays pending
        // until it is aborted.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        MyJSBridge.get(request(5, "/slow"))
        // Waits until the request has reached the server, so the abort hits a request that is in
        // flight and not one still unsent.
        server.takeRequest(5, TimeUnit.SECONDS)
        MyJSBridge.abort(5.0)
        assertEquals("abort", answer("get", 5).getString("result"))
        // The pause gives a late success or fail answer time to show up; exactly one get answer
        // must remain.
        Thread.sleep(200)
        assertEquals(1, callbacks("get").size)
    }

    @Test
    fun anOddHeaderListSendsNothing() {
        // A header list of odd length (a name with no value) must keep the request from being
        // sent, and it gets no answer either.
        MyJSBridge.get(request(6, "/", ", \"headers\": [\"X-Token\"]"))
        // With a timeout, takeRequest gives null when no request arrives within 300 ms.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
        assertTrue(callbacks("get").isEmpty())
    }
}
