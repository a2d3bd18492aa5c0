package com.galbedex.rcsdk.common.airlink

/**
 * Receiver output-mode code as ReceiverOptionsCodec carries it; the tree names no code, so the code
 * read is kept as is.
 */
data class ReceiverOutMode(val value: Int) {
    companion object {
        @JvmStatic
        fun find(value: Byte) = ReceiverOutMode(value.toInt())
    }
}
