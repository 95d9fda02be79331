package com.callevik.ace.control

/**
 * Base of the market's SDK manager; a market overrides initSDKS to start its SDKs.
 */
open class SDKmanager {
    open fun initSDKS() {
    }
}
