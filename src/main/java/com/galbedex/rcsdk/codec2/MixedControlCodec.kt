/*
 * Reads and writes two flags, ch1/ch2 mixed control and ch3 no-return-center, in frames led by
 * ConnectionDefaults.magicBytesA with command byte 0xC8 and length 2. getRequest uses the same
 * command byte but fixed payload bytes in place of the flags.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.remotecontroller.MixedControlAndNoReturnCenter

internal class MixedControlCodec : MessageCodec<MixedControlAndNoReturnCenter> {

    override fun decode(bytes: ByteArray): MixedControlAndNoReturnCenter {
        val res = ByteArray(2)
        // The two flag bytes sit right after the command and length bytes. A shorter input makes
        // System.arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(bytes, ConnectionDefaults.magicBytesA.size + 2, res, 0, 2)
        // Only a byte equal to 1 counts as true, so any other value, such as 2, reads as false.
        return MixedControlAndNoReturnCenter(res[0].toInt() == 1, res[1].toInt() == 1)
    }

    override fun encode(value: MixedControlAndNoReturnCenter?): ByteArray {
        if (value == null) {
            return ByteArray(0)
        }
        // The frame holds the magic bytes, command, length, two flag bytes and the checksum.
        val bytes = ByteArray(ConnectionDefaults.magicBytesA.size + 5)
        System.arraycopy(ConnectionDefaults.magicBytesA, 0, bytes, 0, ConnectionDefaults.magicBytesA.size)

        var p = ConnectionDefaults.magicBytesA.size
        bytes[p++] = 0xC8.toByte()
        bytes[p++] = 0x02
        bytes[p++] = if (value.ch1ch2MixedControl) 1 else 0
        bytes[p++] = if (value.ch3NoReturnCenter) 1 else 0
        bytes[p++] = CodecUtils.computeXorChecksum(bytes)

        return bytes
    }

    override fun getRequest(): ByteArray {
        val data = ByteArray(ConnectionDefaults.magicBytesA.size + 5)
        System.arraycopy(ConnectionDefaults.magicBytesA, 0, data, 0, ConnectionDefaults.magicBytesA.size)

        var p = ConnectionDefaults.magicBytesA.size
        data[p++] = 0xC8.toByte()
        data[p++] = 0x02
        data[p++] = 0x52
        data[p++] = 0x01
        data[p++] = CodecUtils.computeXorChecksum(data)
        return data
    }
}
