package com.galbedex.rcsdk.async

/** Periodic work of a link, run by ListenerRegistry while registered. */
fun interface RcLink {
    fun tick()
}
