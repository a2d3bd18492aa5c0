package com.galbedex.rcsdk.common.airlink

/**
 * One H30 UART rate code (0..9, one byte per port). The codec names only B57600; other codes are
 * kept as read and written back unchanged.
 */
data class H30UartBaudRateValue(val value: Int) {
    companion object {
        @JvmField
        val B57600 = H30UartBaudRateValue(6)

        @JvmStatic
        fun find(value: Byte) = H30UartBaudRateValue(value.toInt())
    }
}
