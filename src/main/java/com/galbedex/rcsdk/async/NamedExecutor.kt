package com.galbedex.rcsdk.async

import java.util.concurrent.Executors

/** One worker thread named name; tasks run in order. */
class NamedExecutor(name: String) {
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, name).apply { isDaemon = true }
    }

    fun execute(task: Runnable) {
        executor.execute(task)
    }

    fun shutdown() {
        executor.shutdown()
    }
}
