package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.SDKManagerCallBack
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.link2.LinkType

/**
 * A device link as the SDK holds it (SdkState.activeLink): connect/disconnect, the SDK callback it
 * reports to, its device type, and sendData, the one outbound send that every key call uses.
 * Replies come back through LinkDataDispatcher.dispatch.
 */
interface CallbackHolder {
    var callback: SDKManagerCallBack?

    val deviceType: DeviceType

    fun isConnect(): Boolean

    fun connect()

    fun disconnect()

    fun sendData(type: LinkType, data: ByteArray)
}
