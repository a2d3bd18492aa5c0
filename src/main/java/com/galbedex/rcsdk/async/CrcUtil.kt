package com.galbedex.rcsdk.async

object CrcUtil {
    /**
     * CRC-16/MODBUS (reflected 0x8005, start 0xFFFF); the AI camera frames carry it low byte
     * first.
     */
    @JvmStatic
    fun crc16(data: ByteArray): Int {
        var crc = 0xFFFF
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
            }
        }
        return crc
    }
}
