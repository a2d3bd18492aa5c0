/*
 * Sends commands to an AI camera module over a link that a subclass provides, and turns the
 * module's incoming byte stream back into results and push events. Each public get or set method
 * builds an AiCameraCmd with a wrapped sequence number and its own payload layout. sendCmdData
 * then enqueues it in the shared AsyncRequestQueue, together with a ResponseMatcher and an adapter
 * that converts the raw reply into the caller's type. receiveData feeds raw bytes to one parser.
 * Every completed frame is first offered to the queue, where it may complete a pending request,
 * and is then checked for unsolicited target, precise-landing and attitude messages for the
 * listeners. Results and events are posted through CallbackDispatcher rather than called directly.
 */
package com.galbedex.rcsdk.aicamera

import com.galbedex.rcsdk.async.AsyncRequestQueue
import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DataAbortException
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.payload.AITarget
import com.galbedex.rcsdk.common.payload.AIVersion
import com.galbedex.rcsdk.common.payload.SkyAiCamFCAttitudeListener
import com.galbedex.rcsdk.common.payload.SkyAiCamMsgListener
import com.galbedex.rcsdk.common.payload.TrackStatus
import com.galbedex.rcsdk.common.payload.VideoStreamType
import com.galbedex.rcsdk.internal.payload.SKYAIISPParameter
import com.galbedex.rcsdk.internal.payload.SKYAIMeteringParameter
import com.galbedex.rcsdk.util.Logger

/**
 * Subclasses supply writeData and isConnected. The base keeps one sequence counter, one parser and
 * one request queue, and every command shares them.
 */
abstract class AiCameraCore {
    /**
     * Sequence numbers are taken modulo this value, so the numbers sent run from 0 to 65534. For
     * example, when seq reaches 65535 the command carries 0.
     */
    private val MAX_SEQ = 0xFFFF

    /**
     * Invoked only from the action that sendCmdData hands to the request queue, with the bytes
     * produced by AiCameraCmd.toBytes().
     */
    abstract fun writeData(cmd: ByteArray)

    /**
     * Checked once per command in sendCmdData. When it returns false, the callback fails with
     * DisconnectException and nothing is enqueued or written.
     */
    abstract fun isConnected(): Boolean

    /**
     * Receives roll, pitch, yaw and yawCoor decoded from frames with controlId 0x22. The field is
     * read when the dispatched task runs, not when the frame is parsed.
     */
    var onSkyAiCamFCAttitudeListener: SkyAiCamFCAttitudeListener? = null

    /**
     * Receives the single-target, multi-target and precise-landing events that receiveData
     * decodes.
     */
    var onSkyAiCamMsgListener: SkyAiCamMsgListener? = null

    /**
     * Incremented after each use. The value sent is seq modulo MAX_SEQ.
     */
    private var seq = 0
    /**
     * One instance serves every receiveData call. feed returns null for each byte that does not
     * complete a command.
     */
    private val parser = AiCameraCmdParser()

    /**
     * Every trace goes to the error level of the default Logger, including routine hex dumps of
     * traffic.
     */
    private fun printLog(log: String) {
        Logger.getDefault().error(log)
    }

    var isDebug = true

    /**
     * 获取图传模块 AI 数据（多目标跟踪等）开关状态
     * @param callback 回调，正确性获得 `true` 代表已经开启，`false` 代表已经关闭, 错误获得错误信息
     */
    fun getAIEnable(callback: CompletionCallbackWith<Boolean>) {
        // Empty payload. GetAiEnableCallback reads payload byte 2 of the reply, and 0x01 means
        // enabled.
        val data = byteArrayOf()
        sendCmdData(
            AiCameraCmd(
                (seq++) % MAX_SEQ, 4, 9, data
            ), GetAiEnableCallback(callback)
        )
    }

    /**
     * Holds the requests built by sendCmdData. receiveData delivers every parsed frame to it, and
     * release shuts it down.
     */
    private val asyncRequestHandler = AsyncRequestQueue<AiCameraCmd>()

    /**
     * 获取图传模块 HDR 状态
     * @param callback 回调，正确性获得 `true` 代表已经开启，`false` 代表已经关闭, 错误获得错误信息
     */
    fun getHDREnable(callback: CompletionCallbackWith<Boolean>) {
        val data = byteArrayOf()
        sendCmdData(
            AiCameraCmd(
                (seq++) % MAX_SEQ, 4, 9, data
            ), GetHdrEnableCallback(callback)
        )
    }

