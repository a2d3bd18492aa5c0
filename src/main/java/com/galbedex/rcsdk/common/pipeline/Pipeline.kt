package com.galbedex.rcsdk.common.pipeline

/**
 * Byte channel to one payload device.
 */
interface Pipeline {
    fun isConnected(): Boolean

    fun writeData(data: ByteArray)

    /** Receives each chunk read from the device; null stops delivery. */
    fun setReadListener(listener: ((ByteArray) -> Unit)?)
}
