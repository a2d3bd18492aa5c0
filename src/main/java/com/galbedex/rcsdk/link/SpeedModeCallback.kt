/*
 * Turns a boolean device query into the controller's speed mode and reports a mode even when the
 * query fails.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.common.airlink.GLinkSpeedMode
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException

class SpeedModeCallback(
    private val controller: AirLinkController,
    private val callback: CompletionCallbackWith<GLinkSpeedMode>
) : CompletionCallbackWith<Boolean> {

    override fun onSuccess(result: Boolean?) {
        synchronized(controller.downloadLock) {
            val current = if (result == true) GLinkSpeedMode.UPLOAD else GLinkSpeedMode.NORMAL
            // true only promotes a non-NORMAL mode to UPLOAD, e.g. DOWNLOAD becomes UPLOAD but
            // NORMAL stays NORMAL; false changes nothing.
            if (controller.speedMode != GLinkSpeedMode.NORMAL && current == GLinkSpeedMode.UPLOAD) {
                controller.speedMode = GLinkSpeedMode.UPLOAD
            }
        }
        callback.onSuccess(controller.speedMode)
    }

    override fun onFailure(e: SkyException?) {
        // A failed query is reported as success with the mode left unchanged.
        callback.onSuccess(controller.speedMode)
    }

}
