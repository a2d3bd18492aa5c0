package com.galbedex.rcsdk.checksum

object CrcUtils {
    /** CRC-16/CCITT-FALSE (0x1021, start 0xFFFF); the GR03 MCU upgrade sends it high byte first. */
    fun calculate(data: ByteArray): Int {
        var crc = 0xFFFF
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
            crc = crc and 0xFFFF
        }
        return crc
    }
}
