/*
 * The singleton is built on the first getInstance, which starts the ticker; links join and leave
 * through register and unregister while it runs.
 */
package com.galbedex.rcsdk.async

import com.galbedex.rcsdk.util.Logger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Ticks every registered RcLink each TICK_MS on one thread. */
class ListenerRegistry private constructor() {
    /**
     * Copy-on-write, so register or unregister during a tick leaves the loop's snapshot untouched.
     */
    private val links = CopyOnWriteArrayList<RcLink>()
    private val ticker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "RcSdkTick").apply { isDaemon = true }
    }

    init {
        // Fixed delay: each tick starts 100 ms after the previous one ends, so a slow link pushes
        // later ticks back.
        ticker.scheduleWithFixedDelay({
            for (link in links) {
                // A throwing link is logged and skipped, so the other links still tick and the
                // schedule is not cancelled.
                try {
                    link.tick()
                } catch (e: Exception) {
                    Logger.getDefault().error("tick: $e")
                }
            }
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
    }

    fun register(link: RcLink) {
        // Ignores a repeat, so a link is ticked at most once per round.
        links.addIfAbsent(link)
    }

    fun unregister(link: RcLink) {
        links.remove(link)
    }

    companion object {
        const val TICK_MS = 100L
        private val instance = ListenerRegistry()

        @JvmStatic
        fun getInstance() = instance
    }
}
