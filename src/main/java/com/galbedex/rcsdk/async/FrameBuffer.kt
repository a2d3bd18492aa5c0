/*
 * Holds one FrameState and a 1024-byte array, both replaceable.
 */
package com.galbedex.rcsdk.async

class FrameBuffer {
    var state = FrameState()
    var buffer = ByteArray(1024)
}
