/*
 * Passes each non-null progress value into the shared IntRef and on to the FirmwareUpgrader. The
 * stage is reported as TRANSFERRING.
 */
package com.galbedex.rcsdk.upgrade

import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState
import kotlin.jvm.internal.Ref

/**
 * 升级进度回调
 */
internal class UpgradeProgressCallback(
    private val progress: Ref.IntRef, private val upgrader: FirmwareUpgrader
) : CompletionCallbackWith<Int> {
    override fun onSuccess(currentProgress: Int?) {
        if (currentProgress == null) return
        progress.element = currentProgress
        upgrader.setProcessState(
            UpgradeProgressState.TRANSFERRING, null, progress.element
        )
    }


    /**
     * Failures are ignored, so the progress stays at the last value.
     */
    override fun onFailure(error: SkyException) {
    }
}
