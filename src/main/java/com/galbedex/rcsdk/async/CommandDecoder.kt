/*
 * Reassembles framed messages from an incoming byte stream on a dedicated thread. feed() appends
 * bytes to a ring buffer under a shared lock and wakes the DecodeThread. That thread drains up to
 * 1024 bytes at a time and runs them through a header/type/length state machine and a payload
 * copier. A frame is the magic header ConnectionDefaults.magicBytesC, a type byte, a one-byte
 * length, the payload and a checksum byte; each frame whose checksum matches is passed whole to
 * callback. start() must precede feed(), and stop() blocks until the thread ends.
 */
package com.galbedex.rcsdk.async

internal class CommandDecoder {
    private val lock = Object()
    var callback: ((ByteArray) -> Unit)? = null
    private var buffer: RingBuffer? = null
    private var decoder: DecodeThread? = null

    fun start() {
        // Calling start twice while running does nothing; a call after stop allocates a fresh 1
        // MiB buffer, so any unread bytes are discarded.
        if (decoder != null) return
        buffer = RingBuffer(1024 * 1024)
        decoder = DecodeThread()
        decoder?.start()
    }

    fun stop() {
        // shutdown() joins through the decoder field, so it must be called before that field is
        // cleared here.
        decoder?.shutdown()
        decoder = null
    }

    fun feed(bytes: ByteArray) {
        synchronized(lock) {
            // Before start, buffer is null and fed bytes are dropped.
            buffer?.write(bytes, bytes.size)
            lock.notify()
        }
    }

    inner class DecodeThread : Thread("RCCmdDecoder") {
        private val readBuffer = ByteArray(1024)
        private val state = FrameBuffer()
        private val maxPayload = 16 * 1024  // 设定最大长度
        private var running = true

        fun shutdown() {
            running = false
            synchronized(lock) {
                lock.notify()
            }
            try {
                decoder?.join()
            } catch (_: Exception) {
            }
        }

        override fun interrupt() {
            running = false
            synchronized(lock) {
                lock.notify()
            }
            try {
                super.interrupt()
            } catch (_: Exception) {
            }
        }

        override fun run() {
            super.run()
            while (running) {
                synchronized(lock) {
                    // The read and all frame processing, including the callback, run while holding
                    // lock, so feed() blocks until the callback returns.
                    val len = buffer!!.read(readBuffer, readBuffer.size)
                    if (len > 0) {
                        processChunk(readBuffer, len)
                    } else {
                        // wait() releases the lock until feed() or shutdown() notifies; the notify
                        // from shutdown lets the loop see running as false and exit.
                        lock.wait()
                    }
                }
            }
        }

        private fun processChunk(rxData: ByteArray, len: Int) {
            val s = state.state
            var i = 0
            // i indexes rxData, and dest counts the bytes still unread after the current one; the
            // byte just taken sits at i - 1, so dest + 1 bytes are available to copy.
            var dest = len

            while (dest > 0) {
                val currentData = rxData[i++]
                dest--

                if (s.inPayload == 1) {
                    // 长度非法直接重置
                    if (s.payloadLen > maxPayload || s.payloadLen == 0) {
                        s.recvCount = 0
                        s.dataLen = 0
                        s.inPayload = 0
                        continue
                    }

                    val needed = s.payloadLen - s.recvCount
                    // Example: 10 bytes arrive while 4 payload bytes are needed; the current byte
                    // is index 0 and dest is 9, so bytes 0..3 are copied, i becomes 4 and dest 6,
                    // leaving index 4 as the checksum.
                    if (needed > dest + 1) {
                        val copyLen = minOf(dest + 1, needed)
                        System.arraycopy(rxData, i - 1, state.buffer, s.recvCount, copyLen)
                        s.recvCount += copyLen
                        i += copyLen - 1
                        dest = 0
                    } else {
                        val copyLen = needed
                        System.arraycopy(rxData, i - 1, state.buffer, s.recvCount, copyLen)
                        s.recvCount += copyLen
                        i += copyLen - 1
                        dest -= (copyLen - 1)
                    }

                    if (s.recvCount == s.payloadLen) {
                        // The checksum byte is in the next chunk; with recvCount equal to
                        // payloadLen, needed is 0 there, so that chunk's first byte is taken as
                        // checksum.
                        if (dest <= 0) return
                        // The frame is rebuilt as header, type, length, payload and one trailing
                        // slot; the checksum is computed while that slot is still 0, and only then
                        // is the received byte stored there.
                        val message = ByteArray(ConnectionDefaults.magicBytesC.size + 3 + state.state.payloadLen)
                        System.arraycopy(state.state.header, 0, message, 0, ConnectionDefaults.magicBytesC.size)
                        var offset = ConnectionDefaults.magicBytesC.size
                        message[offset++] = state.state.msgType
                        message[offset++] = s.payloadLen.toByte()
                        System.arraycopy(state.buffer, 0, message, offset, s.payloadLen)
                        offset += s.payloadLen
                        s.checksum = CodecUtils.computeXorChecksum(message)

                        val checksum = rxData[i++]
                        dest--
                        if (checksum == s.checksum) {
                            message[offset] = checksum
                            callback?.invoke(message)
                        }

                        s.recvCount = 0
                        s.dataLen = 0
                        s.inPayload = 0
                    }
                    continue
                }
                decodeByte(currentData)
            }
        }

        private fun decodeByte(data: Byte): Int {
            when (state.state.parseState) {
                ConnectionDefaults.headerState -> {
                    // 帧头匹配
                    if (state.state.headerLen >= ConnectionDefaults.magicBytesC.size) {
                        state.state.headerLen = 0
                    }

                    state.state.header[state.state.headerLen++] = data
                    if (!prefixMatches(
                            state.state.header,
                            ConnectionDefaults.magicBytesC,
                            state.state.headerLen
                        )
                    ) {
                        // On a mismatch the oldest byte is shifted out and matching continues with
                        // the rest. Example with a two-byte magic X Y and input X X Y: the second
                        // X makes "XX" fail and shifts the header to "X", and Y then completes
                        // "XY".
                        val length = state.state.headerLen
                        for (i in 1 until length) {
                            state.state.header[i - 1] = state.state.header[i]
                        }
                        state.state.headerLen--
                    } else if (state.state.headerLen == ConnectionDefaults.magicBytesC.size) {
                        state.state.parseState = ConnectionDefaults.typeState
                    }
                }

                ConnectionDefaults.typeState -> {
                    // 读取消息类型
                    state.state.msgType = data
                    state.state.parseState = ConnectionDefaults.lengthState
                }

                ConnectionDefaults.lengthState -> {
                    // 读取数据长度
                    state.state.payloadLen = ByteConverter.byteToInt(data)
                    state.state.parseState = ConnectionDefaults.headerState
                    state.state.inPayload = 1
                }
            }
            return 0
        }

        private fun prefixMatches(array1: ByteArray, array2: ByteArray, length: Int): Boolean {
            var i = 0
            while (i < length && array1[i] == array2[i]) {
                i++
            }
            return i == length
        }
    }
}
