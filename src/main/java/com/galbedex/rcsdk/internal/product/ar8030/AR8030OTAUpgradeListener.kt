package com.galbedex.rcsdk.internal.product.ar8030

/**
 * Progress of an AR8030 OTA upgrade after the file went over: start, progress (percent), end
 * (a negative value is a failure).
 */
interface AR8030OTAUpgradeListener {
    fun onOTAUpgradeStart()

    fun onOTAUpgradeProgress(progress: Int)

    fun onOTAUpgradeEnd(success: Int)
}
