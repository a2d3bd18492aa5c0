/*
 * Drives a firmware upgrade over a text command link. Frames go out through the Listener's onSend,
 * and replies come back through onDataReceived, which moves currentStep through the UpdateStep
 * sequence. beginUpdate starts the handshake: version, boot, key, a one-second wait, then version
 * again. After that, prepareUpgrade loads the file and sendNextPacket streams it in 256-byte
 * packets, each acknowledged before the next goes out. Every sent frame arms a task that resends
 * it each 2000 ms until a reply containing AT+ arrives, and mutex guards that shared retryTask.
 */
package com.galbedex.rcsdk.firmware

import com.galbedex.rcsdk.aicamera.FrameDecoder
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.TaskScheduler
import com.galbedex.rcsdk.util.Logger
import java.io.File
import java.util.Locale
import java.util.TimerTask

class FirmwareUpdater {
    private val TAG = "UpdateControlFirmware"

    private val PACKET_SIZE: Int = 256
    /**
     * Last data index within a packet, used as the inclusive bound of the fill loop in
     * sendNextPacket.
     */
    val MAX_INDEX: Int = PACKET_SIZE - 1
    // data bytes, 2-byte checksum, CR LF
    private val FRAME_SIZE = PACKET_SIZE + 4
    /**
     * The template's field widths match the %05d and %03d formats in sendNextPacket, so this
     * equals each real header's length when fileSize has at most five digits and packetIndex at
     * most three.
     */
    private val headerSize = "AT+UPDATA -f12345 -n000 -d".toByteArray().size
    /**
     * Size of a whole data frame, the 260 frame bytes plus the header; a new array of this size is
     * made for each packet.
     */
    val bufferSize = FRAME_SIZE + headerSize

    private var listener: Listener? = null
    private lateinit var filePath: String
    /**
     * Index of the next packet to send; prepareUpgrade resets it to 0 and an error reply can move
     * it back.
     */
    private var packetIndex = 0
    var packetCount = 0
    var fileSize = 0
    /**
     * Holds one packet's data, checksum and CR LF before they are copied in after the header.
     */
    var packetBuffer = ByteArray(FRAME_SIZE)
    var fileData: ByteArray? = null
    private val frameDecoder = FrameDecoder()
    /**
     * Position in the handshake; while it is null, onDataReceived cancels the resend but otherwise
     * ignores the reply.
     */
    var currentStep: UpdateStep? = null
    /**
     * The pending resend for the last frame; sendFrame replaces it, and it is cleared when an AT+
     * reply arrives or the update stops.
     */
    private var retryTask: TimerTask? = null
    private val mutex = Any()

    fun setListener(delegate: Listener) {
        this.listener = delegate
    }

    fun setFilePath(filePath: String) {
        this.filePath = filePath
    }

    fun queryVersion() {
        // NO sends the reply to the else branch of onDataReceived, which parses it and reports the
        // version.
        currentStep = UpdateStep.NO
        sendFrame(UpdateStep.VER.command.toByteArray(), 0)
    }

    fun beginUpdate() {
        currentStep = UpdateStep.UPDATE_VER1
        sendFrame(UpdateStep.UPDATE_VER1.command.toByteArray(), 0)
        listener?.onReady()
    }

    /**
     * Cancels any pending resend, resets all transfer state and reports STOP through onError.
     */
    fun stopUpdate() {
        synchronized(mutex) {
            retryTask?.cancel()
            retryTask = null
        }
        prepareUpgrade(false)
        listener?.onError("STOP")
    }

    /**
     * When fired, the task first schedules its own successor with tryTimes one higher and then
     * resends. The identity check makes a task that was cancelled or replaced do nothing, so only
     * one chain of resends runs.
     */
    fun createRetryTask(sendData: ByteArray, flag: Int, tryTimes: Int, log: String): TimerTask {
        return object : TimerTask() {
            override fun run() {
                synchronized(mutex) {
                    if (retryTask !== this) return
                    retryTask = createRetryTask(sendData, flag, tryTimes + 1, log)
                    retryTask?.let { TaskScheduler.getInstance().schedule(it, 2000) }
                }
                listener?.onSend(sendData, flag)
                Logger.getDefault().debug("$TAG:retry(${tryTimes})-$log")
            }
        }
    }

