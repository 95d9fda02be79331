package com.callevik.ace.network

import okhttp3.Call

/**
 * A call in flight and the options it was sent with, so that cancel(id) can find both.
 */
class PendingCall(val call: Call, val opts: SRequestOptions)
