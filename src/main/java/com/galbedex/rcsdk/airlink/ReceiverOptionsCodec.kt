/*
 * Encodes and reads the receiver baud rate and output mode as raw binary frames instead of named
 * text commands. Each frame is the magicBytesA header, two fixed bytes, two payload bytes and a
 * trailing checksum byte. decode reads the two payload bytes back from those same positions.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.ReceiverBaudRate
import com.galbedex.rcsdk.common.airlink.ReceiverOptions
import com.galbedex.rcsdk.common.airlink.ReceiverOutMode

class ReceiverOptionsCodec() : MessageCodec<ReceiverOptions> {
    override fun encode(options: ReceiverOptions?): ByteArray {
        // Null yields an empty array instead of a frame.
        if(options == null) return ByteArray(0)
        // Both values are narrowed with toByte, so only their low eight bits reach the frame.
        val baudRate = options.baudRate.value.toByte()
        val mode = options.mode.value.toByte()
        val connectionDefaults = ConnectionDefaults
        val commandByte = ByteArray(5 + connectionDefaults.magicBytesA.size)
        var offset = 0
        System.arraycopy(connectionDefaults.magicBytesA, 0 , commandByte, offset ,connectionDefaults.magicBytesA.size)
        offset += connectionDefaults.magicBytesA.size
        commandByte[offset ++] = 0xa6.toByte()
        commandByte[offset ++] = 0x02.toByte()
        commandByte[offset ++] = baudRate.toByte()
        commandByte[offset ++] = mode.toByte()
        // The checksum is computed over the whole array while its last slot is still zero, then
        // written into that slot.
        commandByte[offset] = CodecUtils.computeXorChecksum(commandByte)
        return commandByte
    }

    override fun getRequest(): ByteArray {
        val connectionDefaults = ConnectionDefaults
        val commandByte = ByteArray(5 + connectionDefaults.magicBytesA.size)
        var offset = 0
        System.arraycopy(connectionDefaults.magicBytesA, 0 , commandByte, offset ,connectionDefaults.magicBytesA.size)
        offset += connectionDefaults.magicBytesA.size
        commandByte[offset ++] = 0xa7.toByte()
        commandByte[offset ++] = 0x02.toByte()
        // The query carries two fixed payload bytes in place of baud rate and mode, which keeps
        // its frame the same length as the one from encode.
        commandByte[offset ++] = 0x52.toByte()
        commandByte[offset ++] = 0x01.toByte()
        commandByte[offset] = CodecUtils.computeXorChecksum(commandByte)
        return commandByte
    }

    override fun decode(bytes: ByteArray): ReceiverOptions {
        val options = ReceiverOptions()
        val result = ByteArray(2)
        // Skipping the header plus two bytes lands on the baud-rate and mode positions. A reply
        // shorter than the header size plus 4 makes arraycopy throw.
        System.arraycopy(bytes, ConnectionDefaults.magicBytesA.size+2, result, 0, 2)
        options.baudRate = ReceiverBaudRate.find(result[0])
        options.mode = ReceiverOutMode.find(result[1])
        return options
    }
}