    /**
     * 获取图传模块 ISP 参数
     * @param callBack 回调
     */
    fun getISPParameter(callBack: CompletionCallbackWith<SKYAIISPParameter>) {
        // Ten zero bytes, the same length that setISPParameter sends. GetIspParameterCallback
        // reads the fields back from offsets 1 to 7 of the reply.
        val data = byteArrayOf(
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        )
        sendCmdData(
            AiCameraCmd(
                (seq++) % MAX_SEQ, 10, 4, data
            ), GetIspParameterCallback(callBack)
        )
    }

    /**
     * 获取图传模块安装角度
     * @param callback 回调，正确性获得数值，错误获得错误信息
     */
    fun getInstallationAngle(callback: CompletionCallbackWith<Int>) {
        // GetInstallationAngleCallback returns reply byte 2 as the angle.
        val data = byteArrayOf()
        sendCmdData(
            AiCameraCmd(
                (seq++) % MAX_SEQ, 3, 9, data
            ), GetInstallationAngleCallback(callback)
        )
    }

    /**
     * 获取图传模块测光参数
     * @param callBack 回调
     */
    fun getMeteringParameter(callBack: CompletionCallbackWith<SKYAIMeteringParameter>) {
        // A leading 1 followed by thirteen zero bytes. setMeteringParameter sends the same 14-byte
        // length with a leading 2.
        val data = byteArrayOf(
            1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        )
        sendCmdData(
            AiCameraCmd(
                (seq++) % MAX_SEQ, 14, 7, data
            ), GetMeteringParameterCallback(callBack)
        )
    }

    /**
     * 获取图传模块跟踪目标画面复位时间
     * @param callBack 回调
     */
    fun getResetTargetFrame(callBack: CompletionCallbackWith<Int>) {
        // Four bytes, matching setResetTargetFrame. Reply byte 1 becomes the result.
        val data = byteArrayOf(
            0, 0, 0, 0
        )
        sendCmdData(
            AiCameraCmd(
                (seq++) % MAX_SEQ, 4, 5, data
            ), GetResetTargetFrameCallback(callBack)
        )
    }

    /**
     * 获取图传模块 AI 版本信息
     * @param callback 正确性获得数值，错误获得错误信息
     */
    fun getVersion(callback: CompletionCallbackWith<AIVersion>) {
        // GetVersionCallback turns reply bytes 1 to 6 into two dotted, three-part version strings.
        val data = byteArrayOf(
            3, 0, 0, 0, 0, 0, 0, 0
        )
        sendCmdData(AiCameraCmd((seq++) % MAX_SEQ, 8, 9, data), GetVersionCallback(callback))
    }

