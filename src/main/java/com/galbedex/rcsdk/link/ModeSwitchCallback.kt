/*
 * Handles the system info fetched before a speed-mode switch and applies the requested mode based
 * on the value parseCompileDate derives from that info. Builds at or above a threshold call
 * controller.startSpeedMode or resetDownloadMode directly. Older builds toggle auto MCS through
 * ar8030Helper instead and record the new mode only after that call succeeds. Each handled mode,
 * and a failed fetch, ends in callback.onResult, where null means success.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.common.airlink.GLinkSpeedMode
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.NotSupportedException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.internal.product.ar8030.AR8030SysInfo
import com.galbedex.rcsdk.util.Logger

class ModeSwitchCallback(
    private val mode: GLinkSpeedMode,
    private val controller: AirLinkController,
    private val callback: CompletionCallback
) : CompletionCallbackWith<AR8030SysInfo> {

    override fun onSuccess(result: AR8030SysInfo?) {
        when (mode) {
            GLinkSpeedMode.NORMAL -> {
                try {
                    // A null result or a null compile_time throws here, as does a failed parse,
                    // and the catch below reports it as ErrorException.
                    val ver = AirLinkController.parseCompileDate(result!!.compile_time!!)
                    if (ver >= 20250623) {
                        controller.resetDownloadMode()
                        callback.onResult(null)
                    } else {
                        // On older builds, normal mode is applied by turning auto MCS off, and
                        // speedMode changes only if that call reports no error.
                        controller.ar8030Helper.setAutoMCS(false) { error ->
                            applyAutoMcsOff(controller, callback, mode, error)
                        }
                    }
                } catch (e: Exception) {
                    callback.onResult(ErrorException(e))
                }
            }

            GLinkSpeedMode.UPLOAD -> {
                try {
                    val ver = AirLinkController.parseCompileDate(result!!.compile_time!!)
                    if (ver >= 20250623) {
                        // The same numbers as DOWNLOAD, but with the flag false; DOWNLOAD passes
                        // true.
                        controller.startSpeedMode(4000, 6000, false, ver)
                        callback.onResult(null)
                    } else {
                        controller.ar8030Helper.setAutoMCS(true) { error ->
                            applyAutoMcsOn(controller, callback, mode, error)
                        }
                    }
                } catch (e: Exception) {
                    callback.onResult(ErrorException(e))
                }
            }

            GLinkSpeedMode.DOWNLOAD -> {
                try {
                    val ver = AirLinkController.parseCompileDate(result!!.compile_time!!)
                    if (ver >= 20250808) {
                        controller.startSpeedMode(4000, 6000, true, ver)
                        callback.onResult(null)
                    } else {
                        // Below the DOWNLOAD threshold the mode is refused, not emulated through
                        // auto MCS.
                        callback.onResult(NotSupportedException())
                    }
                } catch (e: Exception) {
                    callback.onResult(ErrorException(e))
                }
            }

            else -> {}
        }
    }

    override fun onFailure(e: SkyException?) {
        // The fetch failed, so nothing was changed; the error is logged with the mode and passed
        // on as it is.
        Logger.getDefault().debug("模式：设置-" + mode.toString() + "-1-" + e)
        callback.onResult(e)
    }

    companion object {
        private fun applyAutoMcsOff(
            controller: AirLinkController,
            callback: CompletionCallback,
            mode: GLinkSpeedMode,
            e: SkyException?
        ) {
            if (e == null) {
                // Written under downloadLock, the same lock SpeedModeCallback takes when it
                // updates speedMode.
                synchronized(controller.downloadLock) { controller.speedMode = mode }
            }
            callback.onResult(e)
        }

        private fun applyAutoMcsOn(
            controller: AirLinkController,
            callback: CompletionCallback,
            mode: GLinkSpeedMode,
            e: SkyException?
        ) {
            if (e == null) {
                // Same steps as applyAutoMcsOff; here the caller passes UPLOAD after turning auto
                // MCS on.
                synchronized(controller.downloadLock) { controller.speedMode = mode }
            }
            callback.onResult(e)
        }
    }
}
