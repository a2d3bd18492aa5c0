package com.galbedex.rcsdk.async

internal class CommandDecoder {
    private val lock = Object()
    var callback: ((ByteArray) -> Unit)? = null
    private var buffer: RingBuffer? = null
    private var decoder: DecodeThread? = null

    /**
     * Does nothing while a decoder exists, so repeated calls never start a second thread or
     * replace the ring buffer.
     */
    fun start() {
        if (decoder != null) return
        buffer = RingBuffer(1024 * 1024)
        decoder = DecodeThread()
        decoder?.start()
    }

    fun stop() {
        // Must run before decoder is cleared, because shutdown joins the thread through that
        // field.
        decoder?.shutdown()
        decoder = null
    }

    fun feed(bytes: ByteArray) {
        // Holding lock while writing keeps the decode thread from reading half a write, and notify
        // wakes it if it is waiting.
        synchronized(lock) {
            buffer?.write(bytes, bytes.size)
            lock.notify()
        }
    }

    /**
     * Decodes frames of header, type byte, length byte, payload and checksum byte, and passes each
     * whole frame with a matching checksum to callback.
     */
    inner class DecodeThread : Thread("RCCmdDecoder") {
        private val readBuffer = ByteArray(1024)
        private val state = FrameBuffer()
        private val maxPayload = 16 * 1024  // 设定最大长度
        private var running = true

        fun shutdown() {
            // Cleared before the notify so the woken thread sees it and leaves its loop.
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
                // Reading and decoding both happen under lock, so feed blocks while a chunk is
                // decoded and callback runs with lock held.
                synchronized(lock) {
                    val len = buffer!!.read(readBuffer, readBuffer.size)
                    if (len > 0) {
                        processChunk(readBuffer, len)
                    } else {
                        // wait releases lock, letting feed add data and notify.
                        lock.wait()
                    }
                }
            }
        }

        private fun processChunk(rxData: ByteArray, len: Int) {
            // Frame state survives between chunks, so a frame may span several reads.
            val s = state.state
            var i = 0
            var dest = len

            while (dest > 0) {
                val currentData = rxData[i++]
                dest--

                if (s.frameSeq == 1) {
                    // 长度非法直接重置
                    if (s.stage > maxPayload || s.stage == 0) {
                        s.recvCount = 0
                        s.dataLen = 0
                        s.frameSeq = 0
                        continue
                    }

                    val needed = s.stage - s.recvCount
                    // Fewer bytes remain than the payload needs: the current byte and the
                    // remaining dest bytes all go to the payload, and the chunk is done.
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
                        // Moves i just past the payload; when needed is 0, i steps back one so the
                        // byte just read becomes the checksum.
                        i += copyLen - 1
                        dest -= (copyLen - 1)
                    }

                    if (s.recvCount == s.stage) {
                        // The checksum byte is in the next chunk; with recvCount equal to stage,
                        // needed is 0 there, so that chunk's first byte is taken as checksum.
                        if (dest <= 0) return
                        val message = ByteArray(ConnectionDefaults.magicBytesC.size + 3 + state.state.stage)
                        System.arraycopy(state.state.payload, 0, message, 0, ConnectionDefaults.magicBytesC.size)
                        var offset = ConnectionDefaults.magicBytesC.size
                        message[offset++] = state.state.msgType
                        message[offset++] = s.stage.toByte()
                        System.arraycopy(state.buffer, 0, message, offset, s.stage)
                        offset += s.stage
                        // Computed while the last slot is still zero, over header, type, length
                        // and payload.
                        s.ack = CodecUtils.computeXorChecksum(message)

                        val checksum = rxData[i++]
                        dest--
                        if (checksum == s.ack) {
                            // Only a matching frame is delivered, with the checksum as its last
                            // byte.
                            message[offset] = checksum
                            callback?.invoke(message)
                        }

                        s.recvCount = 0
                        s.dataLen = 0
                        s.frameSeq = 0
                    }
                    continue
                }
                decodeByte(currentData)
            }
        }

        private fun decodeByte(data: Byte): Int {
            when (state.state.srcId) {
                ConnectionDefaults.zeroValue -> {
                    // 帧头匹配
                    if (state.state.msgLen >= ConnectionDefaults.magicBytesC.size) {
                        state.state.msgLen = 0
                    }

                    state.state.payload[state.state.msgLen++] = data
                    if (!prefixMatches(
                            state.state.payload,
                            ConnectionDefaults.magicBytesC,
                            state.state.msgLen
                        )
                    ) {
                        // On a mismatch the oldest byte is dropped and the rest shift left, so a
                        // header starting later in the window is still found.
                        val length = state.state.msgLen
                        for (i in 1 until length) {
                            state.state.payload[i - 1] = state.state.payload[i]
                        }
                        state.state.msgLen--
                    } else if (state.state.msgLen == ConnectionDefaults.magicBytesC.size) {
                        state.state.srcId = ConnectionDefaults.ackCount10
                    }
                }

                ConnectionDefaults.ackCount10 -> {
                    // 读取消息类型
                    state.state.msgType = data
                    state.state.srcId = ConnectionDefaults.ackCount20
                }

                ConnectionDefaults.ackCount20 -> {
                    // 读取数据长度
                    state.state.stage = ByteConverter.byteToInt(data)
                    state.state.srcId = ConnectionDefaults.zeroValue
                    state.state.frameSeq = 1
                }
            }
            return 0
        }

        /**
         * True when the first length bytes of both arrays are equal; both need at least length
         * bytes.
         */
        private fun prefixMatches(array1: ByteArray, array2: ByteArray, length: Int): Boolean {
            var i = 0
            while (i < length && array1[i] == array2[i]) {
                i++
            }
            return i == length
        }
    }
}
