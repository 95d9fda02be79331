/*
 * Turns OkHttp completion events into the options' onSuccess or onFail callbacks. It calls onDone
 * before the body is read, so the owner drops its pending entry first.
 */
package com.callevik.ace.network

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import java.io.IOException

class SResponseCallBack (
    var opts: SRequestOptions,
    var onDone: (success: Boolean, call: Call) -> Unit
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        response.use {
            // Codes 200 through 310 count as success.
            val isOK = response.code in (200..310)
            onDone(isOK, call)

            val resultValue = if(response.body === null) ""
            else if(opts.isBinary) JSONArray(response.body!!.bytes()).toString()
            else response.body!!.string()

            if(isOK) opts.onSuccess?.let { it(resultValue) }
            else opts.onFail?.let { it(resultValue + "|" + response.code) }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        onDone(false, call)
        // A network error ends with the code 444 after the message.
        opts.onFail?.let { it("${e}|444") }
    }
}
