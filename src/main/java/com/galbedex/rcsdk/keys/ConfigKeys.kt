/*
 * Holds string constants that name configuration and status keys, grouped by prefix. InternalKey_
 * marks internal settings, AirLinkKey_ marks the radio link and its per-model variants, and
 * RemoteControllerKey_ marks the remote controller. Each value is a prefix, an underscore, then
 * Key followed by a descriptive name, and the object holds no state or logic. Because these are
 * const val, each value is inlined into calling code at compile time, so changing a value means
 * recompiling every module that uses it.
 */
package com.galbedex.rcsdk.keys

object ConfigKeys {

    /**
     * This has the same KeySerialNumber suffix as RC_SERIAL_NUMBER; only the InternalKey_ prefix
     * keeps the two strings apart.
     */
    const val INTERNAL_SERIAL_NUMBER: String = "InternalKey_KeySerialNumber"
    /**
     * This matches AIR_LINK_REQUEST_PAIRING_AT_SET_MAC except for the prefix, so the two are
     * separate keys.
     */
    const val INTERNAL_REQUEST_PAIRING_AT_SET_MAC: String =
        "InternalKey_KeyRequestPairingAtSetMac"

    const val AIR_LINK_SIGNAL_QUALITY: String = "AirLinkKey_KeySignalQuality"
    const val AIR_LINK_RAW_SIGNAL_QUALITY: String = "AirLinkKey_KeyRawSignalQuality"
    /**
     * The trailing 2 is part of the value, which makes this key distinct from
     * AIR_LINK_RAW_SIGNAL_QUALITY.
     */
    const val AIR_LINK_RAW_SIGNAL_QUALITY2: String = "AirLinkKey_KeyRawSignalQuality2"
    const val AIR_LINK_LOST_SBUS_VALUES: String = "AirLinkKey_KeyLostSBUSValues"
    const val AIR_LINK_SET_AUTO_MCS: String = "AirLinkKey_KeySetAutoMCS"
    const val AIR_LINK_SET_AUTO_MCS_DURATION: String = "AirLinkKey_KeySetAutoMCSDuration"
    const val AIR_LINK_SET_BANDWIDTH_DURATION: String = "AirLinkKey_KeySetBandwidthDuration"
    const val AIR_LINK_RECEIVER_OPTIONS: String = "AirLinkKey_KeyReceiverOptions"
    const val AIR_LINK_GET_RF_ENABLE: String = "AirLinkKey_KeyGetRFEnable"
    const val AIR_LINK_SET_FRAME_CHANGE_DURATION: String =
        "AirLinkKey_KeySetFrameChangeDuration"
    const val AIR_LINK_REQUEST_PAIRING_AT_SET_MAC: String =
        "AirLinkKey_KeyRequestPairingAtSetMac"

    /**
     * Version keys are split between SKY and RC sides, and the SKY side has extra module, module
     * 2, module 3 and MCU entries, each with its own value.
     */
    const val AIR_LINK_SKY_VERSION: String = "AirLinkKey_KeySkyVersion"
    const val AIR_LINK_SKY_MODULE_VERSION: String = "AirLinkKey_KeySkyModuleVersion"
    const val AIR_LINK_SKY_MODULE2_VERSION: String = "AirLinkKey_KeySkyModule2Version"
    const val AIR_LINK_SKY_MODULE3_VERSION: String = "AirLinkKey_KeySkyModule3Version"
    const val AIR_LINK_SKY_MCU_VERSION: String = "AirLinkKey_KeySkyMCUVersion"
    const val AIR_LINK_RC_VERSION: String = "AirLinkKey_KeyRCVersion"
    const val AIR_LINK_RC_MODULE_VERSION: String = "AirLinkKey_KeyRCModuleVersion"
    const val AIR_LINK_SKY_SET_EQUAL_BANDWIDTH_MODE: String =
        "AirLinkKey_KeySkySetEqualBandwidthMode"
    const val AIR_LINK_SKY_SET_BAND_AUTO_MODE: String =
        "AirLinkKey_KeySkySetBandAutoMode"
    const val AIR_LINK_RC_SET_EQUAL_BANDWIDTH_MODE: String =
        "AirLinkKey_KeyRCSetEqualBandwidthMode"
    const val AIR_LINK_RC_SET_BAND_AUTO_MODE: String = "AirLinkKey_KeyRCSetBandAutoMode"
    const val AIR_LINK_SKY_SET_BAND: String = "AirLinkKey_KeySkySetBand"
    const val AIR_LINK_RC_SET_BAND: String = "AirLinkKey_KeyRCSetBand"
    const val AIR_LINK_SKY_SET_BAND_SAVE: String = "AirLinkKey_KeySkySetBandSave"
    const val AIR_LINK_SKY_GET_BAND_INFO: String = "AirLinkKey_KeySkyGetBandInfo"
    const val AIR_LINK_RC_SET_BAND_SAVE: String = "AirLinkKey_KeyRCSetBandSave"
    const val AIR_LINK_RC_GET_BAND_INFO: String = "AirLinkKey_KeyRCGetBandInfo"
    /**
     * The constant name spells RE_TX while the value spells ReTx; lookups go by the value, so it
     * must be copied exactly.
     */
    const val AIR_LINK_SKY_SET_RE_TX_COUNT: String = "AirLinkKey_KeySkySetReTxCount"
    const val AIR_LINK_RC_SET_RE_TX_COUNT: String = "AirLinkKey_KeyRCSetReTxCount"
    const val AIR_LINK_SKY_REBOOT: String = "AirLinkKey_KeySkyReboot"
    const val AIR_LINK_RC_REBOOT: String = "AirLinkKey_KeyRCReboot"
    const val AIR_LINK_SKY_MODULE_REBOOT: String = "AirLinkKey_KeySkyModuleReboot"

