package com.galbedex.rcsdk.async

import java.io.File
import kotlin.random.Random

object CodecUtils {
    /** XOR of every byte; frames leave their checksum slot 0 while it is computed. */
    fun computeXorChecksum(bytes: ByteArray): Byte {
        var x = 0
        for (b in bytes) x = x xor b.toInt()
        return x.toByte()
    }

    fun randomDigits(count: Int): String = buildString { repeat(count) { append(Random.nextInt(10)) } }

    /** Null when there is no path or the file cannot be read. */
    fun readFileBytes(path: String?): ByteArray? = try {
        path?.let { File(it).readBytes() }
    } catch (e: Exception) {
        null
    }
}
