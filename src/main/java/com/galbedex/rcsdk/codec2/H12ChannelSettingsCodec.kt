/*
 * Converts a 12-channel H12 settings record to and from frames that begin with
 * ConnectionDefaults.magicBytesA, then a command byte, a length byte, six bytes per channel and an
 * XOR checksum. decode fills a new H12ChannelSettings, encode writes the same six-byte layout and
 * logs every channel, and getRequest builds a fixed query frame.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.remotecontroller.H12ChannelSettings
import com.galbedex.rcsdk.util.Logger

internal class H12ChannelSettingsCodec : MessageCodec<H12ChannelSettings> {

    override fun decode(bytes: ByteArray): H12ChannelSettings {
        val h12ChannelSettings = H12ChannelSettings()

        var offset = ConnectionDefaults.magicBytesA.size + 1
        val len = bytes[offset]

        // The count is bounded by the length byte divided by 6, the bytes left after the length
        // byte divided by 6, and the record's slots. A length byte of 72 gives 12.
        val count = minOf(len / 6, (bytes.size - offset - 1) / 6, h12ChannelSettings.channels.size).coerceAtLeast(0)
        val channels = (0 until count).map {
            // Six bytes per channel, in the order mapping, min, middle, max, reverse flag, ooc.
            bytes.slice(offset + it * 6 + 1..offset + it * 6 + 6)
        }

        channels.forEachIndexed { index, it ->
            h12ChannelSettings.channels[index].apply {
                this.index = index + 1
                mapping = ByteConverter.byteToInt(it[0])
                min = ByteConverter.byteToInt(it[1]) * 10
                middle = ByteConverter.byteToInt(it[2]) * 10
                max = ByteConverter.byteToInt(it[3]) * 10
                // A stored 0 means reversed, the same as encode, which writes 0 for true.
                reverse = ByteConverter.byteToInt(it[4]) == 0
                // ooc uses the same scale of ten as min, middle and max.
                ooc = ByteConverter.byteToInt(it[5]) * 10
            }
        }

        return h12ChannelSettings
    }

    override fun encode(value: H12ChannelSettings?): ByteArray {
        if (value == null) {
            return ByteArray(0)
        }
        if (value.channels.size != 12) {
            return ByteArray(0)
        }
        // The size is the magic bytes plus the command, length and checksum bytes plus 72 payload
        // bytes for the 12 required channels.
        val bytes = ByteArray(ConnectionDefaults.magicBytesA.size + 3 + 6 * value.channels.size)
        System.arraycopy(ConnectionDefaults.magicBytesA, 0, bytes, 0, ConnectionDefaults.magicBytesA.size)

        var p = ConnectionDefaults.magicBytesA.size
        bytes[p++] = 0xA3.toByte()
        bytes[p++] = (6 * value.channels.size).toByte()

        for (channelSetting in value.channels) {
            bytes[p++] = channelSetting.mapping.toByte()
            // Integer division drops the last digit, so 1505 is sent as 150 and decodes as 1500.
            bytes[p++] = (channelSetting.min / 10).toByte()
            bytes[p++] = (channelSetting.middle / 10).toByte()
            bytes[p++] = (channelSetting.max / 10).toByte()
            bytes[p++] = if (channelSetting.reverse) 0 else 1
            bytes[p++] = (channelSetting.ooc / 10).toByte()
        }

        bytes[p++] = CodecUtils.computeXorChecksum(bytes)
        // Each channel is written to the default logger at error level only after the checksum
        // byte has been set.
        for (channelSetting in value.channels) {
            Logger.getDefault().error(channelSetting)
        }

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
