package com.galbedex.rcsdk.internal.product.ar8030

/** Channel plan: auto-selected and working channel, channel count, auto mode, and per channel the frequency (kHz) and power. */
class AR8030ChanInfo(
    val acs_chan: Int,
    val work_chan: Int,
    val chan_num: Int,
    val auto_mode: Int,
    val freq: LongArray,
    val power: IntArray
)
