package com.galbedex.rcsdk.common.airlink

/**
 * Receiver baud-rate code as ReceiverOptionsCodec carries it; the tree names no code, so the code
 * read is kept as is.
 */
data class ReceiverBaudRate(val value: Int) {
    companion object {
        @JvmStatic
        fun find(value: Byte) = ReceiverBaudRate(value.toInt())
    }
}
