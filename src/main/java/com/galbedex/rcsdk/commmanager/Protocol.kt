package com.galbedex.rcsdk.commmanager

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Frames of CommService's local UDP service: msgid (1 byte), request id (4), key length (2), key,
 * payload length (4), payload; integers little-endian. A missing key or payload is sent empty.
 */
enum class Protocol {
    CODEC;

    fun encode(request: Int, msgid: Int, key: ByteArray?, payload: ByteArray?): ByteArray {
        val k = key ?: ByteArray(0)
        val p = payload ?: ByteArray(0)
        return ByteBuffer.allocate(KEY_OFFSET + k.size + 4 + p.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(msgid.toByte()).putInt(request).putShort(k.size.toShort()).put(k)
            .putInt(p.size).put(p).array()
    }

    fun getMsgId(frame: ByteArray): Int = frame[0].toInt() and 0xFF

    fun getRequestId(frame: ByteArray): Int = le(frame).getInt(1)

    fun getKey(frame: ByteArray): ByteArray =
        frame.copyOfRange(KEY_OFFSET, KEY_OFFSET + keyLength(frame))

    fun getPayload(frame: ByteArray): ByteArray {
        val offset = KEY_OFFSET + keyLength(frame)
        val start = offset + 4
        return frame.copyOfRange(start, start + le(frame).getInt(offset))
    }

    /**
     * Compares dotted versions part by part as numbers (a part that is not a number counts as 0):
     * 1 when a is newer, -1 when older, 0 when equal; "1.10" is newer than "1.9".
     */
    fun compareVersions(a: String, b: String): Int {
        val pa = a.trim().split(".")
        val pb = b.trim().split(".")
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrNull(i)?.toIntOrNull() ?: 0
            val y = pb.getOrNull(i)?.toIntOrNull() ?: 0
            if (x != y) return if (x > y) 1 else -1
        }
        return 0
    }

    private fun keyLength(frame: ByteArray): Int = le(frame).getShort(5).toInt() and 0xFFFF

    private fun le(frame: ByteArray): ByteBuffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)

    private companion object {
        const val KEY_OFFSET = 7
    }
}
