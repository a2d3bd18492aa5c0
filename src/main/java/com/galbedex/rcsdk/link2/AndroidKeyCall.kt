/*
 * Sends a parsed command over the Android link and settles the call when a reply frame carries the
 * same command name and the same second argument. send caches the name and value that onReceive
 * matches on, so every frame is ignored until send has run. The fourth reply argument decides the
 * outcome: "1" completes, anything else reports ErrorException.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.SkyException

class AndroidKeyCall : BaseKeyCall() {
    private var keyName: String? = null
    private var keyValue: String? = null

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        if (keyName == null || keyValue == null) return
        if (linkType != linkTypes[0]) return
        // Each Android frame that passes the guards is stored for getData, even one that belongs
        // to another command.
        deliver(receiveData)
        try {
            val w = CommandBuilder.parse(receiveData)
            if (w.cmd() == keyName && w.args()[1] == keyValue) {
                if (w.args()[3] == "1") {
                    complete()
                } else {
                    onError(ErrorException())
                }
            }
        } catch (ex: Exception) {
            onError(SkyException(0, ex.toString()))
        }
    }

    override val linkTypes
        get() = arrayOf(LinkType.Android)

    /**
     * send 解析并缓存键名/值
     */
    override fun send(data: ByteArray) {
        try {
            keyName = CommandBuilder.parse(data).cmd()
            keyValue = CommandBuilder.parse(data).args()[1]
            SdkState.activeLink?.sendData(linkTypes[0], data)
        } catch (ex: Exception) {
            onError(SkyException(0, ex.toString()))
        }
    }
}