    /**
     * Any earlier pending resend is cancelled first, so only the latest frame is repeated. flag
     * goes to onSend unchanged: 0 for commands, 1 for data packets.
     */
    fun sendFrame(byteArray: ByteArray, flag: Int, tag: String? = null) {
        synchronized(mutex) {
            retryTask?.cancel()
            retryTask = null
        }
        val logStr = tag ?: ""
        retryTask = createRetryTask(byteArray, flag, 0, logStr)
        retryTask?.let { TaskScheduler.getInstance().schedule(it, 2000) }
        listener?.onSend(byteArray, flag)
        Logger.getDefault().debug("$TAG:send-$tag")
    }

    fun onDataReceived(datas: ByteArray) {
        // decode can return null until a complete frame has been assembled, and nothing happens
        // until then.
        val recv = frameDecoder.decode(datas) ?: return
        val txt = String(recv)
        Logger.getDefault().debug("$TAG:recv-$txt")
        // Only replies containing AT+ stop the resend; anything else leaves it running.
        if (!txt.contains("AT+")) return

        synchronized(mutex) {
            retryTask?.cancel()
            retryTask = null
        }
        // In the handshake steps, an ok reply advances one step and sends that step's command.
        when (val step = currentStep ?: return) {
            UpdateStep.UPDATE_VER1 -> {
                if (step.isOk(txt)) {
                    currentStep = UpdateStep.UPDATE_BOOT
                    sendFrame(
                        currentStep!!.command.toByteArray(), 0, "UPDATE_BOOT:" + currentStep!!.command
                    )
                }
            }

            UpdateStep.UPDATE_BOOT -> {
                if (step.isOk(txt)) {
                    currentStep = UpdateStep.UPDATE_KEY
                    sendFrame(
                        currentStep!!.command.toByteArray(), 0, "UPDATE_KEY:" + currentStep!!.command
                    )
                }
            }

            UpdateStep.UPDATE_KEY -> {
                if (step.isOk(txt)) {
                    currentStep = UpdateStep.UPDATE_WAIT
                    // The step becomes UPDATE_WAIT at once, so further replies fall through.
                    // UPDATE_VER2 is sent after 1000 ms only if nothing, such as stopUpdate, has
                    // moved the step off UPDATE_WAIT in the meantime.
                    TaskScheduler.getInstance().schedule(object : TimerTask() {
                        override fun run() {
                            if (currentStep == UpdateStep.UPDATE_WAIT) {
                                currentStep = UpdateStep.UPDATE_VER2
                                sendFrame(
                                    currentStep!!.command.toByteArray(), 0, "UPDATE_VER2:" + UpdateStep.UPDATE_VER2.command
                                )
                            }
                        }
                    }, 1000)
                }
            }

            UpdateStep.UPDATE_VER2 -> {
                if (step.isOk(txt)) {
                    prepareUpgrade(true)
                    // prepareUpgrade sets UPDATE_SEND on success but resets to NO when the file
                    // can't be read, so the first packet goes out only on success.
                    if (currentStep == UpdateStep.UPDATE_SEND) sendNextPacket()
                } else if (step.isError(txt)) {
                    currentStep = UpdateStep.NO
                    listener?.onError("failed to enter upgrade mode")
                }
            }

            UpdateStep.UPDATE_SEND -> {
                if (step.isOk(txt)) {
                    sendNextPacket()
                } else if (step.isError(txt)) {
                    try {
                        // The reply begins with AT+ERR -n, which is nine characters, so characters
                        // 9 to 11 are the three-digit packet number to resend from; for example,
                        // AT+ERR -n007 sets packetIndex to 7.
                        val packetNumber = txt.substring(9, 12)
                        packetIndex = packetNumber.toInt()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // If the number can't be parsed, step back one so the packet just sent
                        // goes again.
                        packetIndex--
                    }
                    sendNextPacket()
                }
            }

            else -> {
                if (UpdateStep.VER.isOk(txt)) {
                    var firmwareVendor: String? = null
                    var firmwareVersion: Int = -1
                    try {
                        // Vendor is the text between -h and the space before -v, and version is
                        // the text between -v and the CR; for example, AT+OK -b0 -hABC -v12\r
                        // gives ABC and 12. A missing or non-numeric version leaves -1 but still
                        // reports the vendor.
                        firmwareVendor = txt.substring(txt.indexOf("-h") + "-h".length, txt.indexOf("-v") - " ".length)
                        try {
                            val strVersion = txt.substring(txt.indexOf("-v") + "-v".length, txt.indexOf("\r"))
                            firmwareVersion = Integer.parseInt(strVersion)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (firmwareVendor != null) {
                        listener?.onVersion(firmwareVendor, firmwareVersion)
                    }
                }
            }
        }
    }

    fun sendNextPacket() {
        // 已到最后一包
        if (packetIndex > packetCount - 1) {
            listener?.onProgress(100)
            listener?.onComplete()
            prepareUpgrade(false)
            return
        }
        // For example, packet 5 of 20 reports 25.
        val progress = (packetIndex.toDouble() / packetCount * 100).toInt()
        listener?.onProgress(progress)
        // 格式：AT+UPDATA -f10000 -n108 -dxxxxxxxxxxxxxxxxxxxx
        val frame = ByteArray(bufferSize)
        // For example, a 1000-byte file at packet 3 gives AT+UPDATA -f01000 -n003 -d.
        val header = String.format(Locale.US, "AT+UPDATA -f%05d -n%03d -d", fileSize, packetIndex)
        var lastIndex = 0
        header.toByteArray().forEachIndexed { i, b ->
            frame[lastIndex + i] = b
        }
        lastIndex += header.toByteArray().size
        // The sum of the 256 unsigned data bytes is at most 256 × 255 = 65280, so it fits the two
        // bytes written below, high byte first.
        var checkSum = 0
        if (fileData != null) {
            // bytes past the end of the file are padded with 0xFF
            for (i in 0..MAX_INDEX) {
                val dataPos = packetIndex * PACKET_SIZE + i
                // For example, with a 1000-byte file packet 3 covers positions 768 to 1023, so
                // 1000 to 1023 are padding.
                if (dataPos > fileData!!.size - 1) {
                    packetBuffer[i] = 0xFF.toByte()
                    checkSum += 0xFF and 0xFF
                } else {
                    packetBuffer[i] = fileData!![dataPos]
                    checkSum += packetBuffer[i].toInt() and 0xFF
                }
            }
        }
        packetBuffer[PACKET_SIZE] = (checkSum shr 8 and 0xFF).toByte()
        packetBuffer[PACKET_SIZE + 1] = (checkSum shr 0 and 0xFF).toByte()
        packetBuffer[PACKET_SIZE + 2] = 0x0D
        packetBuffer[PACKET_SIZE + 3] = 0x0A
        for (i in 0 until FRAME_SIZE) {
            frame[lastIndex + i] = packetBuffer[i]
        }
        sendFrame(frame, 1, "UPDATE_SEND:$header")
        // Incremented after sending, so an OK reply for this packet sends the next one.
        packetIndex++
    }

    /**
     * With true, switches to UPDATE_SEND, loads the whole file and rounds the packet count up
     * (1000 bytes gives 4); any failure falls back to the reset branch and reports an error. With
     * false, clears the transfer state and returns to NO. Both paths restart from packet 0 with an
     * empty buffer.
     */
    fun prepareUpgrade(isStart: Boolean) {
        if (isStart) {
            currentStep = UpdateStep.UPDATE_SEND
            try {
                val file = File(filePath)
                val len = file.length()
                packetCount = Math.ceil((len / PACKET_SIZE.toDouble())).toInt()
                // 获取字节数组
                fileData = CodecUtils.readFileBytes(filePath) ?: throw IllegalStateException("firmware file not readable")
                fileSize = len.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                prepareUpgrade(false)
                listener?.onError("failed to read firmware file")
                return
            }
        } else {
            currentStep = UpdateStep.NO
            packetCount = 0
            fileData = null
            fileSize = 0
        }
        packetIndex = 0
        packetBuffer = ByteArray(FRAME_SIZE)
        Logger.getDefault().debug(String.format("999 initFirmwareInfo total = %d= %d= %d", packetCount, fileSize, fileData?.size ?: 0))
    }

    /**
     * onSend must deliver the bytes to the device; onVersion gets -1 when no version number could
     * be read.
     */
    interface Listener {
        fun onError(msg: String)
        fun onComplete()
        fun onReady()
        fun onProgress(progress: Int)
        fun onVersion(name: String, ver: Int)
        fun onSend(datas: ByteArray, flag: Int)
    }
}
