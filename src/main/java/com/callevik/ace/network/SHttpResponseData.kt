package com.callevik.ace.network

/**
 * A request's result for the game: result is "success", "fail" or "abort"; method is "get" or "post".
 */
class SHttpResponseData(val id: Int, val result: String, val response: String, val method: String)
