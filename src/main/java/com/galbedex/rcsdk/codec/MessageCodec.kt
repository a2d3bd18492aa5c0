/*
 * Contract for turning one message type into device request and set bytes and for decoding reply
 * bytes back into it.
 */
package com.galbedex.rcsdk.codec

interface MessageCodec<T> {
    fun decode(bytes: ByteArray): T?
    fun getRequest():ByteArray
    fun encode(t: T?):ByteArray?
}
