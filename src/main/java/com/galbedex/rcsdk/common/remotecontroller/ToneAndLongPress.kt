/*
 * Pairs a key tone volume code with the long-press flag.
 */
package com.galbedex.rcsdk.common.remotecontroller

data class ToneAndLongPress(val tone: ToneVolume, val longPress: Boolean)
