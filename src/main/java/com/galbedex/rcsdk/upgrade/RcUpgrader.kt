/*
 * Runs an offline remote-controller firmware upgrade over a serial port whose name and baud rate
 * come from the device type. startOfflineUpgrade checks the file, claims the IDLE state under
 * lock, builds a FirmwareUpgrader and connects the port. The comm listener starts the transfer
 * once connected and passes received bytes to it, while upgradeListener sends the upgrader's bytes
 * out and reports its progress. Every state change goes through setProcessState, which stores the
 * state and publishes an UpgradeInfo with an overall percent. Success, failure, disconnect and
 * stopUpgrade all end in reset, which returns to IDLE so another upgrade can start.
 */
package com.galbedex.rcsdk.upgrade

import android.text.TextUtils

import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.DeviceTypeProvider
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.BusyException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState
import com.galbedex.rcsdk.commmanager.SerialPortCommManager
import com.galbedex.rcsdk.commmanager.SerialPortKey
import com.galbedex.rcsdk.upgrade2.FirmwareUpgrader
import com.galbedex.rcsdk.util.Logger

import java.io.File

internal class RcUpgrader : UpgradeBase() {

    private val lock = Any()
    private var filePath: String = ""
    private var portName: String? = null
    private var baudRate: Int? = null
    private var port: SerialPortKey? = null
    private var connectTime: Long = 0
    private var transfer: FirmwareUpgrader? = null

    /**
     * Only IDLE lets startOfflineUpgrade go ahead; any other state is answered with BusyException.
     */
    private var state: UpgradeProgressState = UpgradeProgressState.IDLE

    override fun startOfflineUpgrade(
        filePath: String,
        args: Array<String>?,
        callback: CompletionCallback
    ) {
        Logger.getDefault().debug("固件路径:${filePath}")
        val file = File(filePath)
        // A missing path or a directory is rejected before any state changes, so a bad call leaves
        // a running upgrade untouched.
        if (!file.exists() || !file.isFile) {
            callOnResult(callback, InvalidArgumentExecption())
            return
        }

        val deviceType = DeviceTypeProvider.getDeviceType()
        val portName = resolveDefaultPortName(deviceType)
        val baudRate = resolveBaudRate(deviceType)
        if (TextUtils.isEmpty(portName)) {
            callOnResult(callback, InvalidArgumentExecption())
            return
        }

        synchronized(lock) {
            // The check and the claim happen under the same lock, so two concurrent calls cannot
            // both start.
            if (state != UpgradeProgressState.IDLE) {
                callOnResult(callback, BusyException())
                return
            }
            this.portName = portName
            this.baudRate = baudRate
            this.filePath = filePath

            // Moving to INITIALIZING before connecting marks the session busy and publishes 1%.
            updateState(UpgradeProgressState.INITIALIZING)
            val defaults = ConnectionDefaults
            transfer = FirmwareUpgrader(defaults.magicBytesA, true, deviceType == DeviceType.H12)
            transfer?.setListener(upgradeListener)
            transfer?.setFilePath(filePath)

            // The transfer and its listener are set up before connecting, because onConnectSuccess
            // calls beginUpgrade on the transfer.
            port = SerialPortCommManager.createKey(portName, baudRate)
            port?.let { SerialPortCommManager.connect(it, listener) }
            // A null result only means the upgrade was accepted; its outcome arrives later through
            // the progress updates.
            callOnResult(callback, null)
        }
    }

    /**
     * Drops the transfer so later comm callbacks reach no upgrader, then returns to IDLE; the
     * result is always null.
     */
    override fun stopUpgrade(): SkyException? {
        transfer = null
        reset()
        return null
    }

