/*
 * Maps the RC's IP, gateway and mask to and from a NetworkConfig through CommandBuilder get and
 * set commands. decode reads arguments 1 to 3 in that order.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.NetworkConfig

class NetworkConfigCodec : MessageCodec<NetworkConfig> {

    override fun decode(bytes: ByteArray): NetworkConfig {
        val result=bytes
        val args = CommandBuilder.parse(result).args()
        val config=NetworkConfig()
        config.setIp(args[1])
        config.setGateway(args[2])
        config.setMask(args[3])
        return config
    }

    override fun getRequest(): ByteArray {
        return CommandBuilder.encode(
            "CMD_AIRLINK_RC_GET_IP",
        )
    }

    override fun encode(t: NetworkConfig?): ByteArray {
        // With a null config, each argument becomes the text "null", because toString on a null
        // String? gives "null".
        return CommandBuilder.encode(
            "CMD_AIRLINK_RC_SET_IP", t?.getIp().toString(), t?.getGateway().toString(), t?.getMask().toString()
        )
    }
}
