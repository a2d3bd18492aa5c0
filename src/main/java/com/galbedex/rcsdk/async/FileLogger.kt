/*
 * Process-wide singleton log sink that prefixes each line with the current epoch milliseconds.
 */
package com.galbedex.rcsdk.async

import java.io.File

/** Appends log lines to file while one is set. */
class FileLogger private constructor() {
    @Volatile
    var file: File? = null

    fun isEnabled(): Boolean = file != null

    fun write(message: String) {
        // Reads the file once, so another thread setting it to null mid-call cannot break this
        // write; with no file the message is dropped.
        val f = file ?: return
        // Serializes appends so that lines from different threads do not interleave.
        synchronized(this) {
            f.appendText("${System.currentTimeMillis()} $message\n")
        }
    }

    companion object {
        private val instance = FileLogger()

        @JvmStatic
        fun getInstance() = instance
    }
}
