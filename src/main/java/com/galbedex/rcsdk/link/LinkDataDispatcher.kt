/*
 * Sends each received packet to every registered device and key listener whose callback declares
 * that link type, passing the full payload and its length.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.SDKManagerCallBack
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.link2.LinkType

abstract class LinkDataDispatcher : CallbackHolder {
    override var callback: SDKManagerCallBack? = null

    fun dispatch(linkType: LinkType, data: ByteArray) {
        // When there are no devices, only key listeners get the data; a callback that lists the
        // same type twice gets the packet twice.
        val devices = SdkState.flattenDevices()
        if (devices != null) {
            for (d in devices) {
                val ca = d.linkCallback
                for (lt in ca.linkTypes) {
                    if (lt == linkType) {
                        ca.onReceive(lt, data, data.size)
                    }
                }
            }
        }
        for (d in SdkState.getKeyListeners()) {
            val ca = d.keyCallValue
            for (lt in ca.linkTypes) {
                if (lt == linkType) {
                    ca.onReceive(lt, data, data.size)
                }
            }
        }
    }

}
