/*
 * Each KeyInfo pairs a ConfigKeys name with a codec for its payload and a factory that makes a
 * fresh link call for each request.
 */
package com.galbedex.rcsdk.key

import com.galbedex.rcsdk.airlink.AutoDurationCodec
import com.galbedex.rcsdk.airlink.AutoMcsCodec
import com.galbedex.rcsdk.airlink.FrameChangeDurationCodec
import com.galbedex.rcsdk.airlink.StringCodec
import com.galbedex.rcsdk.airlink.SysInfoCodec
import com.galbedex.rcsdk.common.airlink.SetAutoAndDuration
import com.galbedex.rcsdk.common.airlink.SetFrameChangeDuration
import com.galbedex.rcsdk.key.info.KeyInfo
import com.galbedex.rcsdk.keys.ConfigKeys
import com.galbedex.rcsdk.link2.DeviceKeyCall
import com.galbedex.rcsdk.link2.SignalQualityReporter

/**
 * Air link keys. The raw signal quality is SignalQualityReporter's percentage output ("0"), as text.
 * The sky keys go to the air module with the sky flag ("1") of DeviceKeyCall.
 */
object AirLinkKey {
    /**
     * The codec is a StringCodec, so the value is passed on as text.
     */
    val keyRawSignalQuality: KeyInfo<String> =
        KeyInfo(ConfigKeys.AIR_LINK_RAW_SIGNAL_QUALITY, StringCodec()) { SignalQualityReporter("0") }
    /**
     * SysInfoCodec is given 1 and the call uses the sky flag.
     */
    val keySkyVersion: KeyInfo<String> =
        KeyInfo(ConfigKeys.AIR_LINK_SKY_VERSION, SysInfoCodec(1)) { DeviceKeyCall("1") }
    /**
     * The only key here whose call uses flag "0" rather than the sky flag "1".
     */
    val keySetAutoMCS: KeyInfo<Boolean> =
        KeyInfo(ConfigKeys.AIR_LINK_SET_AUTO_MCS, AutoMcsCodec()) { DeviceKeyCall("0") }
    /**
     * Its codec is built with true, and the call uses the sky flag.
     */
    val keySetFrameChangeDuration: KeyInfo<SetFrameChangeDuration> =
        KeyInfo(ConfigKeys.AIR_LINK_SET_FRAME_CHANGE_DURATION, FrameChangeDurationCodec(true)) { DeviceKeyCall("1") }
    /**
     * Like the frame-change key: codec built with true, call with the sky flag.
     */
    val keySkySetAutoMCSDuration: KeyInfo<SetAutoAndDuration> =
        KeyInfo(ConfigKeys.AIR_LINK_SET_AUTO_MCS_DURATION, AutoDurationCodec(true)) { DeviceKeyCall("1") }
}
