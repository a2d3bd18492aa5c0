package com.galbedex.rcsdk.async

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap

/** Delayed tasks of the SDK, on one timer thread. */
class TaskScheduler private constructor() {
    private val timer = Timer("RcSdkTimer", true)
    private val posted = ConcurrentHashMap<Runnable, TimerTask>()

    fun schedule(task: TimerTask, delayMs: Long) {
        timer.schedule(task, delayMs)
    }

    fun schedule(block: () -> Unit, delayMs: Long) {
        timer.schedule(object : TimerTask() {
            override fun run() = block()
        }, delayMs)
    }

    /** Runs r after delayMs unless cancel(r) comes first; posting r again replaces the pending run. */
    fun postDelayed(r: Runnable, delayMs: Long) {
        val task = object : TimerTask() {
            override fun run() {
                posted.remove(r, this)
                r.run()
            }
        }
        posted.put(r, task)?.cancel()
        timer.schedule(task, delayMs)
    }

    fun cancel(r: Runnable) {
        posted.remove(r)?.cancel()
    }

    companion object {
        private val instance = TaskScheduler()

        @JvmStatic
        fun getInstance() = instance
    }
}
