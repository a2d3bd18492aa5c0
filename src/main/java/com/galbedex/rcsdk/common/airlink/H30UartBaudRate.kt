package com.galbedex.rcsdk.common.airlink

/**
 * H30 rates of its two UART ports.
 */
class H30UartBaudRate {
    var uart0: H30UartBaudRateValue = H30UartBaudRateValue.B57600
    var uart1: H30UartBaudRateValue = H30UartBaudRateValue.B57600
}
