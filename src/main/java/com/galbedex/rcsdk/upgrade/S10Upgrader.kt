/*
 * Runs an offline S10 firmware upgrade over a USB serial port whose device name and baud rate come
 * from the caller's args. startOfflineUpgrade checks its inputs, claims the IDLE state under lock,
 * builds a FirmwareUpdater with an inline listener and connects the port. The comm listener starts
 * the update once connected and passes received bytes to the updater, which sends data back and
 * reports progress through that inline listener. Each state change stores the state and publishes
 * an UpgradeInfo with an overall percent. Completion, errors, disconnect and stopUpgrade all end
 * in reset, which returns to IDLE so another upgrade can start.
 */
package com.galbedex.rcsdk.upgrade

import android.text.TextUtils

import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.BusyException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState
import com.galbedex.rcsdk.commmanager.USBSerialPortCommKey
import com.galbedex.rcsdk.commmanager.USBSerialPortCommManager
import com.galbedex.rcsdk.firmware.FirmwareUpdater
import com.galbedex.rcsdk.util.Logger

import java.io.File

internal class S10Upgrader : UpgradeBase() {

    private val lock = Any()
    private var filePath: String = ""
    private var portName: String? = null
    private var baudRate: Int? = null
    private var port: USBSerialPortCommKey? = null
    private var connectTime: Long = 0
    private var transfer: FirmwareUpdater? = null

    private var state: UpgradeProgressState = UpgradeProgressState.IDLE

    override fun startOfflineUpgrade(
        filePath: String,
        args: Array<String>?,
        callback: CompletionCallback
    ) {
        Logger.getDefault().debug("路径:${filePath}")
        val file = File(filePath)
        // args must hold at least the device name and the baud rate; any further entries are
        // ignored.
        if (!file.exists() || !file.isFile || args == null || args.size < 2) {
            callOnResult(callback, InvalidArgumentExecption())
            return
        }

        val deviceName = args[0]
        // "115200" parses to 115200, while a non-numeric value such as "fast" yields null and is
        // rejected.
        val baudRate = args[1].toIntOrNull()
        if (baudRate == null || TextUtils.isEmpty(deviceName)) {
            callOnResult(callback, InvalidArgumentExecption())
            return
        }

        synchronized(lock) {
            // The check and the claim share the lock, so only one of two concurrent calls can
            // start.
            if (state != UpgradeProgressState.IDLE) {
                callOnResult(callback, BusyException())
                return
            }
            this.portName = deviceName
            this.baudRate = baudRate
            this.filePath = filePath

            updateState(UpgradeProgressState.INITIALIZING)
            transfer = FirmwareUpdater()
            // The listener is attached before connecting, so events from the updater after
            // beginUpdate are delivered.
            transfer?.setListener(object : FirmwareUpdater.Listener {
                override fun onReady() {
                    synchronized(lock) {
                        updateState(UpgradeProgressState.TRANSFERRING, percent = 0)
                    }
                }

                override fun onSend(datas: ByteArray, flag: Int) {
                    port?.let {
                        USBSerialPortCommManager.sendData(it, datas)
                        Logger.getDefault().debug("USB串口发送数据:${String(datas)}")
                    }
                }

                // Version reports are ignored.
                override fun onVersion(name: String, ver: Int) {
                }

                override fun onProgress(percent: Int) {
                    synchronized(lock) {
                        updateState(UpgradeProgressState.TRANSFERRING, percent = percent)
                    }
                }

                override fun onComplete() {
                    synchronized(lock) {
                        // Published back to back, so observers see 98, 99 and 100 before reset
                        // reports IDLE.
                        updateState(UpgradeProgressState.TRANSFER_SUCCESS)
                        updateState(UpgradeProgressState.UPGRADING)
                        updateState(UpgradeProgressState.UPGRADE_SUCCESS)
                    }
                    reset()
                }

                override fun onError(msg: String) {
                    // The updater's message text is carried in a SkyException with code 5002.
                    updateState(UpgradeProgressState.TRANSFER_FAILED, SkyException(5002, msg))
                    reset()
                }
            })
            transfer?.setFilePath(filePath)

            port = USBSerialPortCommManager.createKey(deviceName, baudRate)
            port?.let { USBSerialPortCommManager.connect(it, listener) }
            // A null result only means the upgrade was accepted; the outcome arrives through the
            // progress updates.
            callOnResult(callback, null)
        }
    }

    /**
     * Asks the updater to stop before dropping it, then returns to IDLE; the result is always
     * null.
     */
    override fun stopUpgrade(): SkyException? {
        transfer?.stopUpdate()
        transfer = null
        reset()
        return null
    }

    override val componentType: ComponentType get() {
        return ComponentType.S10
    }

    private fun updateState(
        state: UpgradeProgressState,
        exception: SkyException? = null,
        percent: Int = 0
    ) {
        setProcessState(state, exception, percent)
    }

    // The transfer percentage is mapped into the 2..98 range of the overall progress
    private fun calculateProcess(process: Int): Int {
        return when (state) {
            UpgradeProgressState.INITIALIZING -> 1
            // Example: percent 25 gives 2 + 0.25 * 96 = 26, and 100 gives 98.
            UpgradeProgressState.TRANSFERRING -> ((2 + process / 100f * 96).toInt())
            UpgradeProgressState.TRANSFER_SUCCESS -> 98
            UpgradeProgressState.UPGRADING -> 99
            UpgradeProgressState.UPGRADE_SUCCESS -> 100
            else -> 0
        }
    }

    /**
     * Publishes IDLE at 0% and unregisters the comm listener from the USB port before clearing it,
     * which lets the next start proceed.
     */
    private fun reset() {
        synchronized(lock) {
            updateState(UpgradeProgressState.IDLE)
            port?.let { USBSerialPortCommManager.removeListener(it, listener) }
            port = null
        }
    }

    private val listener = object : CommListener {
        override fun onConnectSuccess() {
            Logger.getDefault().debug("USB串口已连接")
            setConnectTime(System.currentTimeMillis())
            // The update starts only after the port is open; once stopUpgrade has cleared
            // transfer, a late connect does nothing.
            transfer?.beginUpdate()
        }

        override fun onConnectFail(error: SkyException) {
            Logger.getDefault().error("USB串口连接失败")
            // The connect error is wrapped with code 5001 before returning to IDLE.
            updateState(UpgradeProgressState.INITIALIZ_FAILED, SkyException(5001, error))
            reset()
        }

        override fun onDisconnect() {
            Logger.getDefault().debug("USB串口断开连接")
            val current = synchronized(lock) { state }
            // Skips reset when already IDLE, so a disconnect after a finished run does not publish
            // a second IDLE update.
            if (current != UpgradeProgressState.IDLE) {
                reset()
            }
        }

        override fun onReadData(datas: ByteArray?) {
            datas?.let {
                Logger.getDefault().debug("USB串口读到数据:${String(it)}")
                transfer?.onDataReceived(it)
            }
        }
    }

    private fun setConnectTime(time: Long) {
        connectTime = time
    }

    private fun setProcessState(
        state: UpgradeProgressState,
        exception: SkyException?,
        percent: Int
    ) {
        // The state must be stored before calculateProcess, which reads this.state to choose the
        // mapping.
        this.state = state
        val percent = calculateProcess(percent)
        val info = UpgradeInfo(percent, state, exception)
        callOnUpdated(info)
    }
}
