/*
 * Sends MCU firmware over UDP using stop-and-wait. A start command (0xE1) repeats every 10 s until
 * answered, each 128-byte data frame (0xE2) is resent every 2 s until acknowledged, and a final
 * command (0xE3) carries the file CRC. startOfflineUpgrade checks the id, ip and port args, stores
 * the target and connects through UDPCommManager. commListener starts the start command on connect
 * and passes each reply to handleData, which moves to the next step. The frame position, file
 * bytes, CRC and last sent frame are mutable fields shared by the send methods, the resend task
 * and handleData. calculateProcess maps each stage onto an overall percentage.
 */
package com.galbedex.rcsdk.upgrade

import android.text.TextUtils
import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.TaskScheduler
import com.galbedex.rcsdk.checksum.CrcUtils
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.commmanager.UDPCommKey
import com.galbedex.rcsdk.commmanager.UDPCommManager
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState
import com.galbedex.rcsdk.util.Logger
import kotlin.math.ceil

/**
 * GR03 MCU的OTA
 */
internal class GR03McuUpgrade : UpgradeBase() {
    /**
     * 远端id
     */
    private var remoteId = 0

    /**
     * 远端IP
     */
    private var remoteIp = ""

    /**
     * 远端升级端口
     */
    private var remotePort = 0

    /**
     * 当前升级IP连接
     */
    private var connection: UDPCommKey? = null

    /**
     * 帧序号
     */
    private var frameIndex = 0

    /**
     * 总帧数
     */
    private var totalFrames = 0

    /**
     * 当前下标
     */
    private var currentOffset = 0

    /**
     * 固件校验
     */
    private var crc = 0

    /**
     * 文件数据
     */
    private var fileBytes: ByteArray? = null

    /**
     * 文件是否发送完毕
     */
    private var fileSent = false

    /**
     * 最后一帧发送的数据
     */
    private var lastFrame: ByteArray? = null

    /**
     * 升级固件路径
     */
    private var filePath = ""


    /**
     * This holds the current stage. calculateProcess reads it to choose the percentage range.
     */
    private var state = UpgradeProgressState.IDLE

    /**
     * Only reset synchronizes on this lock. The other fields are read and written without it.
     */
    private val lock = Any()

    override val componentType: ComponentType
        get() = ComponentType.GR03_MCU

    override fun startOfflineUpgrade(filePath: String, args: Array<String>?, callback: CompletionCallback) {

        if (TextUtils.isEmpty(filePath)) {
            callOnResult(callback, InvalidArgumentExecption("filePath"))
            return
        }
        // At least three entries are needed, in the order id, ip, port.
        if (args == null || args.size < 3) {
            callOnResult(callback, InvalidArgumentExecption("args"))
            return
        }

        // A non-numeric id becomes 0 instead of failing. A non-numeric port also becomes 0 and is
        // rejected by the check below.
        val remoteId = args[0].trim().toIntOrNull() ?: 0
        val remoteIp = args[1].trim()
        val remotePort = args[2].trim().toIntOrNull() ?: 0

        if (TextUtils.isEmpty(remoteIp) || remotePort <= 0) {
            callOnResult(callback, InvalidArgumentExecption("remoteIp or remotePort"))
            return
        }
        setProcessState(UpgradeProgressState.INITIALIZING)

        this.filePath = filePath
        this.remoteId = remoteId
        this.remoteIp = remoteIp
        this.remotePort = remotePort

        // The listener is detached from any earlier connection, so replies on the old key no
        // longer reach handleData for this run.
        connection?.also {
            UDPCommManager.removeListener(it, commListener)
        }
        val key = UDPCommManager.createKey(remoteId, remoteIp, remotePort)
        connection = key
        // Connecting is asynchronous. The outcome arrives through commListener, which is also
        // where the start command is sent.
        UDPCommManager.connect(key, commListener)
    }

    private val commListener = object : CommListener {
        /**
         * 连接建立成功
         */
        override fun onConnectSuccess() {
            doUpgrade()
        }

        /**
         * 连接建立失败
         */
        override fun onConnectFail(error: SkyException?) {
            // After INITIALIZ_FAILED is reported, reset sends IDLE right away and drops the
            // connection.
            setProcessState(UpgradeProgressState.INITIALIZ_FAILED)
            reset()
        }

        /**
         * 断开连接
         */
        override fun onDisconnect() {}

        /**
         * 读取到IP通讯协议数据
         * @param data
         */
        override fun onReadData(data: ByteArray?) {
            data?.also {
                handleData(it)
            }
        }
    }

