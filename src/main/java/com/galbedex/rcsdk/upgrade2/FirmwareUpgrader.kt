/*
 * Drives a firmware upgrade over a byte link: it builds command frames, hands each to
 * UpgradeListener.onSendData, and reacts in onReceive to the device's replies. Long frames are
 * PACKAGE_HEADER_BUF, a command byte, a length byte, the payload and a trailing checksum from
 * CodecUtils.computeXorChecksum. Replies no longer than the header are dispatched on their first
 * byte. beginUpgrade sets isUpgrading and picks its first step from pendingMode, which earlier
 * A0/A1 or C0/C1 replies leave behind. After an E5 reply the size frame goes out; each C5 reply
 * then sends the next 2048-byte chunk, 55 resends the last one, and AA resets the transfer state.
 */
package com.galbedex.rcsdk.upgrade2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.TaskScheduler
import com.galbedex.rcsdk.util.Logger
import java.io.File
import kotlin.math.ceil

/**
 * isRemoteControl selects the A-series commands (A0/A1/A5/EA) over the C-series ones (C0/C1/C2);
 * isH12 only matters on the remote-control path, where it chooses EA over A5 both for the boot
 * request and for which reply is handled.
 */
class FirmwareUpgrader(private val PACKAGE_HEADER_BUF: ByteArray, private val isRemoteControl: Boolean,private val isH12: Boolean) {
    /**
     * Set only by beginUpgrade and cleared by startUpgrade and the AA reply; while false, accepted
     * A0/A1/C0/C1 replies only record pendingMode and are forwarded to the listener.
     */
    private var isUpgrading = false
    /**
     * 1 after an accepted A1/C1 reply outside an upgrade, 0 after an accepted A0/C0 one or AA.
     */
    private var pendingMode = 0
    private var filePath: String? = null
    /**
     * Index of the next chunk a C5 reply sends; it runs from 0 up to totalPackets, and a 55 reply
     * steps it back one to resend.
     */
    private var packetIndex = 0
    /**
     * Set only by sendFileSize; until then it is 0, so sendFileChunk treats every index as past
     * the end and only reports 100.
     */
    private var totalPackets = 0
    private var fileData: ByteArray? = null
    private var listener: UpgradeListener? = null
    /**
     * 2048 data bytes plus one checksum byte; the same array is refilled for each chunk and passed
     * to onSendData, and AA replaces it with a fresh one.
     */
    private var packetBuffer: ByteArray = ByteArray(2049)

    fun setListener(delegate: UpgradeListener?) {
        listener = delegate
    }

    /**
     * Frame of header, 0xEA, length 4, the bytes of "ABCD" and the checksum, hence header + 3 + 4
     * bytes; onReceive sends it when an H12 remote control replies EA with 8 in the byte after the
     * command.
     */
    fun sendVerifyPacket() {
        val data = ByteArray(PACKAGE_HEADER_BUF.size + 3 + 4)
        var offset = 0
        System.arraycopy(PACKAGE_HEADER_BUF, offset, data, 0, PACKAGE_HEADER_BUF.size)
        offset += PACKAGE_HEADER_BUF.size
        data[offset++] = 0xEA.toByte()
        data[offset++] = 4.toByte()
        val tag = "ABCD".toByteArray()
        System.arraycopy(tag, 0, data, offset, tag.size)
        offset += tag.size
        // The checksum slot is still zero when the whole frame goes to computeXorChecksum, and the
        // result fills that last slot; every header frame here is built this way.
        data[offset] = CodecUtils.computeXorChecksum(data)
        listener?.onSendData(data)
    }

    fun getPackageHeader(): ByteArray { return PACKAGE_HEADER_BUF }

    fun isH12Mode() :Boolean { return isH12 }

