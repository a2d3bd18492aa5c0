/*
 * Reads a three-digit integer from a binary frame that follows the ConnectionDefaults.magicBytesA
 * prefix. getRequest builds the matching query frame, and encode produces nothing.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.codec.MessageCodec

/**
 * Int编码/解码器
 */
class IntValueCodec : MessageCodec<Int> {

    override fun decode(bytes: ByteArray): Int {
        // 前缀之后的帧头
        val head = ConnectionDefaults.magicBytesA.size + 1
        val length = bytes[head].toInt()
        // A frame shorter than head + length + 1 returns 0. Otherwise the three bytes after the
        // length are read as ASCII digits, so '0','4','2' give 42, and non-digit bytes make toInt
        // throw.
        if (bytes.size < head + length + 1) {
            return 0
        }
        var value: Int
        value = (bytes[head + 1].toChar().toString() + bytes[head + 2].toChar()
            .toString() + bytes[head + 3].toChar()
        ).toInt()
        return value
    }

    override fun encode(value: Int?): ByteArray {
        return byteArrayOf()
    }

    override fun getRequest(): ByteArray {
        val command = ByteArray(ConnectionDefaults.magicBytesA.size + 8)
        var currentPosition = 0
        // 复制dev前缀
        System.arraycopy(ConnectionDefaults.magicBytesA, 0, command, currentPosition, ConnectionDefaults.magicBytesA.size)
        currentPosition += ConnectionDefaults.magicBytesA.size

        // 添加帧头
        command[currentPosition++] = 0xB0.toByte() // head

        // 添加类型
        command[currentPosition++] = 2.toByte() // type

        // 添加Cmd
        command[currentPosition++] = 'R'.code.toByte() // cmd

        // 添加数据
        command[currentPosition++] = 1.toByte()

        // 添加校验
        command[currentPosition] = CodecUtils.computeXorChecksum(command)
        return command
    }
}
