package com.galbedex.rcsdk.common.upgrade

import com.galbedex.rcsdk.common.error.SkyException

/**
 * One progress report of an upgrade: percent, state and the error of a failed state.
 */
data class UpgradeInfo(val progress: Int, val state: UpgradeProgressState, val error: SkyException?)
