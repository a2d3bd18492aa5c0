package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.pipeline.Pipeline

/**
 * A payload device on a pipeline: what the pipeline receives goes to [onReadData], [writeData]
 * sends on it.
 */
abstract class BasePayload(
    val payloadIndexType: PayloadIndexType,
    private val pipeline: Pipeline,
    val connectId: String
) {
    init {
        pipeline.setReadListener { onReadData(it) }
    }

    fun isConnected(): Boolean = pipeline.isConnected()

    fun writeData(data: ByteArray) {
        pipeline.writeData(data)
    }

    abstract fun getPayloadType(): PayloadType

    abstract fun onReadData(data: ByteArray)

    open fun release() {
        pipeline.setReadListener(null)
    }
}
