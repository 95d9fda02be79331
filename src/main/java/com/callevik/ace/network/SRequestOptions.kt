package com.callevik.ace.network

import okhttp3.Headers

/**
 * One request for SHttpClient; the callbacks report its result.
 */
class SRequestOptions {
    var id: Int? = null
    var url: String? = null
    var headers: Headers? = null
    /** Connect timeout in milliseconds. */
    var timeout: Int? = null
    /** Whether the answer is reported as a JSON array of its bytes. */
    var isBinary: Boolean = false
    /** The POST body. */
    var data: String? = null
    var onSuccess: ((String) -> Unit)? = null
    var onFail: ((String) -> Unit)? = null
    var onAbort: (() -> Unit)? = null
}
