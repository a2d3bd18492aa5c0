/*
 * Converts a 16-channel settings record to and from frames that begin with
 * ConnectionDefaults.magicBytesA, then a command byte, a length byte, the payload and a checksum
 * from CodecUtils.computeXorChecksum. decode fills a new ChannelSettings from five bytes per
 * channel, encode writes the same five-byte layout, and getRequest builds a fixed query frame with
 * no settings in it.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.remotecontroller.ChannelSettings

internal class ChannelSettingsCodec : MessageCodec<ChannelSettings> {

    override fun decode(bytes: ByteArray): ChannelSettings {
        // Inside decode this local hides the class name, so ChannelSettings.channels below means
        // this instance's channels.
        val ChannelSettings = ChannelSettings()

        var offset = ConnectionDefaults.magicBytesA.size + 1
        val len = bytes[offset]

        // The count is the smallest of three values: the length byte divided by 5, the bytes after
        // the length byte divided by 5, and the record's channel slots. A length byte of 80 with
        // enough data gives 16.
        val count = minOf(len / 5, (bytes.size - offset - 1) / 5, ChannelSettings.channels.size).coerceAtLeast(0)
        val channels = (0 until count).map {
            // Each inclusive slice is five bytes, starting right after the length byte, in the
            // order mapping, min, middle, max, reverse flag.
            bytes.slice(offset + it * 5 + 1..offset + it * 5 + 5)
        }

        channels.forEachIndexed { index, it ->
            ChannelSettings.channels[index].apply {
                this.index = index + 1
                mapping = ByteConverter.byteToInt(it[0])
                min = ByteConverter.byteToInt(it[1]) * 10
                middle = ByteConverter.byteToInt(it[2]) * 10
                max = ByteConverter.byteToInt(it[3]) * 10
                // A stored 0 means reversed, matching encode, which writes 0 for true.
                reverse = ByteConverter.byteToInt(it[4]) == 0
            }
        }

        return ChannelSettings
    }

    override fun encode(value: ChannelSettings?): ByteArray {
        if (value == null) {
            return ByteArray(0)
        }
        if (value.channels.size != 16) {
            return ByteArray(0)
        }
        // The frame is the magic bytes, the command byte, the length byte, 80 payload bytes and a
        // checksum, which gives size + 3 + 5 * 16.
        val bytes = ByteArray(ConnectionDefaults.magicBytesA.size + 3 + 5 * value.channels.size)
        System.arraycopy(ConnectionDefaults.magicBytesA, 0, bytes, 0, ConnectionDefaults.magicBytesA.size)

        var p = ConnectionDefaults.magicBytesA.size
        bytes[p++] = 0xE3.toByte()
        bytes[p++] = (5 * value.channels.size).toByte()

        for (channelSetting in value.channels) {
            bytes[p++] = channelSetting.mapping.toByte()
            // Values are sent divided by 10 with integer division, so a min of 1005 goes out as
            // 100 and decodes back as 1000.
            bytes[p++] = (channelSetting.min / 10).toByte()
            bytes[p++] = (channelSetting.middle / 10).toByte()
            bytes[p++] = (channelSetting.max / 10).toByte()
            bytes[p++] = if (channelSetting.reverse) 0 else 1
        }

        bytes[p++] = CodecUtils.computeXorChecksum(bytes)
        return bytes
    }

    override fun getRequest(): ByteArray {
        val data = ByteArray(ConnectionDefaults.magicBytesA.size + 5)
        System.arraycopy(ConnectionDefaults.magicBytesA, 0, data, 0, ConnectionDefaults.magicBytesA.size)

        var p = ConnectionDefaults.magicBytesA.size
        data[p++] = 0xA2.toByte()
        data[p++] = 0x02
        data[p++] = 0x52
        data[p++] = 0x01
        data[p++] = CodecUtils.computeXorChecksum(data)
        return data
    }
}
