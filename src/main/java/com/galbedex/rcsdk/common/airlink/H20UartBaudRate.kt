package com.galbedex.rcsdk.common.airlink

/**
 * H20 UART rate; H20UartBaudRateCodec writes the constant's name as the rate field and reads it
 * back with [find].
 */
enum class H20UartBaudRate {
    UNKNOWN,
    B115200;

    companion object {
        @JvmStatic
        fun find(value: String): H20UartBaudRate {
            val name = value.replace("\"", "")
            return entries.firstOrNull { it.name == name } ?: UNKNOWN
        }
    }
}
