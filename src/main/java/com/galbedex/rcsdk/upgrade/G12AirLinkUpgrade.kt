/*
 * Upgrades the air link over the air through AirLinkController and turns its transfer callback and
 * OTA listener events into UpgradeInfo updates. startOfflineUpgrade reads the remote flag from
 * args, reports INITIALIZING and then TRANSFERRING, and for a remote target calls
 * setFrameChange(true) before startTransfer. The transfer callback records TRANSFER_SUCCESS or
 * TRANSFER_FAILED and completes the caller's callback. The listener events then move the state
 * through UPGRADING, and the end event either reboots or reports failure, then returns to IDLE.
 * progressState is shared between setState and the listener guards, so device progress only counts
 * after the file transfer has succeeded.
 */
package com.galbedex.rcsdk.upgrade

import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState
import com.galbedex.rcsdk.internal.product.ar8030.AR8030OTAUpgradeListener
import com.galbedex.rcsdk.link.AirLinkController

/**
 * G12空中链路升级（AR8030）
 */
internal class G12AirLinkUpgrade(private val g12AirLink: AirLinkController):UpgradeBase() {

    override val componentType: ComponentType
        get() = ComponentType.G12AIRLINK

    /**
     * 当前升级进度状态
     */
    private var progressState = UpgradeProgressState.IDLE

    /**
     * 开始升级
     * @param filePath 升级文件路径
     * @param args isRemote
     */
    override fun startOfflineUpgrade(filePath: String, args: Array<String>?, callback: CompletionCallback) {

        // Only the exact string "1" gives true and any other string gives false. A null args or an
        // empty array throws here, and the catch turns that into null.
        val isRemote: Boolean? = try {
            args!![0] == "1"
        } catch (e: Exception) {
            null
        }

        // A null value means args was missing or empty. It is rejected before any state update is
        // sent.
        if (isRemote == null) {
            callOnResult(callback, InvalidArgumentExecption("G12AirLink isRemote"))
            return
        }

        // Listeners see INITIALIZING and then TRANSFERRING right away, both at progress 0.
        setState(UpgradeProgressState.INITIALIZING, 0)
        setState(UpgradeProgressState.TRANSFERRING, 0)

        if (isRemote) {
            // The error from setFrameChange is not checked, so the transfer starts whether or not
            // the switch succeeded.
            g12AirLink.setFrameChange(isRemote, true){ error ->
                startTransfer(isRemote, filePath, callback)
            }
        } else {
            startTransfer(isRemote, filePath, callback)
        }

    }

    /**
     * 开始传输文件
     * @param isRemote 是否远端
     * @param filePath 升级文件
     */
    private fun startTransfer(isRemote: Boolean, filePath: String, callback: CompletionCallback) {
        // The lambda runs when the file transfer finishes. The listener object gets the later
        // device-side upgrade events.
        g12AirLink.startOtaUpgrade(isRemote, filePath, { error ->
            // 文件传输完成
            if (error == null) {
                setState(UpgradeProgressState.TRANSFER_SUCCESS, 0)
            } else {
                setState(UpgradeProgressState.TRANSFER_FAILED, 0, error)
            }
            // callback
            callOnResult(callback, error)

        }, object : AR8030OTAUpgradeListener{
            override fun onOTAUpgradeStart() {
                // Start events are ignored unless the transfer has already succeeded, so a late
                // event after a failure cannot move the state to UPGRADING.
                if (progressState == UpgradeProgressState.TRANSFER_SUCCESS) {
                    setState(UpgradeProgressState.UPGRADING, 0)
                }
            }

            override fun onOTAUpgradeProgress(progress: Int) {
                // Progress is also accepted in TRANSFER_SUCCESS, so the first progress event moves
                // the state to UPGRADING even if no start event arrived.
                if (progressState == UpgradeProgressState.TRANSFER_SUCCESS
                    || progressState == UpgradeProgressState.UPGRADING) {
                    setState(UpgradeProgressState.UPGRADING, progress)
                }
            }

            override fun onOTAUpgradeEnd(success: Int) {
                // Only a negative value counts as failure. Zero or any positive value leads to a
                // reboot and success.
                if (success < 0) {
                    if (isRemote) {
                        // For a remote target the frame change is switched back off first, and the
                        // failure and IDLE states are only reported from its callback.
                        g12AirLink.setFrameChange(isRemote, false){
                            setState(UpgradeProgressState.UPGRADE_FAILED, 0, ErrorException())
                            setState(UpgradeProgressState.IDLE, 0)
                        }
                    } else {
                        setState(UpgradeProgressState.UPGRADE_FAILED, 0, ErrorException())
                        setState(UpgradeProgressState.IDLE, 0)
                    }
                } else {
                    // Success at 100 is reported only after the reboot callback returns, and IDLE
                    // follows it.
                    g12AirLink.reboot(isRemote){
                        setState(UpgradeProgressState.UPGRADE_SUCCESS, 100)
                        setState(UpgradeProgressState.IDLE, 0)
                    }
                }
            }
        })
    }

    /**
     * 回调进度和状态信息
     */
    private fun setState(state: UpgradeProgressState, progress: Int, error: SkyException? = null) {
        // The field is updated before the update is dispatched, so the listener guards above
        // already see the new state.
        progressState = state
        val upgradeInfo = UpgradeInfo(progress, state, error)
        callOnUpdated(upgradeInfo)
    }

    /**
     * 停止升级（该功能未实现）
     */
    override fun stopUpgrade(): SkyException? {
        return null
    }
}
