/*
 * Forwards transfer progress to a FirmwareUpgrader as a TRANSFERRING update. It stores the latest
 * value in the shared IntRef so the caller can read it back.
 */
package com.galbedex.rcsdk.upgrade

import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState
import kotlin.jvm.internal.Ref

internal class TransferProgressCallback(
    private val progress: Ref.IntRef, private val upgrader: FirmwareUpgrader
) : CompletionCallbackWith<Int> {

    //为null时，不会修改进度，否则更新进度
    override fun onSuccess(currentProgress: Int?) {
        if (currentProgress == null) return
        progress.element = currentProgress

        upgrader.setProcessState(
            UpgradeProgressState.TRANSFERRING, null, progress.element
        )
    }

    /**
     * Failures are ignored, so the IntRef keeps the last reported value.
     */
    override fun onFailure(error: SkyException) {
    }
}
