package com.galbedex.rcsdk

import com.galbedex.rcsdk.common.error.SkyException

/**
 * What the SDK tells the app about the link to the remote controller. The active link reports
 * onRcConnected and onRcDisconnect; RCSDKManager reports onRcConnectFail when no link can be made.
 */
interface SDKManagerCallBack {
    fun onRcConnected()
    fun onRcConnectFail(e: SkyException?)
    fun onRcDisconnect()
}
