/*
 * States of an upgrade: IDLE, then initializing, transferring and upgrading, with failure states
 * and success states.
 */
package com.galbedex.rcsdk.common.upgrade

enum class UpgradeProgressState {
    IDLE,
    INITIALIZING,
    INITIALIZ_FAILED,
    TRANSFERRING,
    TRANSFER_SUCCESS,
    TRANSFER_FAILED,
    UPGRADING,
    UPGRADE_SUCCESS,
    UPGRADE_FAILED
}