    override val componentType: ComponentType get() {
        return ComponentType.RC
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
            // Example: percent 50 gives 2 + 0.5 * 96 = 50, 0 gives 2 and 100 gives 98; the cast
            // truncates, so 33 gives 33.68, which becomes 33.
            UpgradeProgressState.TRANSFERRING -> ((2 + process / 100f * 96).toInt())
            UpgradeProgressState.TRANSFER_SUCCESS -> 98
            UpgradeProgressState.UPGRADING -> 99
            UpgradeProgressState.UPGRADE_SUCCESS -> 100
            else -> 0
        }
    }

    /**
     * Called from every path that ends a run; publishes IDLE at 0% and unregisters the comm
     * listener from the port before clearing it.
     */
    private fun reset() {
        synchronized(lock) {
            updateState(UpgradeProgressState.IDLE)
            port?.let { SerialPortCommManager.removeListener(it, listener) }
            port = null
        }
    }

    private val listener = object : CommListener {
        override fun onConnectSuccess() {
            Logger.getDefault().debug("串口已连接")
            setConnectTime(System.currentTimeMillis())
            // The transfer starts only after the port is open; once stopUpgrade has cleared
            // transfer, a late connect does nothing.
            transfer?.beginUpgrade()
        }

        override fun onConnectFail(error: SkyException) {
            Logger.getDefault().error("串口连接失败")
            // The connect error is wrapped with code 5001 before returning to IDLE.
            updateState(UpgradeProgressState.INITIALIZ_FAILED, SkyException(5001, error))
            reset()
        }

        override fun onDisconnect() {
            Logger.getDefault().debug("串口断开连接")
            val current = synchronized(lock) { state }
            // Skips reset when already IDLE, so a disconnect after a finished or failed run does
            // not publish a second IDLE update.
            if (current != UpgradeProgressState.IDLE) {
                reset()
            }
        }

        override fun onReadData(datas: ByteArray?) {
            datas?.let {
                Logger.getDefault().debug("串口读到数据:${String(it)}")
                // Received bytes go to the transfer, which answers through upgradeListener.
                transfer?.onReceive(it)
            }
        }
    }

    private val upgradeListener = object : FirmwareUpgrader.UpgradeListener {
        override fun onSendData(datas: ByteArray) {
            // Outgoing data is dropped once reset has cleared port.
            port?.let {
                SerialPortCommManager.sendData(it, datas)
                Logger.getDefault().debug("串口发送数据:${String(datas)}")
            }
        }

        override fun onModeSwitch() {
            synchronized(lock) {
                updateState(UpgradeProgressState.TRANSFERRING, percent = 0)
            }
        }

        override fun onProgress(percent: Int) {
            synchronized(lock) {
                updateState(UpgradeProgressState.TRANSFERRING, percent = percent)
            }
        }

        override fun onFinished() {
            synchronized(lock) {
                // The three states are published back to back, so observers see 98, 99 and 100
                // before reset reports IDLE.
                updateState(UpgradeProgressState.TRANSFER_SUCCESS)
                updateState(UpgradeProgressState.UPGRADING)
                updateState(UpgradeProgressState.UPGRADE_SUCCESS)
            }
            reset()
        }

        override fun onCommand(cmd: Byte) {
            // The command byte only picks the message text; any byte not listed gives "failed",
            // and every case ends as TRANSFER_FAILED with code 5002.
            val message = when (cmd) {
                (-96).toByte(), (-95).toByte() -> "check_mode_failed"
                (-22).toByte() -> "failed_to_enter_upgrade_mode"
                else -> "failed"
            }
            updateState(UpgradeProgressState.TRANSFER_FAILED, SkyException(5002, message))
            reset()
        }

        override fun onCommandWithData(cmd: Byte, datas: ByteArray) {
        }
    }

    private fun setConnectTime(time: Long) {
        connectTime = time
    }

    /**
     * H12 and H12Pro each get their own port; every other type, G12 included, uses /dev/ttyHS2.
     */
    private fun resolveDefaultPortName(deviceType: DeviceType): String {
        return when (deviceType) {
            DeviceType.H12 -> "/dev/ttyHS1"
            DeviceType.H12Pro -> "/dev/ttyHS0"
            DeviceType.G12 -> "/dev/ttyHS2"
            else -> "/dev/ttyHS2"
        }
    }

    /**
     * H12 uses 921600, G30 and TC3 use 57600, and every other type uses 115200.
     */
    private fun resolveBaudRate(deviceType: DeviceType): Int {
        return when (deviceType) {
            DeviceType.H12 -> 921600
            DeviceType.G30, DeviceType.TC3 -> 57600
            else -> 115200
        }
    }

    private fun setProcessState(
        state: UpgradeProgressState,
        exception: SkyException?,
        percent: Int
    ) {
        // The state must be stored first, because calculateProcess reads this.state to choose the
        // percent mapping.
        this.state = state
        val percent = calculateProcess(percent)
        val info = UpgradeInfo(percent, state, exception)
        callOnUpdated(info)
    }


}
