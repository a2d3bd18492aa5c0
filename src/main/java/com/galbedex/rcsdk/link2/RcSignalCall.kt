/*
 * Listens on AIRLINK_RC for onControllerSignalChanged commands and delivers the controller signal
 * as text. It delivers "0" once when created. Depending on rawOutput, it either passes the first
 * argument through unchanged or reads it as JSON and turns rcSignal into a 0–100 style number.
 * Other commands are ignored, and parse errors are swallowed without completing or failing.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.util.MathUtils
import org.json.JSONObject
import kotlin.math.abs

@Deprecated("对应的Key已废弃")
internal class RcSignalCall(isOutputRawString: String) : BaseKeyCall() {
    // 为 true 时直接输出原始字符串
    private val rawOutput: Boolean = isOutputRawString.toIntOrNull() == 1

    // 默认先回调一个 0
    init {
        deliver("0".toByteArray())
    }

    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_RC)

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            val command = CommandBuilder.parse(receiveData)
            if (command.cmd() == "onControllerSignalChanged") {
                if (rawOutput) {
                    val data = command.args()[0].toString()
                    val byteArray = data.toByteArray()
                    deliver(byteArray)
                    complete()
                } else {
                    val cmdData = JSONObject(command.args()[0])
                    val connect = cmdData.getString("connect").toBoolean()
                    val rawData = cmdData.getInt("rcSignal")
                    if (connect) {
                        // abs makes -70 and 70 give the same strength.
                        val originStrength = abs(rawData)
                        val scaledStrength = MathUtils.scaledRatio(
                            originStrength,
                            ConnectionDefaults.h16SignalMin,
                            ConnectionDefaults.h16SignalMax,
                            1.0f
                        )
                        // The scaled ratio is inverted and truncated. Example: a ratio of 0.25
                        // gives 100 - 25 = 75, delivered as "75", and a ratio of 0.333 gives 66.7,
                        // truncated to "66".
                        val transformedStrength = 100 - scaledStrength * 100
                        val res = transformedStrength.toInt().toString()
                        val byteArray = res.toByteArray()
                        deliver(byteArray)
                        complete()
                    } else {
                        // A disconnected controller reports "0" whatever rcSignal holds.
                        val byteArray = "0".toByteArray()
                        deliver(byteArray)
                        complete()
                    }
                }
            }
        } catch (error: Exception) {
        }
    }

    /**
     * Sends nothing; this call only listens.
     */
    override fun send(data: ByteArray) {
    }
}
