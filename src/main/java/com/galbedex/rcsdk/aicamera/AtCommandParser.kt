/*
 * Reassembles "AT+" commands from a byte stream that arrives in chunks of any size. A state
 * machine first matches 'A', 'T' and '+', then collects bytes until '\r'. Its state and a 512-byte
 * buffer are kept across calls, so a command split between chunks is joined. At '\r' the collected
 * text is split on "AT+", and each command is passed to the callback with "AT+" in front and one
 * '\r' after. Only parse touches the state and buffer, and it is synchronized on the parser, so
 * the callback also runs while that lock is held.
 */
package com.galbedex.rcsdk.aicamera

internal class AtCommandParser {

    private var state: AtState = AtState.A

    /**
     * Count of bytes held in buffer, which is also the next index to write.
     */
    private var length = 0

    private val buffer = ByteArray(512)

    private fun reset() {
        length = 0
        state = AtState.A
    }

    @Synchronized
    fun parse(datas: ByteArray, callback: (String) -> Unit) {
        for (data in datas) {
            when (state) {
                AtState.A -> {
                    if (AtState.A.code == data) {
                        if (length >= buffer.size) {
                            reset()
                        }
                        buffer[length++] = data
                        state = AtState.T
                    } else {
                        // Any byte that breaks the "AT+" prefix discards what was collected; in T
                        // and ADD an 'A' is rechecked as the start of a new prefix.
                        reset()
                    }
                }

                AtState.T -> {
                    if (AtState.T.code == data) {
                        if (length >= buffer.size) {
                            reset()
                        }
                        buffer[length++] = data
                        state = AtState.ADD
                    } else {
                        reset()
                        if (AtState.A.code == data) {
                            buffer[length++] = data
                            state = AtState.T
                        }
                    }
                }

                AtState.ADD -> {
                    if (AtState.ADD.code == data) {
                        if (length >= buffer.size) {
                            reset()
                        }
                        buffer[length++] = data
                        state = AtState.R
                    } else {
                        reset()
                        if (AtState.A.code == data) {
                            buffer[length++] = data
                            state = AtState.T
                        }
                    }
                }

                AtState.R -> {
                    if (AtState.R.code == data) {
                        state = AtState.A
                        // The '\r' itself is never stored, so these bytes are only the prefix and
                        // the body collected so far.
                        val bytes = ByteArray(length)
                        System.arraycopy(buffer, 0, bytes, 0, length)
                        reset()
                        // Example: collected "AT+A\nAT+B" becomes "AT+AAT+B", which splits into
                        // "", "A" and "B". The callback gets "AT+A\r" and then "AT+B\r", and the
                        // leading empty piece is skipped.
                        String(bytes).replace("\r", "").replace("\n", "").split("AT+").forEach {
                            if (it.isNotEmpty()) {
                                callback.invoke("AT+${it}\r")
                            }
                        }
                    } else {
                        // Once 512 bytes are held, the collected bytes and this byte are
                        // dropped.
                        if (length >= buffer.size) {
                            reset()
                        } else {
                            buffer[length++] = data
                        }
                    }
                }
            }
        }
    }

    /**
     * Each state is named for, and carries, the byte it waits for.
     */
    private enum class AtState(val code: Byte) {
        A('A'.code.toByte()),
        T('T'.code.toByte()),
        ADD('+'.code.toByte()),
        R('\r'.code.toByte()),
    }
}
