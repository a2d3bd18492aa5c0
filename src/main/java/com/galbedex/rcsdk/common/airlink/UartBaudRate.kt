/*
 * Named UART rates B9600 through B921600, with UNKNOWN first at ordinal 0.
 */
package com.galbedex.rcsdk.common.airlink

enum class UartBaudRate {
    UNKNOWN,
    B9600,
    B57600,
    B115200,
    B921600
}
