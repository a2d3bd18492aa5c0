/*
 * Listens on RC2 for JSON signal reports and delivers the signal as decimal text; it delivers "0"
 * once when created and again whenever connect is false.
 */
package com.galbedex.rcsdk.link2

import org.json.JSONObject

@Deprecated("对应的Key已废弃")
internal class Rc2SignalCall() : BaseKeyCall() {

    // 默认先回调一个 0
    init {
        deliver("0".toByteArray())
    }

    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.RC2)

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            val cmdData = JSONObject(receiveData.toString(Charsets.UTF_8))
            // Example: {"connect":"true","rcSignal":-70} delivers "-70".
            val connect = cmdData.getString("connect").toBoolean()
            val rawData = cmdData.getInt("rcSignal")
            if (connect) {
                val byteArray = rawData.toString().toByteArray()
                deliver(byteArray)
                complete()
            } else {
                val byteArray = "0".toByteArray()
                deliver(byteArray)
                complete()
            }
        } catch (e: Exception) {
        }
    }
    /**
     * Sends nothing; this call only listens.
     */
    override fun send(data: ByteArray) {
    }
}
