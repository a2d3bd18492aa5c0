/*
 * Turns a duration into the set-bandwidth-duration command; the reply is not parsed and no query
 * is sent.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec

/**
 * 设置带宽的持续时间
 */
class BandwidthDurationCodec : MessageCodec<Long> {

    override fun encode(t: Long?): ByteArray {
        // A null duration falls back to 5000, so encode(null) still emits a full command ending in
        // "5000".
        val duration = t ?: 5000
        return CommandBuilder.encode("CMD_AIRLINK_SET_BANDWIDTH_DURATION", "1", "5", duration.toString())
    }

    override fun decode(bytes: ByteArray): Long {
        return 0
    }

    override fun getRequest(): ByteArray = ByteArray(0)
}