    /**
     * Parses an arbitrary chunk of link bytes. Each completed frame goes to the request queue
     * first, so it can complete a waiting request. The same frame is then checked for push
     * messages by controlId 2, 6 and 0x22. One catch around the whole loop handles any exception,
     * so a failure stops the rest of the chunk.
     */
    fun receiveData(data: ByteArray) {
        try {
            printLog("${ByteConverter.toHex(data)} len:${data.size}")
            for (byte in data) {
                // A byte that does not finish a frame yields null and is skipped.
                val cmd = parser.feed(byte.toInt()) ?: continue
                asyncRequestHandler.deliverData(cmd)
                val payload = cmd.payload
                // controlId 2 carries tracking data. The first payload byte selects the layout:
                // 0x01 or 0x03 for one tracked target, 0x04 for a list of targets.
                if (cmd.controlId == 2 && payload != null && payload.isNotEmpty()) {
                    if (payload[0].toInt() == 0x01 || payload[0].toInt() == 0x03) {
                        // At least 19 bytes are needed: the fixed fields up to index 16 plus the
                        // target_x pair at 17 and 18. Shorter frames are dropped without any
                        // event.
                        if (payload.size < 19) {
                            continue
                        }
                        // Only currentX is a single byte. The remaining coordinates are unsigned
                        // little-endian 16-bit values in the range 0 to 65535.
                        val videoType = payload[1].toInt() and 0xFF

                        val currentX = payload[2].toInt() and 0xFF

                        // Low byte first. `and` and `shl` have the same precedence and group left
                        // to right, so the second term is (b4 and 0xFF) shl 8. Bytes 0x34, 0x12
                        // give 0x1234 = 4660.
                        val currentY = (payload[3].toInt() and 0xFF) or
                                (payload[4].toInt() and 0xFF shl 8)

                        val defaultX = (payload[5].toInt() and 0xFF) or
                                (payload[6].toInt() and 0xFF shl 8)

                        val defaultY = (payload[7].toInt() and 0xFF) or
                                (payload[8].toInt() and 0xFF shl 8)

                        val original_x1 = (payload[9].toInt() and 0xFF) or
                                (payload[10].toInt() and 0xFF shl 8)

                        val original_y1 = (payload[11].toInt() and 0xFF) or
                                (payload[12].toInt() and 0xFF shl 8)

                        val original_x2 = (payload[13].toInt() and 0xFF) or
                                (payload[14].toInt() and 0xFF shl 8)

                        val original_y2 = (payload[15].toInt() and 0xFF) or
                                (payload[16].toInt() and 0xFF shl 8)

                        var target_x = 0
                        var target_y = 0
                        var target_w = 0
                        var target_h = 0
                        // The target box needs bytes 17 to 24. If the payload ends earlier, the
                        // catch resets all four values to 0, including any already read.
                        try {
                            target_x = (payload[17].toInt() and 0xFF) or
                                    (payload[18].toInt() and 0xFF shl 8)

                            target_y = (payload[19].toInt() and 0xFF) or
                                    (payload[20].toInt() and 0xFF shl 8)
                            target_w = (payload[21].toInt() and 0xFF) or
                                    (payload[22].toInt() and 0xFF shl 8)

                            target_h = (payload[23].toInt() and 0xFF) or
                                    (payload[24].toInt() and 0xFF shl 8)

                        } catch (ignored: Exception) {
                            target_x = 0
                            target_y = 0
                            target_w = 0
                            target_h = 0
                        }

                        // Stays -1 when bytes 25 and 26 are absent. Otherwise it is the unsigned
                        // 16-bit value they hold.
                        var angle = -1
                        try {
                            angle = (payload[25].toInt() and 0xFF) or
                                    (payload[26].toInt() and 0xFF shl 8)
                        } catch (ignored: Exception) {
                        }

                        // 0x01 is reported as Tracking and 0x03 as Stop.
                        val trackStatus = if (payload[0].toInt() == 0x01) TrackStatus.Tracking else TrackStatus.Stop
                        // The decoded values are captured now, but the listener is looked up only
                        // inside the submitted task.
                        CallbackDispatcher.instance.submit {
                            onSkyAiCamMsgListener?.onSkyAiCamTarget(
                                trackStatus,
                                VideoStreamType.valueOf(videoType),
                                currentX,
                                currentY,
                                defaultX,
                                defaultY,
                                original_x1,
                                original_y1,
                                original_x2,
                                original_y2,
                                target_x,
                                target_y,
                                target_w,
                                target_h, angle
                            )
                        }
                    } else if (payload[0].toInt() == 0x04) {
                        val videoType = payload[1].toInt() and 0xFF
                        val videoStreamType = payload[2].toInt() and 0xFF
                        val num_targets = payload[3].toInt() and 0xFF
                        // Each target takes 12 bytes starting at offset 4, so num_targets = 3
                        // needs a payload of at least 40 bytes. A shorter payload throws out of
                        // this builder into the outer catch.
                        val targets = Array(num_targets) { i ->
                            val base = 4 + i * 12  // 每个目标从 payload 下标 4 开始，每12个字节一个
                            AITarget(
                                original_x1 = (payload[base].toInt() and 0xFF) or ((payload[base + 1].toInt() shl 8) and 0xFF00),
                                original_y1 = (payload[base + 2].toInt() and 0xFF) or ((payload[base + 3].toInt() shl 8) and 0xFF00),
                                original_x2 = (payload[base + 4].toInt() and 0xFF) or ((payload[base + 5].toInt() shl 8) and 0xFF00),
                                original_y2 = (payload[base + 6].toInt() and 0xFF) or ((payload[base + 7].toInt() shl 8) and 0xFF00),
                                track_id = (payload[base + 8].toInt() and 0xFF) or ((payload[base + 9].toInt() shl 8) and 0xFF00),
                                class_id = payload[base + 10].toInt() and 0xFF
                            ).also {
                                // 每个目标的最后一个字节不使用，但仍需在数据范围内
                                payload[base + 11]
                            }
                        }
                        CallbackDispatcher.instance.submit {
                            onSkyAiCamMsgListener?.onSkyAiCamMultiTarget(
                                videoType, VideoStreamType.valueOf(videoStreamType), num_targets, targets
                            )
                        }
                    }
                } else if (cmd.controlId == 6 && payload != null && payload.size >= 26) {
                    // Precise-landing frame of at least 26 bytes. control and id are single bytes.
                    // The twelve fields after them are unsigned little-endian 16-bit values at
                    // even offsets 2 to 24, so each ranges from 0 to 65535.
                    val control = payload[0].toInt() and 0xFF
                    val id = payload[1].toInt() and 0xFF
                    // 2.offset_x（2字节）
                    val offsetX =
                        (payload[2].toInt() and 0xFF) or
                                ((payload[3].toInt() shl 8) and 0xFF00)
                    // 4.offset_y（2字节）
                    val offsetY =
                        (payload[4].toInt() and 0xFF) or
                                ((payload[5].toInt() shl 8) and 0xFF00)
                    // 6.heal_angle（2字节）
                    val healAngle =
                        (payload[6].toInt() and 0xFF) or
                                ((payload[7].toInt() shl 8) and 0xFF00)
                    // 8.watch_angle（2字节）
                    val watchAngle =
                        (payload[8].toInt() and 0xFF) or
                                ((payload[9].toInt() shl 8) and 0xFF00)
                    // 10.roll_angle（2字节）
                    val rollAngle =
                        (payload[10].toInt() and 0xFF) or
                                ((payload[11].toInt() shl 8) and 0xFF00)
                    // 12.global_x（2字节）
                    val globalX =
                        (payload[12].toInt() and 0xFF) or
                                ((payload[13].toInt() shl 8) and 0xFF00)
                    // 14.global_y（2字节）
                    val globalY =
                        (payload[14].toInt() and 0xFF) or
                                ((payload[15].toInt() shl 8) and 0xFF00)
                    // 16.global_height（2字节）
                    val globalHeight =
                        (payload[16].toInt() and 0xFF) or
                                ((payload[17].toInt() shl 8) and 0xFF00)
                    // 18.locate_ok（2字节）
                    val locateOk =
                        (payload[18].toInt() and 0xFF) or
                                ((payload[19].toInt() shl 8) and 0xFF00)
                    // 20.calc_height（2字节）
                    val calcHeight =
                        (payload[20].toInt() and 0xFF) or
                                ((payload[21].toInt() shl 8) and 0xFF00)
                    // 22.filter_x（2字节）
                    val filterX =
                        (payload[22].toInt() and 0xFF) or
                                ((payload[23].toInt() shl 8) and 0xFF00)
                    // 24.filter_y（2字节）
                    val filterY =
                        (payload[24].toInt() and 0xFF) or
                                ((payload[25].toInt() shl 8) and 0xFF00)
                    // 使用 CallbackDispatcher 分发回调
                    CallbackDispatcher.instance.submit {
                        onSkyAiCamMsgListener?.onSkyAiCamPreciseLanding(
                            control,
                            id,
                            offsetX,
                            offsetY,
                            healAngle,
                            watchAngle,
                            rollAngle,
                            globalX,
                            globalY,
                            globalHeight,
                            locateOk,
                            calcHeight,
                            filterX,
                            filterY
                        )
                    }
                } else if (cmd.controlId == 0x22 && payload != null && payload.size >= 8) {
                    // Attitude fields are read as little-endian 16-bit values and then narrowed to
                    // Short, which makes them signed. Bytes 0xFE, 0xFF give -2, not 65534.
                    val roll = ((payload[0].toInt() and 0xFF) or ((payload[1].toInt() shl 8) and 0xFF00)).toShort()
                    val pitch = ((payload[2].toInt() and 0xFF) or ((payload[3].toInt() shl 8) and 0xFF00)).toShort()
                    val yaw = ((payload[4].toInt() and 0xFF) or ((payload[5].toInt() shl 8) and 0xFF00)).toShort()
                    val yawCoor = ((payload[6].toInt() and 0xFF) or ((payload[7].toInt() shl 8) and 0xFF00)).toShort()
                    CallbackDispatcher.instance.submit {
                        onSkyAiCamFCAttitudeListener?.onSkyAiCamFCAttitude(
                            roll.toInt(), pitch.toInt(), yaw.toInt(), yawCoor.toInt()
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Catching here ends work on this chunk. Bytes after the failing frame are not fed to
            // the parser in this call.
            Logger.getDefault().error("AiCameraCore:${e}")
        }
    }

    /**
     * 释放
     */
    fun release() {
        // Only the request queue is shut down. The parser, the sequence counter and the listeners
        // stay as they are.
        asyncRequestHandler.shutdown()
    }

    /**
     * 图传模块AI功能(多目标跟踪等) 开启/关闭
     * @param enable 是否打开功能
     * @param callback 回调
     */
    fun setAIEnable(enable: Boolean, callback: CompletionCallback?) {
        val data = byteArrayOf()
        sendCmdData(
            AiCameraCmd((seq++) % MAX_SEQ, 4, 9, data), SetAiEnableCallback(callback)
        )
    }

    /**
     * 设置获取飞控姿态信息开关
     * @param enable 是否打开功能
     * @param callback 回调
     */
    fun setFCAttitudeEnable(enable: Boolean, callback: CompletionCallback?) {
        // Two bytes: 0x03, then 0x01 or 0x00 depending on enable.
        val data = byteArrayOf(0x03, if (enable) 0x01.toByte() else 0x00.toByte())
        sendCmdData(
            AiCameraCmd((seq++) % MAX_SEQ, 2, 7, data),
            SetFcAttitudeEnableCallback(callback)
        )
    }

    /**
     * HDR 功能开启/关闭
     * @param enable 是否打开功能
     * @param callback 回调
     */
    fun setHDREnable(enable: Boolean, callback: CompletionCallback?) {
        val data = byteArrayOf()
        sendCmdData(
            AiCameraCmd((seq++) % MAX_SEQ, 4, 9, data), SetHdrEnableCallback(callback)
        )
    }

    /**
     * 设置图传模块ISP调节参数
     * @param ispParam ISP调节参数
     * @param callback 回调
     */
    fun setISPParameter(ispParam: SKYAIISPParameter, callback: CompletionCallback?) {
        // The layout mirrors the read in GetIspParameterCallback. A leading 0x01 comes first.
        // Offsets 1 to 7 hold the BLC enable, area and strength, the BMB enable and strength, and
        // the DC enable and strength. Bytes 8 and 9 stay zero.
        val data = ByteArray(10)
        data[0] = 0x01
        data[1] = (if (ispParam.enableBLC) 0x01 else 0x00).toByte()
        // Each Int keeps only its low byte, so an areaBLC of 300 is sent as 44.
        data[2] = (ispParam.areaBLC and 0xFF).toByte()
        data[3] = (ispParam.strengthBLC and 0xFF).toByte()
        data[4] = (if (ispParam.enableBMB) 0x01 else 0x00).toByte()
        data[5] = (ispParam.strengthBMB and 0xFF).toByte()
        data[6] = (if (ispParam.enableDC) 0x01 else 0x00).toByte()
        data[7] = (ispParam.strengthDC and 0xFF).toByte()
        sendCmdData(
            AiCameraCmd((seq++) % MAX_SEQ, 10, 4, data), SetIspParameterCallback(callback)
        )
    }

    /**
     * 设置图传模块安装角度
     * @param angle 安装角度
     * @param callback 回调
     */
    fun setInstallationAngle(angle: Int, callback: CompletionCallback?) {
        // angle.toByte keeps only the low 8 bits, so an angle of 270 is sent as 14.
        val data = byteArrayOf(0x02, 0x01, angle.toByte())
        sendCmdData(
            AiCameraCmd((seq++) % MAX_SEQ, 3, 9, data), SetInstallationAngleCallback(callback)
        )
    }

    /**
     * 设置图传模块测光参数
     * @param metering 测光参数
     * @param callback 回调
     */
    fun setMeteringParameter(metering: SKYAIMeteringParameter, callback: CompletionCallback?) {
        // 14 bytes in total. After mode come start_x low and high, start_y as one byte, end_x low
        // and high, end_y as one byte, then three weights, each low then high. `shr 8 and 0xFF`
        // takes the high byte, so start_x 1920 (0x0780) is sent as 0x80, 0x07.
        val data = byteArrayOf(
            0x02,
            (metering.mode and 0xFF).toByte(),
            (metering.start_x.toInt() and 0xFF).toByte(),
            (metering.start_x.toInt() shr 8 and 0xFF).toByte(),
            (metering.start_y and 0xFF).toByte(),
            (metering.end_x.toInt() and 0xFF).toByte(),
            (metering.end_x.toInt() shr 8 and 0xFF).toByte(),
            (metering.end_y and 0xFF).toByte(),
            (metering.roi_center_w.toInt() and 0xFF).toByte(),
            (metering.roi_center_w.toInt() shr 8 and 0xFF).toByte(),
            (metering.roi_neighbor_w0.toInt() and 0xFF).toByte(),
            (metering.roi_neighbor_w0.toInt() shr 8 and 0xFF).toByte(),
            (metering.roi_neighbor_w1.toInt() and 0xFF).toByte(),
            (metering.roi_neighbor_w1.toInt() shr 8 and 0xFF).toByte()
        )
        sendCmdData(
            AiCameraCmd((seq++) % MAX_SEQ, 14, 7, data), SetMeteringParameterCallback(callback)
        )
    }

    /**
     * 设置跟踪画面复位时间
     * @param frame 复位时间
     * @param callback 回调
     */
    fun setResetTargetFrame(frame: Int, callback: CompletionCallback?) {
        // Only the low byte of frame is sent, at index 1, so 300 becomes 44. Bytes 2 and 3 stay
        // zero.
        val data = ByteArray(4)
        data[0] = 0x01
        data[1] = (frame and 0xFF).toByte()
        sendCmdData(
            AiCameraCmd((seq++) % MAX_SEQ, 4, 5, data), SetResetTargetFrameCallback(callback)
        )
    }

    /**
     * 设置目标跟踪
     * @param videoType 要在那个视频流上做跟踪检测
     * @param x0 跟踪起始点 x0
     * @param y0 跟踪起始点 y0
     * @param x1 跟踪起始点 x1
     * @param y1 跟踪起始点 y1
     * @param callback 回调
     */
    fun setTarget(
        videoType: Int, x0: Int, y0: Int, x1: Int, y1: Int, callback: CompletionCallback?
    ) {
        val data = byteArrayOf()
        sendCmdData(
            AiCameraCmd((seq++) % MAX_SEQ, 9, 1, data), SetTargetCallback(callback)
        )
    }

    /**
     * 停止追踪
     * @param callback 回调
     */
    fun stopTracking(callback: CompletionCallback?) {
        val data = byteArrayOf(
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        )
        sendCmdData(
            AiCameraCmd((seq++) % MAX_SEQ, 10, 2, data), StopTrackingCallback(callback)
        )
    }

    /**
     * Links a command to the queue. It builds the write action, the reply matcher and an adapter
     * that turns the queue's response into onSuccess and a timeout into TimeoutException on the
     * caller's callback.
     */
    private fun sendCmdData(
        cmd: AiCameraCmd, callback: CompletionCallbackWith<AiCameraCmd>?
    ) {
        if (!isConnected()) {
            callback?.onFailure(DisconnectException())
            return
        }
        // The controlId, as a string, is the request key given to the queue, so commands with the
        // same controlId share a key.
        val key = cmd.controlId.toString()
        // Serialization and writing are deferred into this action. Nothing goes out until the
        // queue runs it, and printLog traces exactly the bytes written.
        val action = Runnable {
            val bytes = cmd.toBytes()
            printLog("" + ByteConverter.toHex(bytes))
            writeData(bytes)
        }

        val condition = ResponseMatcher(cmd)
        val responseCallback: AsyncRequestQueue.Callback<AiCameraCmd> =
            object : AsyncRequestQueue.Callback<AiCameraCmd> {
                override fun onResponse(
                    request: AsyncRequestQueue.AsyncRequest<AiCameraCmd>,
                    data: AiCameraCmd,
                ) {
                    printLog("" + cmd.controlId + "" + data + " " + ByteConverter.toHex(data.payload))
                    // Success and timeout both reach the adapter through CallbackDispatcher rather
                    // than directly from the queue's callback.
                    CallbackDispatcher.instance.submit { deliverSuccess(callback, data) }
                }

                override fun onResponseTimeout(request: AsyncRequestQueue.AsyncRequest<AiCameraCmd>) {
                    printLog("" + cmd.controlId + " 指令回复超时")
                    CallbackDispatcher.instance.submit { deliverFailure(callback) }
                }

                private fun deliverSuccess(
                    callback: CompletionCallbackWith<AiCameraCmd>?, data: AiCameraCmd
                ) {
                    callback?.onSuccess(data)
                }

                private fun deliverFailure(callback: CompletionCallbackWith<AiCameraCmd>?) {
                    callback?.onFailure(TimeoutException())
                }
            }
        // The response callback goes in with the request. Its onResponseTimeout reports
        // TimeoutException when no matching frame is delivered.
        val asyncRequest =
            AsyncRequestQueue.AsyncRequest(
                key, action, condition, 3000, callBack = responseCallback
            )
        asyncRequestHandler.enqueue(asyncRequest)
    }

    /**
     * Decides whether an incoming frame answers this request. A controlId 23 frame answers when
     * its first payload byte equals the request's controlId. A controlId 9 frame answers when its
     * first payload byte equals the request's first payload byte. Any other frame answers only
     * when its controlId equals the request's. Example: a pending request with controlId 14 is
     * completed by a controlId 23 frame whose payload starts with 14.
     */
    private class ResponseMatcher(private val cmd: AiCameraCmd) :
        AsyncRequestQueue.Condition<AiCameraCmd> {
        override fun onHandle(data: AiCameraCmd): Boolean {
            if (data.controlId == 23) {
                if (data.payload == null) return false
                if (data.payload!![0].toInt() != cmd.controlId) return false
            } else if (data.controlId == 9) {
                if (data.payload == null) return false
                if (data.payload!![0] != cmd.payload!![0]) return false
            } else {
                if (data.controlId != cmd.controlId) {
                    return false
                }
            }
            return true
        }
    }

    /**
     * 获取到是否开启 ai 功能开关的 回调
     */
    private class GetAiEnableCallback(private val callback: CompletionCallbackWith<Boolean>) :
        CompletionCallbackWith<AiCameraCmd> {
        /**
         * True only when payload byte 2 is exactly 0x01. Any other value reports false.
         */
        override fun onSuccess(result: AiCameraCmd?) {
            val bytes = result?.payload
            callback.onSuccess(bytes!![2].toInt() == 0x01)
        }

        override fun onFailure(e: SkyException) {
            callback.onFailure(e)
        }
    }

    /**
     * 获取到是否开启 Hdr 状态 的回调
     */
    private class GetHdrEnableCallback(private val callback: CompletionCallbackWith<Boolean>) :
        CompletionCallbackWith<AiCameraCmd> {
        /**
         * Same rule as GetAiEnableCallback: byte 2 equal to 0x01 means on.
         */
        override fun onSuccess(result: AiCameraCmd?) {
            val bytes = result?.payload
            callback.onSuccess(bytes!![2].toInt() == 0x01)
        }

        override fun onFailure(e: SkyException) {
            callback.onFailure(e)
        }
    }


    /**
     * 获取到 ISP 参数配置的回调
     */
    private class GetIspParameterCallback(
        private val callback: CompletionCallbackWith<SKYAIISPParameter>,
    ) : CompletionCallbackWith<AiCameraCmd> {
        /**
         * Any failure while reading the reply, such as a null or too-short payload, is reported as
         * DataAbortException instead of escaping.
         */
        override fun onSuccess(result: AiCameraCmd?) {
            try {
                val ispParameter = SKYAIISPParameter()
                // Reply byte 0 is not read. The fields start at offset 1, the same offsets
                // setISPParameter writes.
                ispParameter.enableBLC =
                    (result!!.payload!![1].toInt() and 0xFF) == 0x01
                ispParameter.areaBLC = result.payload!![2].toInt() and 0xFF
                ispParameter.strengthBLC = result.payload!![3].toInt() and 0xFF
                ispParameter.enableBMB =
                    (result.payload!![4].toInt() and 0xFF) == 0x01
                ispParameter.strengthBMB = result.payload!![5].toInt() and 0xFF
                ispParameter.enableDC =
                    (result.payload!![6].toInt() and 0xFF) == 0x01
                ispParameter.strengthDC = result.payload!![7].toInt() and 0xFF
                callback.onSuccess(ispParameter)
            } catch (e: Exception) {
                callback.onFailure(DataAbortException())
            }
        }

        override fun onFailure(e: SkyException) {
            callback.onFailure(e)
        }
    }

    /**
     * 获取设置安装角度的回调
     */
    private class GetInstallationAngleCallback(private val callback: CompletionCallbackWith<Int>) :
        CompletionCallbackWith<AiCameraCmd> {
        override fun onSuccess(result: AiCameraCmd?) {
            val bytes = result?.payload
            // toInt without a mask keeps the byte's sign, so a reply byte 0xB4 is reported as -76.
            callback.onSuccess(bytes!![2].toInt())
        }

        override fun onFailure(e: SkyException) {
            callback.onFailure(e)
        }
    }

    /**
     * 获取测光参数的回调
     */
    private class GetMeteringParameterCallback(
        private val callback: CompletionCallbackWith<SKYAIMeteringParameter>,
    ) : CompletionCallbackWith<AiCameraCmd> {

        /**
         * The reply uses the same 14-byte layout that setMeteringParameter writes. Any parse
         * failure becomes DataAbortException.
         */
        override fun onSuccess(result: AiCameraCmd?) {
            try {
                val bx = result!!.payload
                val parameter = SKYAIMeteringParameter()
                parameter.mode = bx!![1].toInt() and 0xFF
                // The 16-bit fields are narrowed to Short, so values above 32767 come back
                // negative. Bytes 0x00, 0x80 give -32768.
                parameter.start_x = ((bx[2].toInt() and 0xFF) or ((bx[3].toInt() shl 8) and 0xFF00)).toShort()
                parameter.start_y = bx[4].toInt() and 0xFF
                parameter.end_x = ((bx[5].toInt() and 0xFF) or ((bx[6].toInt() shl 8) and 0xFF00)).toShort()
                parameter.end_y = bx[7].toInt() and 0xFF
                parameter.roi_center_w = ((bx[8].toInt() and 0xFF) or ((bx[9].toInt() shl 8) and 0xFF00)).toShort()
                parameter.roi_neighbor_w0 = ((bx[10].toInt() and 0xFF) or ((bx[11].toInt() shl 8) and 0xFF00)).toShort()
                parameter.roi_neighbor_w1 = ((bx[12].toInt() and 0xFF) or ((bx[13].toInt() shl 8) and 0xFF00)).toShort()
                callback.onSuccess(parameter)
            } catch (e: Exception) {
                callback.onFailure(DataAbortException())
            }
        }

        override fun onFailure(e: SkyException) {
            callback.onFailure(e)
        }
    }

    /**
     * 获取设置复位时间的回调
     */
    class GetResetTargetFrameCallback(private val callback: CompletionCallbackWith<Int>) :
        CompletionCallbackWith<AiCameraCmd> {
        override fun onSuccess(result: AiCameraCmd?) {
            // With no reply or no payload, this returns without calling callback, so the caller
            // receives neither success nor failure.
            val payload = result?.payload ?: return
            // Only byte 1 is returned, with its sign kept. A byte 0x2C gives 44.
            callback.onSuccess(payload[1].toInt())
        }

        override fun onFailure(e: SkyException) {
            callback.onFailure(e)
        }
    }

    /**
     * 获取 Ai 版本信息的回调
     */
    private class GetVersionCallback(private val callback: CompletionCallbackWith<AIVersion>) :
        CompletionCallbackWith<AiCameraCmd> {
        override fun onSuccess(result: AiCameraCmd?) {
            // Bytes 1 to 3 and 4 to 6 become two dotted strings, so bytes 1, 2, 3 give "1.2.3".
            // Any exception is wrapped as SkyException with code 201.
            try {
                val payload = result!!.payload
                callback.onSuccess(
                    AIVersion(
                        payload!![1].toString() + "." + payload[2] + "." + payload[3],
                        payload[4].toString() + "." + payload[5] + "." + payload[6]
                    )
                )
            } catch (e: Exception) {
                callback.onFailure(SkyException(201, e))
            }
        }

        override fun onFailure(e: SkyException) {
            callback.onFailure(e)
        }
    }

    /**
     * 打开图传模块AI功能(多目标跟踪等)的回调
     */
    private class SetAiEnableCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<AiCameraCmd> {
        /**
         * Set-style adapters ignore the reply's contents. Any matched frame counts as success and
         * yields onResult(null). A disconnect or timeout passes its exception through onResult.
         */
        override fun onSuccess(result: AiCameraCmd?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException) {
            callback?.onResult(e)
        }
    }

    /**
     * 打开飞控获取姿态信息的回调
     */
    private class SetFcAttitudeEnableCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<AiCameraCmd> {
        /**
         * As in the other set adapters, any reply that ResponseMatcher accepts counts as success.
         */
        override fun onSuccess(result: AiCameraCmd?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException) {
            callback?.onResult(e)
        }
    }

    /**
     * 开启/关闭HDR功能的回调
     */
    private class SetHdrEnableCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<AiCameraCmd> {
        override fun onSuccess(result: AiCameraCmd?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException) {
            callback?.onResult(e)
        }
    }

    /**
     * 设置ISP调节参数的回调
     */
    private class SetIspParameterCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<AiCameraCmd> {
        /**
         * The ISP reply's contents are not checked. A matched frame is enough for onResult(null).
         */
        override fun onSuccess(result: AiCameraCmd?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException) {
            callback?.onResult(e)
        }
    }

    /**
     * 设置安装角度的回调
     */
    private class SetInstallationAngleCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<AiCameraCmd> {
        /**
         * Success here does not confirm the value the device stored. getInstallationAngle is the
         * way to read it back.
         */
        override fun onSuccess(result: AiCameraCmd?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException) {
            callback?.onResult(e)
        }
    }

    /**
     * 设置测光参数的回调
     */
    private class SetMeteringParameterCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<AiCameraCmd> {
        /**
         * Metering replies are not parsed on set. Only a match, or a timeout, decides the result.
         */
        override fun onSuccess(result: AiCameraCmd?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException) {
            callback?.onResult(e)
        }
    }

    /**
     * 设置跟踪画面复位时间的回调
     */
    private class SetResetTargetFrameCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<AiCameraCmd> {
        /**
         * A matched reply is success regardless of payload.
         */
        override fun onSuccess(result: AiCameraCmd?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException) {
            callback?.onResult(e)
        }
    }

    /**
     * 设置跟踪目标的回调
     */
    private class SetTargetCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<AiCameraCmd> {
        /**
         * A matched reply is reported as success without reading its payload.
         */
        override fun onSuccess(result: AiCameraCmd?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException) {
            callback?.onResult(e)
        }
    }

    /**
     * 停止追踪的回调
     */
    private class StopTrackingCallback(private val callback: CompletionCallback?) :
        CompletionCallbackWith<AiCameraCmd> {
        /**
         * Failure comes only from a disconnect at send time or from a reply timeout. Any matched
         * frame is success.
         */
        override fun onSuccess(result: AiCameraCmd?) {
            callback?.onResult(null)
        }

        override fun onFailure(e: SkyException) {
            callback?.onResult(e)
        }
    }
}
