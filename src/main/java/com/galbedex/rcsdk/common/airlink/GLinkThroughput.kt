/*
 * Link throughput as four Long counters: transmit and receive, physical and real.
 */
package com.galbedex.rcsdk.common.airlink

data class GLinkThroughput(val txPhy: Long, val txReal: Long, val rxPhy: Long, val rxReal: Long)