    /**
     * 初始化超时任务，超时后重新发送升级开始指令
     */
    private val initTimeoutTask = Runnable {
        // sendUpgradeStart posts this task again before sending, so the start command keeps
        // repeating until an 0xE1 reply cancels it.
        sendUpgradeStart()
    }

    /**
     * 停止升级
     */
    override fun stopUpgrade(): SkyException? {
        // Both timers are cancelled before the connection is cleared, so no start command or frame
        // is resent after stopping.
        TaskScheduler.getInstance().cancel(initTimeoutTask)
        TaskScheduler.getInstance().cancel(resendTask)
        reset()
        // The transfer fields are cleared so that the next run reads the file and computes the CRC
        // again. reset alone does not clear them.
        clearTransferState()
        return null
    }

    /**
     * 初始化
     */
    private fun reset() {
        // This reports IDLE and detaches the listener. It leaves the frame position, file bytes
        // and lastFrame as they are.
        synchronized(lock){
            setProcessState(UpgradeProgressState.IDLE)
            connection?.also {
                UDPCommManager.removeListener(it, commListener)
            }
            connection = null
        }
    }

    /**
     * 发送升级开始指令，等待返回OK
     * 超时后重新发送
     */
    private fun sendUpgradeStart() {
        // The timeout is posted before the send. An 0xE1 reply cancels it, and otherwise the
        // command is sent again after 10 s.
        TaskScheduler.getInstance().postDelayed(initTimeoutTask, 10 * 1000L)
        val defaults = ConnectionDefaults
        // The length is the magic prefix plus 10 bytes: command 0xE1, length 0x07, the 7 bytes of
        // "UPGRADE", and one checksum byte. The 9 covers the length byte and the 7 text bytes.
        val frame = ByteArray(defaults.magicBytesA.size + 9 + 1)
        var index = 0
        System.arraycopy(defaults.magicBytesA, 0, frame, index, defaults.magicBytesA.size)
        index += defaults.magicBytesA.size
        frame[index++] = 0xE1.toByte()
        frame[index++] = 0x07.toByte()
        val command = "UPGRADE".toByteArray(Charsets.UTF_8)
        System.arraycopy(command, 0, frame, index, command.size)
        index += command.size
        // The checksum is computed over the whole array while its last byte is still zero, and the
        // result is then stored in that last byte.
        frame[index] = CodecUtils.computeXorChecksum(frame)
        sendData(frame)
    }

    /**
     * ACK接收指令，等待OK
     */
    private fun doUpgrade() {
        Logger.getDefault().debug("GR03MCUUpgrade -> doUpgrade")
        // Sends the start command. It repeats every 10 s until an 0xE1 reply cancels
        // initTimeoutTask.
        sendUpgradeStart()
    }

    /**
     * 重置传输状态
     */
    private fun clearTransferState() {
        // lastFrame is kept, so a resend still running could repeat the old frame until it is
        // cancelled.
        frameIndex = 0
        totalFrames = 0
        currentOffset = 0
        crc = 0
        fileBytes = null
        fileSent = false
    }

    /**
     * 重发任务
     */
    private val resendTask = ResendTask()

    /**
     * Each run resends lastFrame and posts itself again in 2 s, so it keeps repeating until a
     * reply cancels it. If lastFrame is null it stops.
     */
    private inner class ResendTask : Runnable {
        override fun run() {
            lastFrame?.also {
                sendData(it)
                TaskScheduler.getInstance().postDelayed(this, 2_000L)
            }
        }
    }

    /**
     * 发送一帧固件数据（0xE2），未收到应答时定时重发
     */
    private fun sendFrame(index: Int, data: ByteArray) {
        // dataLen counts the payload plus a 4-byte frame index and is written as one byte. For a
        // full 128-byte frame it is 132.
        val dataLen = data.size + 4
        val defaults = ConnectionDefaults
        // The frame is laid out as the magic prefix, the command byte, the length byte, dataLen
        // bytes of content, and one checksum byte.
        val frame = ByteArray(defaults.magicBytesA.size + (dataLen + 3))
        var offset = 0

        System.arraycopy(defaults.magicBytesA, 0, frame, offset, defaults.magicBytesA.size)
        offset += defaults.magicBytesA.size

        frame[offset++] = 0xE2.toByte()
        frame[offset++] = dataLen.toByte()

        val indexBytes = ByteConverter.intToBytes(index)
        System.arraycopy(indexBytes, 0, frame, offset, indexBytes.size)
        offset += indexBytes.size

        System.arraycopy(data, 0, frame, offset, data.size)
        offset += data.size

        frame[offset] = CodecUtils.computeXorChecksum(frame)
        // The frame is stored and the resend is posted before sending, so a lost frame is repeated
        // until its 0xE2 reply cancels resendTask.
        lastFrame = frame
        TaskScheduler.getInstance().postDelayed(resendTask, 2_000L)
        sendData(frame)
    }

