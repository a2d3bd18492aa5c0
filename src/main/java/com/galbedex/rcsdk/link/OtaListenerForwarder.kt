/*
 * Wraps an optional AR8030 OTA listener, logging each start, progress and end event before passing
 * it on.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.internal.product.ar8030.AR8030OTAUpgradeListener
import com.galbedex.rcsdk.util.Logger

class OtaListenerForwarder(private val listener: AR8030OTAUpgradeListener?) :
    AR8030OTAUpgradeListener {
    override fun onOTAUpgradeEnd(success: Int) {
        Logger.getDefault().debug("AR8030 OTA完成:" + success)
        // With a null listener the events are only logged; success is passed on as the raw integer
        // received.
        listener?.onOTAUpgradeEnd(success)
    }

    override fun onOTAUpgradeProgress(progress: Int) {
        Logger.getDefault().debug("AR8030 OTA升级中:" + progress)
        listener?.onOTAUpgradeProgress(progress)
    }

    override fun onOTAUpgradeStart() {
        Logger.getDefault().debug("AR8030 开始OTA升级")
        listener?.onOTAUpgradeStart()
    }
}