    // h16
    const val AIR_LINK_H16_SIGNAL_QUALITY: String = "AirLinkKey_KeyH16SignalQuality"
    const val AIR_LINK_H16_RAW_SIGNAL_QUALITY: String = "AirLinkKey_KeyH16RawSignalQuality"
    /**
     * This sits under the h16 heading, but its value carries no model tag.
     */
    const val AIR_LINK_RC_FREQ_LIST: String = "AirLinkKey_KeyRCFreqList"
    const val AIR_LINK_H16_UART0_BAUD_RATE: String = "AirLinkKey_KeyH16Uart0BaudRate"
    const val AIR_LINK_H16_UART1_BAUD_RATE: String = "AirLinkKey_KeyH16Uart1BaudRate"

    // h12
    const val AIR_LINK_H12_SIGNAL_QUALITY: String = "AirLinkKey_KeyH12SignalQuality"
    /**
     * Like AIR_LINK_RC_FREQ_LIST, this key has no model tag in its value despite its heading.
     */
    const val AIR_LINK_RC_NETWORK_CONFIG: String = "AirLinkKey_KeyRCNetworkConfig"

    // h20
    const val AIR_LINK_H20_UART0_BAUD_RATE: String = "AirLinkKey_KeyH20Uart0BaudRate"
    const val AIR_LINK_H20_UART1_BAUD_RATE: String = "AirLinkKey_KeyH20Uart1BaudRate"
    const val AIR_LINK_H20_BANDWIDTH: String = "AirLinkKey_KeyH20Bandwidth"

    // h30
    const val AIR_LINK_H30_SIGNAL_QUALITY: String = "AirLinkKey_KeyH30SignalQuality"
    const val AIR_LINK_H30_BAND: String = "AirLinkKey_KeyH30Band"
    const val AIR_LINK_H30_UART_BAUD_RATE: String = "AirLinkKey_KeyH30UartBaudRate"
    /**
     * The untagged UART0, UART1 and UART2 baud-rate keys are separate strings from the H16, H20
     * and H30 tagged ones.
     */
    const val AIR_LINK_UART0_BAUD_RATE: String = "AirLinkKey_KeyUart0BaudRate"
    const val AIR_LINK_UART1_BAUD_RATE: String = "AirLinkKey_KeyUart1BaudRate"
    const val AIR_LINK_UART2_BAUD_RATE: String = "AirLinkKey_KeyUart2BaudRate"
    const val AIR_LINK_H30_CFUN: String = "AirLinkKey_KeyH30CFUN"

    // G12
    const val AIR_LINK_G12_SET_RC_CHAN: String = "AirLinkKey_KeyG12SetRCChan"
    const val AIR_LINK_G12_SET_RC_CHAN_MODE: String = "AirLinkKey_KeyG12SetRCChanMode"
    const val AIR_LINK_G12_RC_CONFIG: String = "AirLinkKey_KeyG12RCConfig"
    /**
     * Values mix case, as with KeyG12RCScanChanInfo here, KeyG12SKYScanChanInfo below and
     * KeyG12SkyConfig; string comparison is case-sensitive, so a value typed with different casing
     * is a different key.
     */
    const val AIR_LINK_G12_RC_SCAN_CHAN_INFO: String = "AirLinkKey_KeyG12RCScanChanInfo"
    const val AIR_LINK_G12_GET_CHAN: String = "AirLinkKey_KeyG12GetChan"
    const val AIR_LINK_G12_SET_SKY_CHAN: String = "AirLinkKey_KeyG12SetSKYChan"
    const val AIR_LINK_G12_SET_SKY_CHAN_MODE: String =
        "AirLinkKey_KeyG12SetSKYChanMode"
    const val AIR_LINK_G12_SKY_CONFIG: String = "AirLinkKey_KeyG12SkyConfig"
    const val AIR_LINK_G12_SKY_SCAN_CHAN_INFO: String =
        "AirLinkKey_KeyG12SKYScanChanInfo"

