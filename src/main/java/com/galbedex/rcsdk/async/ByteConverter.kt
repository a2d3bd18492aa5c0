/*
 * Converts between byte arrays, hex text, big-endian integers and UTF-8 strings. Every method is
 * stateless and independent of the others. All hex output uses the uppercase HEX_DIGITS table,
 * except toHex4, which formats in lowercase. The parsers handle bad input in different ways:
 * hexToBytes turns unknown digits into zero nibbles, hexToString and hexToInt print the stack
 * trace and carry on, and parseHexBytes lets toInt throw.
 */
package com.galbedex.rcsdk.async

object ByteConverter {
    private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()

    fun toHex(bytes: ByteArray?): String? {
        if (bytes == null || bytes.isEmpty()) return null

        return buildString {
            for (b in bytes) {
                // Masking with 0xFF turns a negative byte into 0..255, so -1 becomes 255 and emits
                // "FF".
                val v = b.toInt() and 0xFF
                append(HEX_DIGITS[v shr 4])
                append(HEX_DIGITS[v and 0x0F])
            }
        }
    }

    /**
     * Reads only the first four bytes as a big-endian value, e.g. [0x00, 0x00, 0x01, 0x02] gives
     * 258; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    fun bytesToInt(bytes: ByteArray): Int {
        var value = 0
        for (i in 0 until 4) {
            value += (bytes[i].toInt() and 0xFF) shl (8 * (3 - i))
        }
        return value
    }

    /**
     * Spaces are stripped first, then each pair of hex digits becomes one byte; an empty or
     * all-space string gives an empty array.
     */
    fun hexToBytes(hex: String): ByteArray {
        if (hex.isNotEmpty()) {
            val compact = CharArray(2048)
            val hexCharArray = hex.toCharArray()
            var index = 0
            var ix = 0
            while (ix < hexCharArray.size) {
                val i = ix++
                if (hexCharArray[i] != ' ') {
                    compact[index] = hexCharArray[i]
                    ++index
                }
            }
            // An odd digit count is padded with a trailing zero nibble, so "ABC" becomes [0xAB,
            // 0xC0].
            val length = if (index % 2 == 0) index else index + 1
            if (length != 0) {
                val nibbles = IntArray(length)
                nibbles[length - 1] = 0
                var j = 0
                while (j < index) {
                    val num = j++
                    if (compact[num] >= '0' && compact[num] < ':') {
                        nibbles[num] = compact[num].code - 48
                    } else if (compact[num] >= 'a' && compact[num] < 'g') {
                        nibbles[num] = compact[num].code - 97 + 10
                    } else if (compact[num] >= 'A' && compact[num] < 'G') {
                        nibbles[num] = compact[num].code - 65 + 10
                    }
                }
                val bytes = ByteArray(length / 2)
                for (k in 0 until length / 2) {
                    bytes[k] = (nibbles[k * 2] * 16 + nibbles[k * 2 + 1]).toByte()
                }
                return bytes
            }
        }
        return ByteArray(0)
    }

    /**
     * Parses space-separated hex pairs into bytes and decodes them as UTF-8, e.g. "48 69" gives
     * "Hi"; a trailing odd digit is ignored because only length / 2 pairs are read.
     */
    fun hexToString(str: String?): String? {
        if (str != null && "" != str) {
            var hex = str.replace(" ", "")
            val byteArray = ByteArray(hex.length / 2)
            var k = 0
            for (i in 0 until byteArray.size) {
                try {
                    val subStr = hex.substring(k, k + 2)
                    byteArray[i] = (subStr.toInt(16) and 0xFF).toByte()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                k += 2
            }
            hex = try {
                String(byteArray, Charsets.UTF_8)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                return hex
            }
            return hex
        }
        return null
    }

    fun unsignedByteToHex(b: Int): String {
        // Accepts either a signed byte value or 0..255: -1 maps to 255 and gives "FF".
        val unsigned = if (b < 0) b + 256 else b
        val high = HEX_DIGITS[unsigned / 16]
        val low = HEX_DIGITS[unsigned % 16]
        return "$high$low"
    }

    fun hexToInt(hexStr: String): Int {
        return try {
            hexStr.toInt(16)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    fun decode(bytes: ByteArray): String? = String(bytes, Charsets.UTF_8)

    fun byteToHex(b: Byte): String {
        val i = b.toInt() and 0xFF // 确保无符号
        val high = HEX_DIGITS[i shr 4] // 高4位
        val low = HEX_DIGITS[i and 0x0F] // 低4位
        return "$high$low"
    }

    fun shortToHex(value: Short): String {
        val v = value.toInt() // 转成 Int 方便做位移
        // The arithmetic shift plus the 0xF mask always yields exactly four nibbles, so
        // (-1).toShort() gives "FFFF" and 0x0A1B gives "0A1B".
        val b3 = (v shr 12) and 0xF
        val b2 = (v shr 8) and 0xF
        val b1 = (v shr 4) and 0xF
        val b0 = v and 0xF

        return "${HEX_DIGITS[b3]}${HEX_DIGITS[b2]}${HEX_DIGITS[b1]}${HEX_DIGITS[b0]}"
    }

    /**
     * Unlike hexToBytes, this method adds no zero padding: an odd trailing digit is dropped, and a
     * non-hex pair throws NumberFormatException.
     */
    fun parseHexBytes(hex: String?): ByteArray? {
        if (hex == null || hex.isEmpty()) return null

        val hexStr = hex.replace(" ", "")
        val data = hexStr.toCharArray()
        val bytes = ByteArray(data.size / 2)

        var i = 0
        while (i < bytes.size) {
            bytes[i] = ("" + data[i * 2] + data[i * 2 + 1]).toInt(16).toByte()
            i++
        }
        return bytes
    }

    // 将整数转换为字节数组（大端序）
    fun intToBytes(value: Int): ByteArray {
        // Big-endian, the inverse of bytesToInt: 258 gives [0, 0, 1, 2].
        return byteArrayOf(
            (value shr 24).toByte(),
            (value shr 16).toByte(),
            (value shr 8).toByte(),
            (value and 0xFF).toByte()
        )
    }

    fun toHex4(b: Int): String {
        // Lowercase and at least four digits, e.g. 255 gives "00ff"; larger values keep all their
        // digits.
        return String.format("%04x", b)
    }

    /**
     * Big-endian from the first two bytes, returned as an unsigned Int from 0 to 65535: [0x01,
     * 0x02] gives 258.
     */
    fun bytesToShort(bytes: ByteArray?): Int {
        if (bytes == null) {
            return 0
        }
        var value = 0
        for (i in 0..1) {
            value += (bytes[i].toInt() and 0xFF) shl (8 * (1 - i))
        }
        return value
    }

    fun byteToInt(value: Byte): Int {
        return value.toInt() and 0xFF
    }
}
