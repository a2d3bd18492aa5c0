package com.galbedex.rcsdk.internal

import com.galbedex.rcsdk.utils.RCSDKUtils

object InternalKey {
    /**
     * Whether the RC is the AP side of its AR8030 link; the system property
     * persist.vendor.ar8030.rc_ap set to "0" makes it the DEV side (the default is AP).
     */
    fun isRCApAtAr8030(): Boolean = RCSDKUtils.getProperty("persist.vendor.ar8030.rc_ap", "1") != "0"
}
