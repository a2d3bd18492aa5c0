/*
 * Pulls one "AT+"…'\r' frame at a time out of incoming bytes. The state and a 200-byte buffer
 * persist between calls, so a frame split across chunks is joined. decode returns the whole frame,
 * prefix and '\r' included, as soon as its '\r' arrives, and returns null if the chunk ends first.
 * Bytes after that '\r' in the same chunk are not examined.
 */
package com.galbedex.rcsdk.aicamera

internal class FrameDecoder {

    private var state: FrameState = FrameState.A
    private var buffer: ByteArray = ByteArray(FRAME_BUFFER_SIZE)
    private var position = 0

    fun decode(datas: ByteArray): ByteArray? {
        for (i in datas.indices) {
            val data = datas[i]
            when (state) {
                // Bytes before an 'A' are skipped.
                FrameState.A -> {
                    if (FrameState.A.code == data) {
                        position = 0
                        buffer[position] = data
                        state = FrameState.T
                    }
                }

                FrameState.T -> {
                    if (FrameState.T.code == data) {
                        position = 1
                        buffer[position] = data
                        state = FrameState.ADD
                    } else {
                        // A mismatch restarts the search; this byte is rechecked as 'A'.
                        state = if (FrameState.A.code == data) FrameState.T else FrameState.A
                    }
                }

                FrameState.ADD -> {
                    if (FrameState.ADD.code == data) {
                        position = 2
                        buffer[position] = data
                        state = FrameState.R
                    } else {
                        state = if (FrameState.A.code == data) FrameState.T else FrameState.A
                    }
                }

                FrameState.R -> {
                    position++
                    if (position > FRAME_BUFFER_SIZE - 20) {
                        state = FrameState.A
                        position = 0
                        continue
                    }
                    buffer[position] = data
                    if (FrameState.R.code == data) {
                        state = FrameState.A
                        // Example: "AT+OK\r" ends at position 5, giving a 6-byte copy.
                        val data = ByteArray(position + 1)
                        System.arraycopy(buffer, 0, data, 0, position + 1)
                        return data
                    }
                }
            }
        }
        return null
    }

    companion object {
        private const val FRAME_BUFFER_SIZE = 200
    }
}
