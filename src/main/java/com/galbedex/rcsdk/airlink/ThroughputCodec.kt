/*
 * Queries link throughput with a fixed GET command and decodes the reply, whose second argument is
 * a JSON object, into a GLinkThroughput.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.GLinkThroughput
import org.json.JSONObject

/**
 * 获取链路吞吐量
 */
class ThroughputCodec : MessageCodec<GLinkThroughput> {

    override fun encode(t: GLinkThroughput?): ByteArray {
        return ByteArray(0)
    }

    override fun decode(bytes: ByteArray): GLinkThroughput {
        val command = CommandBuilder.parse(bytes)
        // tx_phy, tx_real, rx_phy and rx_real must all be present and numeric; getLong throws
        // JSONException otherwise, as does invalid JSON, and nothing here catches it.
        val json = JSONObject(command.args()[1])
        return GLinkThroughput(json.getLong("tx_phy"), json.getLong("tx_real"), json.getLong("rx_phy"), json.getLong("rx_real"))
    }

    override fun getRequest(): ByteArray {
        return CommandBuilder.encode("CMD_AIRLINK_GET_THROUGHPUT")
    }
}
