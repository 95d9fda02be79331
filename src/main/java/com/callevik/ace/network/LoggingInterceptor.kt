package com.callevik.ace.network

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request and its answer while SHttpClient.debugMode is on.
 */
class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!SHttpClient.debugMode) return chain.proceed(request)
        Log.d(TAG, "--> ${request.method} ${request.url} ${request.headers}")
        val response = chain.proceed(request)
        Log.d(TAG, "<-- ${response.code} ${response.request.url}")
        return response
    }

    companion object {
        private const val TAG = "SHttpClient"
    }
}
