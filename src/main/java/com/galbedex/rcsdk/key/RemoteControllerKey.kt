package com.galbedex.rcsdk.key

import com.galbedex.rcsdk.codec2.IntArrayCodec
import com.galbedex.rcsdk.key.info.KeyInfo
import com.galbedex.rcsdk.keys.ConfigKeys
import com.galbedex.rcsdk.link2.RcKeyCall

/**
 * Remote controller keys. The channels are read with the 0xB1 request on the RC link; the reply
 * carries one big-endian 16-bit value per channel. On H16 the same frames arrive unasked.
 */
object RemoteControllerKey {
    val keyChannels: KeyInfo<IntArray> = KeyInfo(ConfigKeys.RC_CHANNELS, IntArrayCodec()) { RcKeyCall() }
    val keyH16Channels: KeyInfo<IntArray> = KeyInfo(ConfigKeys.RC_H16_CHANNELS, IntArrayCodec()) { RcKeyCall() }
}