    /**
     * 发送校验指令（0xE3），未收到应答时定时重发
     */
    private fun sendChecksum(crc: Int) {
        val defaults = ConnectionDefaults
        // The layout is the magic prefix, 0xE3, length 2, the CRC high byte, the CRC low byte and
        // the checksum. Only the low 16 bits of the CRC are sent: 0x1A2B is sent as 0x1A, 0x2B.
        val frame = ByteArray(defaults.magicBytesA.size + (2 + 3))
        var index = 0
        System.arraycopy(defaults.magicBytesA, 0, frame, index, defaults.magicBytesA.size)
        index += defaults.magicBytesA.size
        frame[index++] = 0xE3.toByte()
        frame[index++] = 0x02.toByte()
        frame[index++] = (crc ushr 8).toByte()
        frame[index++] = (crc and 0xFF).toByte()
        frame[index] = CodecUtils.computeXorChecksum(frame)
        lastFrame = frame
        TaskScheduler.getInstance().postDelayed(resendTask, 2_000L)
        sendData(frame)
    }

    private val frameSize = 128
    /**
     * All full frames reuse this one buffer. sendFrame copies it into a new array, so a pending
     * resend is not changed when the buffer is reused.
     */
    private val frameBuffer = ByteArray(frameSize)

    /**
     * 发送下一帧，首次调用时读取文件并计算CRC，最后一帧发送后标记文件发送完毕
     */
    private fun sendNextFrame(reset: Boolean = false) {
        // reset is true only after the OK reply to the start command, so each new transfer begins
        // again at frame 0 with the file read again.
        if (reset)clearTransferState()

        // The file is read once per transfer, and the frame count is rounded up. A 300-byte file
        // gives 3 frames.
        if (fileBytes == null) {
            Logger.getDefault().debug("GR03MCUUpgrade path：${filePath}")
            fileBytes = CodecUtils.readFileBytes(filePath)
            totalFrames = ceil(fileBytes!!.size.toDouble() / frameSize).toInt()
            crc = CrcUtils.calculate(fileBytes!!)
            Logger.getDefault().debug("CRC：${crc}")
        }

        Logger.getDefault()
            .debug("GR03MCUUpgrade -> frame：${frameIndex},total:${totalFrames},currentIndex$currentOffset")

        // The offset comes from the frame index. Frame 2 starts at byte 256.
        currentOffset = frameIndex * frameSize
        // A frame is the last one when at most 128 bytes remain. For a 300-byte file, frame 2
        // sends the last 44 bytes; for a 256-byte file, frame 1 is the last and is full.
        // frameIndex is not advanced here, and fileSent tells handleData to send the CRC next.
        if (currentOffset + frameSize >= fileBytes!!.size) {
            val bytes = ByteArray(fileBytes!!.size - currentOffset)
            System.arraycopy(fileBytes, currentOffset, bytes, 0, bytes.size)
            sendFrame(frameIndex, bytes)
            fileSent = true
            setProcessState(UpgradeProgressState.TRANSFERRING, process = 100)
        } else {
            System.arraycopy(fileBytes, currentOffset, frameBuffer, 0, frameBuffer.size)
            sendFrame(frameIndex, frameBuffer)
            // Progress uses the index before it is incremented. With 3 frames, frame 0 reports 0
            // and frame 1 reports 33. The last frame reports 100 in the branch above.
            val progress = (frameIndex / totalFrames.toDouble() * 100).toInt()
            frameIndex++
            setProcessState(UpgradeProgressState.TRANSFERRING, process = progress)
        }
    }

    private fun setProcessState(
        state: UpgradeProgressState,
        error: SkyException? = null,
        process: Int = 0
    ) {
        // The state must be set before calculateProcess is called, because the mapping depends on
        // it.
        this.state = state
        val progress = calculateProcess(process)
        val upgradeInfo = UpgradeInfo(progress, state, error)
        callOnUpdated(upgradeInfo)
    }

