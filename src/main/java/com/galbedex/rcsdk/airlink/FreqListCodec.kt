/*
 * Reads and writes a list of frequencies as Longs through CommandBuilder commands. The remote flag
 * picks the sky or RC command names for both the query and the set command.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec

class FreqListCodec(private val remote:Boolean) : MessageCodec<LongArray> {
    override fun decode(bytes: ByteArray): LongArray {
        val result=bytes
        val temp = CommandBuilder.parse(
            result
        ).args()[1].split(",")
        // Only argument 1 is read. Non-numeric entries are dropped without error, so
        // "5800,,x,5820" decodes to [5800, 5820].
        val v: MutableList<Long> = ArrayList()
        for (i in temp) {
            i.toLongOrNull()?.let { v.add(it) }
        }
        return v.toLongArray()
    }

    override fun getRequest(): ByteArray {
        return if (remote) {
            CommandBuilder.encode(
                "CMD_AIRLINK_SKY_GET_FREQ_LIST"
            )
        } else {
            CommandBuilder.encode(
                "CMD_AIRLINK_RC_GET_FREQ_LIST"
            )
        }
    }

    override fun encode(t: LongArray?): ByteArray {
        val builder = StringBuffer()
        // i only marks the first value so that commas go between values: [5800, 5820] becomes
        // "5800,5820". A null or empty array sends an empty string as the argument.
        var i = 0
        if (t != null) {
            for (freq in t) {
                if (i != 0) {
                    builder.append(",")
                }
                builder.append(freq)
                i++
            }
        }
        return if (remote) {
            CommandBuilder.encode(
                "CMD_AIRLINK_SKY_SET_FREQ_LIST",
                builder.toString()
            )
        } else {
            CommandBuilder.encode(
                "CMD_AIRLINK_RC_SET_FREQ_LIST",
                builder.toString()
            )
        }
    }
}
