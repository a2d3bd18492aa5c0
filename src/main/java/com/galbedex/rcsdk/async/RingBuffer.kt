package com.galbedex.rcsdk.async

/** Byte FIFO of a fixed capacity; bytes that do not fit are dropped. Not thread-safe. */
class RingBuffer(capacity: Int) {
    private val buf = ByteArray(capacity)
    private var head = 0
    private var size = 0

    fun write(data: ByteArray, len: Int) {
        val n = minOf(len, buf.size - size)
        for (i in 0 until n) {
            buf[(head + size + i) % buf.size] = data[i]
        }
        size += n
    }

    /** Moves up to len bytes into out and returns how many. */
    fun read(out: ByteArray, len: Int): Int {
        val n = minOf(len, size)
        for (i in 0 until n) {
            out[i] = buf[(head + i) % buf.size]
        }
        head = (head + n) % buf.size
        size -= n
        return n
    }
}
