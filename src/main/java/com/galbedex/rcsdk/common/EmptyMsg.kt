package com.galbedex.rcsdk.common

/**
 * Value of keys that carry nothing (reboot, reset, pairing commands).
 */
class EmptyMsg
