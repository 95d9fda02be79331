package com.callevik.ace.network

import com.alibaba.fastjson.annotation.JSONField

/**
 * The request JSON that the game sends; headers are a flat list: name, value, name, value, ...
 */
class SendParamsFromJS {
    var id: Int? = null
    var url: String? = null
    var timeout: Int? = null
    @set:JSONField(name = "isBinary")
    var isBinary: Boolean = false
    var headers: List<String>? = null
    var data: String? = null
}