    /**
     * Sends the same A1/C1 52 01 frame as sendEnterUpgradeMode but first clears isUpgrading, so an
     * accepted reply only records pendingMode 1 and reaches onCommandWithData instead of switching
     * to guidance mode.
     */
    fun startUpgrade() {
        isUpgrading = false
        val data = ByteArray(PACKAGE_HEADER_BUF.size + 5)
        var offset = 0
        System.arraycopy(PACKAGE_HEADER_BUF, offset, data, 0, PACKAGE_HEADER_BUF.size)
        offset += PACKAGE_HEADER_BUF.size
        data[offset++] = if (isRemoteControl) 0xA1.toByte() else 0xC1.toByte()
        data[offset++] = 2.toByte()
        data[offset++] = 0x52.toByte()
        data[offset++] = 0x01.toByte()
        data[offset] = CodecUtils.computeXorChecksum(data)
        listener?.onSendData(data)
    }

    fun sendFileChunk() {
        // With totalPackets 3, indices 0 to 2 build chunks; index 3 or more only reports 100.
        if (packetIndex > totalPackets - 1) {
            listener?.onProgress(100)
            return
        }

        // The file is read only when building chunk 0, which includes a resend of chunk 0. When it
        // cannot be read, nothing is sent.
        if (packetIndex == 0) {
            try {
                fileData = this.filePath.let { CodecUtils.readFileBytes(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
        }
        // If nothing was cached, or the read gave null, no chunk is built or sent.
        if (fileData == null) return
        val chunkSize = 2048
        // The last chunk is padded with zeros; the final byte of the buffer holds the checksum
        fileData?.let {
            // Example: a 5000-byte file at index 2 starts at 4096, copies bytes 4096 to 4999 (904
            // bytes) and zero-fills the remaining 1144.
            val start = packetIndex * chunkSize
            for (i in 0 until chunkSize) {
                val pos = start + i
                if (pos > it.size-1) {
                    packetBuffer[i] = 0.toByte()
                } else {
                    packetBuffer[i] = it[pos]
                }
            }
        }
        // The buffer is reused, so the previous chunk's checksum is cleared before the whole
        // 2049-byte buffer goes to computeXorChecksum.
        packetBuffer[2048] = 0.toByte()
        packetBuffer[2048] = CodecUtils.computeXorChecksum(packetBuffer)
        listener?.onSendData(packetBuffer)
    }


    /**
     * Works from the file's length on disk, not from fileData. A null filePath makes File throw,
     * which the catch swallows, so nothing is sent and totalPackets is unchanged.
     */
    fun sendFileSize() {
        try {
            val size = File(filePath).length()
            // Rounds up: 5000 bytes gives 2.44, so 3 chunks.
            totalPackets = ceil(size.toDouble() / 2048).toInt()
            // Frame 5E, size bits 8 to 15, size bits 0 to 7, whole 2048-byte blocks rounded down,
            // E5; for 5000 = 0x1388 that is 5E 13 88 02 E5, one block fewer than totalPackets, and
            // size bits above 15 are not sent.
            val packet = byteArrayOf(0x5E.toByte(), ((size shr 8).toByte()) , ((size and 0xFF).toByte()), ((size / 2048).toByte()), 0xE5.toByte())
            listener?.onSendData(packet)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * pendingMode 1 goes straight to guidance mode after onModeSwitch; 0 sends the A1/C1 request,
     * whose accepted reply then leads to guidance mode because isUpgrading is now true.
     */
    fun beginUpgrade() {
        Logger.getDefault().debug("开始升级:${filePath}")
        isUpgrading = true
        when (pendingMode) {
            1 -> {
                listener?.onModeSwitch()
                enterGuidanceMode()
            }
            0 -> sendEnterUpgradeMode()

        }
    }

    /**
     * Long A0/A1/C0/C1/C2 replies, and A5/EA replies with 2 after the command, have the two bytes
     * after command and length copied, so they must be at least header + 4 bytes.
     */
    fun onReceive(datas: ByteArray) {
        if (datas.size > PACKAGE_HEADER_BUF.size) {
            if (isRemoteControl) {
                if (datas[PACKAGE_HEADER_BUF.size] == 0xA1.toByte()) {
                    Logger.getDefault().debug("升级 收到 A1")
                    val code = ByteArray(2)
                    System.arraycopy(datas, PACKAGE_HEADER_BUF.size + 2, code, 0, 2)
                    if(code[0].toInt()==0x4E && code[1].toInt() == 0x4F){
                        //返回之前的指令执行失败，发回来的什么指令就反馈什么指令
                        listener?.onCommand(0xA1.toByte())
                    }else{
                        // Any pair other than 0x4E 0x4F counts as accepted: during an upgrade it
                        // moves to guidance mode, otherwise it stores pendingMode 1 for the next
                        // beginUpgrade.
                        if (isUpgrading) {
                            listener?.onModeSwitch()
                            enterGuidanceMode()
                        } else {
                            pendingMode = 1
                            listener?.onCommandWithData(0xA1.toByte(),datas)
                        }
                    }
                } else if (datas[PACKAGE_HEADER_BUF.size] == 0xA0.toByte()) {
                    Logger.getDefault().debug("升级 收到 A0")
                    val code = ByteArray(2)
                    System.arraycopy(datas, PACKAGE_HEADER_BUF.size + 2, code, 0, 2)
                    if(code[0].toInt()==0x4E && code[1].toInt() == 0x4F){
                        //返回之前的指令执行失败，发回来的什么指令就反馈什么指令
                        listener?.onCommand(0xA0.toByte())
                        Logger.getDefault().debug("升级 收到 A0 失败")
                    }else{
                        // An accepted A0 during an upgrade sends the boot request; outside one it
                        // stores pendingMode 0.
                        if (isUpgrading) {
                            enterUpgradeMode()
                        } else {
                            pendingMode = 0
                            listener?.onCommandWithData(0xA0.toByte(),datas)
                        }
                    }
                } else if (datas[PACKAGE_HEADER_BUF.size] == 0xA5.toByte()) {
                    Logger.getDefault().debug("升级 收到 A5")
                    // A5 is handled only for non-H12 remote controls and EA only for H12 ones,
                    // matching what enterUpgradeMode sends; only replies with 2 after the command
                    // are read.
                    if(!isH12Mode()){
                        if (datas[PACKAGE_HEADER_BUF.size + 1]==2.toByte()){
                            val code = ByteArray(2)
                            System.arraycopy(datas, PACKAGE_HEADER_BUF.size + 2, code, 0, 2)
                            if (code[0].toInt() == 0x4F && code[1].toInt()==0x4B){
                                // A 0x4F 0x4B reply schedules the A1 request with a delay argument
                                // of 1000 instead of sending it at once.
                                TaskScheduler.getInstance().schedule({ sendEnterUpgradeMode() }, 1000)
                            }else if(code[0].toInt() == 0x4E && code[1].toInt()==0x4F){
                                // A failed A5 reaches the listener as 0xEA, the same code as a
                                // failed EA.
                                listener?.onCommand(0xEA.toByte())
                            }
                        }
                    }
                }else if (datas[PACKAGE_HEADER_BUF.size] == 0xEA.toByte()) {
                    Logger.getDefault().debug("升级 收到 EA")
                    if(isH12Mode()){
                        when (datas[PACKAGE_HEADER_BUF.size + 1]) {
                            2.toByte() -> {
                                val code = ByteArray(2)
                                System.arraycopy(datas, PACKAGE_HEADER_BUF.size + 2, code, 0, 2)
                                if (code[0].toInt() == 0x4F && code[1].toInt() == 0x4B) {
                                    TaskScheduler.getInstance().schedule({ sendEnterUpgradeMode() }, 1000)
                                } else if (code[0].toInt() == 0x4E && code[1].toInt() == 0x4F) {
                                    listener?.onCommand(0xEA.toByte())
                                }
                            }
                            8.toByte() -> sendVerifyPacket()
                            else -> {}
                        }
                    }
                }
            } else {
                // Mirrors the remote-control branch with C1, C0 and C2 in place of A1, A0 and
                // A5/EA, and with no H12 check.
                if (datas[PACKAGE_HEADER_BUF.size] == 0xC1.toByte()) {
                    Logger.getDefault().debug("升级 收到 C1")
                    val code = ByteArray(2)
                    System.arraycopy(datas, PACKAGE_HEADER_BUF.size + 2, code, 0, 2)
                    if(code[0].toInt()==0x4E && code[1].toInt() == 0x4F){
                        //返回之前的指令执行失败，发回来的什么指令就反馈什么指令
                        listener?.onCommand(0xC1.toByte())
                    }else{
                        if (isUpgrading) {
                            listener?.onModeSwitch()
                            enterGuidanceMode()
                        } else {
                            pendingMode = 1
                            listener?.onCommandWithData(0xC1.toByte(),datas)
                        }
                    }
                } else if (datas[PACKAGE_HEADER_BUF.size] == 0xC0.toByte()) {
                    Logger.getDefault().debug("升级 收到 C0")
                    val code = ByteArray(2)
                    System.arraycopy(datas, PACKAGE_HEADER_BUF.size + 2, code, 0, 2)
                    if(code[0].toInt()==0x4E && code[1].toInt() == 0x4F){
                        //返回之前的指令执行失败，发回来的什么指令就反馈什么指令
                        listener?.onCommand(0xC0.toByte())
                    }else{
                        if (isUpgrading) {
                            enterUpgradeMode()
                        } else {
                            pendingMode = 0
                            listener?.onCommandWithData(0xC0.toByte(),datas)
                        }
                    }
                } else if (datas[PACKAGE_HEADER_BUF.size] == 0xC2.toByte()) {
                    Logger.getDefault().debug("升级 收到 C2")
                    val code = ByteArray(2)
                    System.arraycopy(datas, PACKAGE_HEADER_BUF.size + 2, code, 0, 2)
                    if (code[0].toInt() == 0x4F && code[1].toInt()==0x4B){
                        TaskScheduler.getInstance().schedule({ sendEnterUpgradeMode() }, 1000)
                    }else if(code[0].toInt() == 0x4E && code[1].toInt()==0x4F){
                        listener?.onCommand(0xC2.toByte())
                    }
                }
            }
        } else {
            when (datas[0]) {
                0x55.toByte() -> {
                    Logger.getDefault().debug("升级 收到 55")
                    // packetIndex already points past the last chunk sent, so stepping back
                    // resends it and the increment restores the index; no progress is reported.
                    packetIndex -= 1
                    sendFileChunk()
                    packetIndex += 1
                }
                0xAA.toByte() -> {
                    Logger.getDefault().debug("升级 收到 AA")
                    // Clears every transfer field, so the next upgrade starts at chunk 0 and
                    // rereads the file; filePath, the listener and the constructor flags are kept.
                    listener?.onFinished()
                    isUpgrading = false
                    pendingMode = 0
                    packetIndex = 0
                    totalPackets = 0
                    fileData = null
                    packetBuffer = ByteArray(2049)
                }
                0xC5.toByte() -> {
                    Logger.getDefault().debug("升级 收到 C5")
                    // The chunk goes out before the index moves on. With totalPackets 3, three C5
                    // replies report 33, 66 and 100; a fourth sends nothing, reports 100 from
                    // sendFileChunk and leaves the index at 3.
                    sendFileChunk()
                    if (packetIndex < totalPackets) {
                        packetIndex += 1
                        val progress = (packetIndex.toDouble() / totalPackets * 100).toInt()
                        listener?.onProgress(progress)
                    }
                }
                0xE5.toByte() -> {
                    Logger.getDefault().debug("升级 收到 E5")
                    // The size frame also sets totalPackets, which later C5 replies depend on.
                    sendFileSize()
                }
            }
        }
    }

    fun enterGuidanceMode() {
        // Sent bare, without PACKAGE_HEADER_BUF or a computed checksum, like the size frame.
        val data = byteArrayOf(0x5F.toByte(), 0x00.toByte(), 0x00.toByte(), 0xF5.toByte())
        listener?.onSendData(data)
        Logger.getDefault().debug("升级3 进入引导模式")
    }

    /**
     * Remote controls send EA (H12) or A5 with length 4 and "BOOT"; other devices send C2 with
     * length 2 and AB CD. onReceive answers a 0x4F 0x4B reply to either with a delayed
     * sendEnterUpgradeMode.
     */
    fun enterUpgradeMode() {
        Logger.getDefault().debug("升级1 进入升级模式")
        if (isRemoteControl) {
            val data = ByteArray(PACKAGE_HEADER_BUF.size + 3 + 4)
            var offset = 0
            System.arraycopy(PACKAGE_HEADER_BUF, offset, data, 0, PACKAGE_HEADER_BUF.size)
            offset += PACKAGE_HEADER_BUF.size
            data[offset++] = if(isH12Mode()) 0xEA.toByte() else 0xA5.toByte()
            data[offset++] = 4.toByte()
            val tag = "BOOT".toByteArray()
            System.arraycopy(tag, 0, data, offset, tag.size)
            offset += tag.size
            data[offset] = CodecUtils.computeXorChecksum(data)
            listener?.onSendData(data)
            Logger.getDefault().debug("升级1 进入升级模式 - RC")
        } else {
            val data = ByteArray(PACKAGE_HEADER_BUF.size + 3 + 2)
            var offset = 0
            System.arraycopy(PACKAGE_HEADER_BUF, offset, data, 0, PACKAGE_HEADER_BUF.size)
            offset += PACKAGE_HEADER_BUF.size
            data[offset++] = 0xC2.toByte()
            data[offset++] = 2.toByte()
            data[offset++] = 0xAB.toByte()
            data[offset++] = 0xCD.toByte()
            data[offset] = CodecUtils.computeXorChecksum(data)
            listener?.onSendData(data)
            Logger.getDefault().debug("升级1 进入升级模式 - SKY")
        }
    }

    /**
     * Unlike startUpgrade it leaves isUpgrading as is, so during an upgrade the accepted A1/C1
     * reply leads to guidance mode.
     */
    fun sendEnterUpgradeMode() {
        val data = ByteArray(PACKAGE_HEADER_BUF.size + 5)
        var offset = 0
        System.arraycopy(PACKAGE_HEADER_BUF, offset, data, 0, PACKAGE_HEADER_BUF.size)
        offset += PACKAGE_HEADER_BUF.size
        data[offset++] = if (isRemoteControl) 0xA1.toByte() else 0xC1.toByte()
        data[offset++] = 2.toByte()
        data[offset++] = 0x52.toByte()
        data[offset++] = 0x01.toByte()
        data[offset] = CodecUtils.computeXorChecksum(data)
        listener?.onSendData(data)
        Logger.getDefault().debug("升级2 进入升级模式")
    }

    /**
     * onCommand receives the code of a failed request; onCommandWithData receives the whole
     * accepted A0/A1/C0/C1 reply that arrives outside an upgrade.
     */
    interface UpgradeListener {
        fun onProgress(progress: Int)
        fun onModeSwitch()
        fun onFinished()
        fun onSendData(data: ByteArray)
        fun onCommand(command: Byte)
        fun onCommandWithData(command:Byte, datas:ByteArray)
    }

    /**
     * Read by sendFileSize for the size and by sendFileChunk at chunk 0 for the contents.
     */
    fun setFilePath(filePath: String) {
        this.filePath = filePath
    }
}
