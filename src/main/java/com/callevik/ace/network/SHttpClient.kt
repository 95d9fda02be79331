/*
 * Sends HTTP GET and POST requests asynchronously through a shared OkHttp client. Requests come
 * either from SRequestOptions built in Kotlin or from a JSON string, and results of the JSON path
 * are reported as SHttpResponseData through onResponse. Each request is tracked in pendingCalls by
 * its id from enqueue until SResponseCallBack signals completion, so cancel can find and abort it.
 */
package com.callevik.ace.network

import android.util.Log
import com.alibaba.fastjson.JSON
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object SHttpClient {
    /**
     * Receives every result of requests started from a JSON string; while it is null those results
     * are dropped.
     */
    var onResponse: ((SHttpResponseData) -> Unit)? = null

    private var client : OkHttpClient
    /**
     * Keyed by request id; an entry lives only while its call is in flight or until cancel removes
     * it.
     */
    private var pendingCalls: ConcurrentHashMap<Int, PendingCall> = ConcurrentHashMap()

    init {
        client = OkHttpClient.Builder()
            .addInterceptor(LoggingInterceptor())
            .build()
    }

    var debugMode: Boolean = false

    fun send(opts: SRequestOptions, requestBuild: (builder: Request.Builder) -> Unit)
    {
        // A null url throws here, before headers or body are set.
        val requestBuilder = Request.Builder().url(opts.url!!)
        opts.headers?.let { requestBuilder.headers(it) }
        // Runs after the headers are applied, so the caller can add a body or change headers last.
        requestBuild(requestBuilder)

        val request = requestBuilder.build()

        // The derived client shares the base client's interceptor; only the connect timeout, in
        // milliseconds, differs per request.
        val clientBuilder = client.newBuilder()
        opts.timeout?.let { clientBuilder.connectTimeout(it.toLong(), TimeUnit.MILLISECONDS) }
        val newClient =  clientBuilder.build()
        val call = newClient.newCall(request)

        // A missing id throws before anything is enqueued. Reusing an id replaces the earlier
        // entry, and a call that ends removes only its own entry.
        val pending = PendingCall(call, opts)
        pendingCalls[opts.id!!] = pending
        call.enqueue(SResponseCallBack(opts) { _,_-> pendingCalls.remove(opts.id!!, pending) })
    }

    fun get(opts: SRequestOptions)
    {
        send(opts) {}
    }

    fun get(opts: String)
    {
        sendFromJS(opts, this::get, "get")
    }

    fun post(opts: SRequestOptions)
    {
        // Without data no body is attached, so the request goes out as a GET.
        send(opts) { builder -> opts.data?.let {builder.post(it.toRequestBody())} }
    }

    fun post(opts: String)
    {
        sendFromJS(opts, this::post, "post")
    }

    private fun sendFromJS(opts: String, sendFuc: (SRequestOptions) -> Unit, method:String)
    {
        try {
            val params = JSON.parseObject(opts, SendParamsFromJS::class.java)
            val para = SRequestOptions()

            para.id = params.id
            para.url = params.url
            para.timeout = params.timeout
            para.isBinary = params.isBinary
            if(params.headers !== null) {
                val hBuilder = Headers.Builder()
                val headers = params.headers!!
                // headers come as a flat list: name, value, name, value, ...
                for (idx in 0 until headers.size step 2) {
                    hBuilder.add(headers[idx], headers[idx + 1])
                }
                para.headers = hBuilder.build()
            }
            if(params.data !== null) para.data = params.data

            // Tags each outcome with the request id and method name; for example, a failed post
            // with id 3 yields SHttpResponseData(3, "fail", body|code, "post").
            val callback: (String, String) -> Unit = {
                    typeStr:String, result:String -> onResponse?.let { it(
                SHttpResponseData(para.id!!, typeStr, result, method)
            ) }
            }

            para.onSuccess = {callback("success", it)}
            para.onFail = {callback("fail", it)}
            para.onAbort = {callback("abort", "Request was aborted by user")}

            sendFuc(para)
        }catch (e: Exception){
            Log.e("SHttpClient", e.message ?: "Unknown")
        }
    }

    fun cancel(id: Int){
        pendingCalls[id]?.apply {
            // Clearing onFail first keeps the IOException from the cancelled call from also
            // reporting a fail after the abort.
            opts.onFail = null
            call.cancel()
            opts.onAbort?.let { it() }
        }
        // An unknown id does nothing here.
        pendingCalls.remove(id)
    }
}