    /**
     * 处理设备返回的数据
     */
    private fun handleData(data: ByteArray) {
        // Replies shorter than the magic prefix are dropped. The command byte follows the prefix.
        if (data.size < ConnectionDefaults.magicBytesA.size) return
        Logger.getDefault()
            .debug("GR03MCUUpgrade -> readData:(Hex)${ByteConverter.toHex(data)}")
        Logger.getDefault().debug("GR03MCUUpgrade -> readData:(TxT)${String(data, Charsets.UTF_8)}")
        when (data[ConnectionDefaults.magicBytesA.size]) {
            0xE1.toByte() -> {
                // Any 0xE1 reply stops the repeated start command. The two status bytes are read
                // two bytes after the prefix, after the command and length bytes.
                TaskScheduler.getInstance().cancel(initTimeoutTask)
                val okString = ByteArray(2)
                System.arraycopy(
                    data, ConnectionDefaults.magicBytesA.size + 2, okString, 0, 2
                )
                // OK starts the frame transfer from the beginning. NO reports INITIALIZ_FAILED and
                // resets. Any other status does nothing, and the start command is no longer
                // repeated.
                if (okString[0] == 'O'.code.toByte() && okString[1] == 'K'.code.toByte()) {
                    setProcessState(UpgradeProgressState.TRANSFERRING)
                    sendNextFrame(reset = true)
                } else if (okString[0] == 'N'.code.toByte() && okString[1] == 'O'.code.toByte()) {
                    setProcessState(UpgradeProgressState.INITIALIZ_FAILED)
                    reset()
                } else {
                    return
                }
            }

            0xE2.toByte() -> {
                // The reply body is not checked. Any 0xE2 reply acknowledges the outstanding
                // frame. After the last frame it sends the CRC, and otherwise it sends the next
                // frame.
                TaskScheduler.getInstance().cancel(resendTask)
                if (fileSent) {
                    setProcessState(UpgradeProgressState.TRANSFER_SUCCESS)
                    setProcessState(UpgradeProgressState.UPGRADING)
                    sendChecksum(crc)
                } else {
                    sendNextFrame()
                }
            }

            0xE3.toByte() -> {
                // OK reports success and NO reports failure. Any other status reports neither. In
                // every case fileSent is cleared and reset sends IDLE, so a success update is
                // followed by IDLE.
                TaskScheduler.getInstance().cancel(resendTask)
                val okString = ByteArray(2)
                System.arraycopy(
                    data, ConnectionDefaults.magicBytesA.size + 2, okString, 0, 2
                )
                if (okString[0] == 'O'.code.toByte() && okString[1] == 'K'.code.toByte()) {
                    setProcessState(UpgradeProgressState.UPGRADE_SUCCESS)
                } else if (okString[0] == 'N'.code.toByte() && okString[1] == 'O'.code.toByte()) {
                    setProcessState(UpgradeProgressState.UPGRADE_FAILED)
                }
                fileSent = false
                reset()
            }
        }
    }

    private fun sendData(data: ByteArray) {
        // Nothing is sent when there is no connection, for example after reset or stopUpgrade.
        connection?.also {
            Logger.getDefault().debug("GR03MCUUpgrade -> sendData(Hex):${ByteConverter.toHex(data)}")
            Logger.getDefault().debug("GR03MCUUpgrade -> sendData(TxT):${String(data, Charsets.UTF_8)}")
            UDPCommManager.sendData(it, data)
        }
    }

    /**
     * TRANSFERRING maps 0–100 onto 2–98 as 2 + p × 0.96, truncated: 33 gives 33 and 100 gives 98.
     * The other stages map to fixed values, and failure states and IDLE map to 0.
     */
    private fun calculateProcess(process: Int): Int {
        return when (state) {
            UpgradeProgressState.INITIALIZING -> 1
            // 传输阶段区间，总共96%（2%-98%）
            UpgradeProgressState.TRANSFERRING -> {
                // 每帧进度平均到这个范围里
                val range = 96
                val start = 2      // 起始百分比
                // 将 process 转成该阶段的百分比，再映射到2%-98%之间
                val scaled = process / 100f * range
                (start + scaled).toInt()
            }

            UpgradeProgressState.TRANSFER_SUCCESS -> 98
            UpgradeProgressState.UPGRADING -> 99
            UpgradeProgressState.UPGRADE_SUCCESS -> 100
            else -> 0
        }
    }
}