    // G12
    const val AIR_LINK_G12_RC_POWER_AUTO: String = "AirLinkKey_KeyG12RCPowerAuto"
    const val AIR_LINK_G12_SKY_POWER_AUTO: String = "AirLinkKey_KeyG12SKYPowerAuto"
    const val AIR_LINK_G12_RC_POWER: String = "AirLinkKey_KeyG12RCPower"
    const val AIR_LINK_G12_SKY_POWER: String = "AirLinkKey_KeyG12SKYPower"
    const val AIR_LINK_G12_RC_POWER_MODE: String = "AirLinkKey_KeyG12RCPowerMode"
    const val AIR_LINK_G12_SKY_POWER_MODE: String = "AirLinkKey_KeyG12SKYPowerMode"
    const val AIR_LINK_G12_RC_POWER_RANGE: String = "AirLinkKey_KeyG12RCPowerRange"
    const val AIR_LINK_G12_SKY_POWER_RANGE: String = "AirLinkKey_KeyG12SKYPowerRange"
    const val AIR_LINK_G12_RC_POWER_DEF_VALUE: String = "AirLinkKey_KeyG12RCPowerDefValue"
    const val AIR_LINK_G12_SKY_POWER_DEF_VALUE: String = "AirLinkKey_KeyG12SKYPowerDefValue"

    // Glink
    const val AIR_LINK_GLINK_MAC: String = "AirLinkKey_KeyGLinkMAC"
    const val AIR_LINK_GLINK_THROUGHPUT: String = "AirLinkKey_KeyGLinkThroughput"
    const val AIR_LINK_GLINK_SKY_DEVICE: String = "AirLinkKey_KeyGLinkSkyDevice"
    const val AIR_LINK_GLINK_SPEED_MODE: String = "AirLinkKey_KeyGLinkSpeedMode"

    // gr03
    const val AIR_LINK_GR03_SOC_TIME: String = "AirLinkKey_KeyGR03SOCTime"

    // remote-controller
    const val RC_CONTROL_MODE: String = "RemoteControllerKey_KeyControlMode"
    const val RC_CHANNEL_SETTINGS: String = "RemoteControllerKey_KeyChannelSettings"
    const val RC_H12_CHANNEL_SETTINGS: String =
        "RemoteControllerKey_KeyH12ChannelSettings"
    const val RC_REQUEST_PAIRING: String = "RemoteControllerKey_KeyRequestPairing"
    const val RC_REQUEST_STOP_PAIR: String = "RemoteControllerKey_KeyRequestStopPair"
    const val RC_CHANNELS: String = "RemoteControllerKey_KeyChannels"
    /**
     * Model-specific remote-controller keys embed the model tag in the same way as the air-link
     * groups, as with H12 and H16 here.
     */
    const val RC_H16_CHANNELS: String = "RemoteControllerKey_KeyH16Channels"
    const val RC_COACH_MODE: String = "RemoteControllerKey_KeyCoachMode"
    const val RC_CUSTOM_DATA: String = "RemoteControllerKey_KeyCustomData"

    const val RC_MODEL: String = "RemoteControllerKey_KeyModel"
    const val RC_SERIAL_NUMBER: String = "RemoteControllerKey_KeySerialNumber"
    const val RC_VERSION: String = "RemoteControllerKey_KeyVersion"
    const val RC_GPIO: String = "RemoteControllerKey_KeyGPIO"
    const val RC_BUTTON_TONE: String = "RemoteControllerKey_KeyButtonTone"
    const val RC_BUTTON_TONE_AND_LONG_PRESS: String =
        "RemoteControllerKey_KeyButtonToneAndLongPress"
    const val RC_BUTTON_SAVE_VALUE: String = "RemoteControllerKey_KeyButtonSaveValue"
    const val RC_ROLLER_MODE: String = "RemoteControllerKey_KeyRollerMode"
    const val RC_MIXED_CONTROL_AND_NO_RETURN_CENTER: String =
        "RemoteControllerKey_KeyMixedControlAndNoReturnCenter"
    /**
     * Names and values are paired by hand with no check against duplicates, so a new key needs a
     * value that no other constant here already uses.
     */
    const val RC_BUTTON_LOCK_MODE: String = "RemoteControllerKey_KeyButtonLockMode"
}
