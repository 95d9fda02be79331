/*
 * Plain holder of eight nullable strings, each null until a caller sets it, with no checks or
 * defaults.
 */
package com.callevik.sdk

class ShareVO {
    var shareTitle: String? = null;
    var shareText: String? = null;
    var shareScene: String? = null;
    var thumbUrl: String? = null;
    var shareUrl: String? = null;
    var shareSrcType: String? = null;
    var shareQuery: String? = null;
    var extraParam: String? = null;
}
