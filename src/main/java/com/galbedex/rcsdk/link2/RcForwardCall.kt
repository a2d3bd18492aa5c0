/*
 * Delivers each RC2 payload unchanged and then completes. Its send does nothing, and an exception
 * from deliver or complete becomes onError.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.common.error.SkyException

// 将 RC2 链路收到的数据原样回调
class RcForwardCall : BaseKeyCall() {
    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.RC2)

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            deliver(receiveData)
            complete()
        } catch (e: Exception) {
            onError(SkyException(0, e.toString()))
        }

    }

    override fun send(data: ByteArray) {

    }
}
