/*
 * Adapts an AI camera to the SDK's payload framework by wrapping an AiCameraCore whose connection
 * check and outgoing bytes are routed back through this BasePayload. Bytes arriving in onReadData
 * go to the core for parsing, and the core reports parsed messages to the listener installed in
 * init, which fans them out to every registered SkyAiCamMsgListener. Most image-setting methods do
 * a read-modify-write: they fetch the whole SKYAIISPParameter, change one or two fields, and write
 * the full object back, so each change needs a successful read first. release tears down the base
 * payload and then the core.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.aicamera.AiCameraCore as SkyAiCameraCore
import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.internal.payload.SKYAIISPParameter
import java.util.Collections

class C12AI(
    payloadIndexType: PayloadIndexType,
    pipeline: Pipeline,
    connectId: String
) : BasePayload(payloadIndexType, pipeline, connectId) {
    /**
     * The core has no transport of its own; overriding isConnected and writeData ties it to this
     * payload, so every command the core builds goes out through BasePayload.writeData.
     */
    private val skyAiCamera: SkyAiCameraCore = object : SkyAiCameraCore() {
        override fun isConnected(): Boolean {
            return this@C12AI.isConnected()
        }

        override fun writeData(cmd: ByteArray) {
            this@C12AI.writeData(cmd)
        }
    }

    /**
     * The synchronized list locks each single call such as add, remove or contains, but iteration
     * is not covered, which is why dispatch below copies the list while holding its lock.
     */
    private val listenerList = Collections.synchronizedList(mutableListOf<SkyAiCamMsgListener>())


    init {
        skyAiCamera.onSkyAiCamMsgListener = object : SkyAiCamMsgListener {

            override fun onSkyAiCamTarget(
                flag: TrackStatus,
                videoType: VideoStreamType,
                qua: Int,
                x0: Int,
                y0: Int,
                x1: Int,
                y1: Int,
                gimbalRow: Int,
                gimbalPitch: Int,
                gimbalYaw: Int,
                rawX0: Int,
                rawY0: Int,
                rawX1: Int,
                rawY1: Int,
                telemeter: Int
            ) {
                // Copying under the lock lets listeners be added or removed while an event is
                // being delivered without breaking the loop. Each listener call is submitted to
                // CallbackDispatcher rather than made on the thread that parsed the incoming data.
                synchronized(listenerList) { listenerList.toList() }.forEach { listener ->
                    CallbackDispatcher.instance.submit {
                        listener.onSkyAiCamTarget(
                            flag,
                            videoType,
                            qua,
                            x0,
                            y0,
                            x1,
                            y1,
                            gimbalRow,
                            gimbalPitch,
                            gimbalYaw,
                            rawX0,
                            rawY0,
                            rawX1,
                            rawY1,
                            telemeter
                        )
                    }
                }
            }

            override fun onSkyAiCamPreciseLanding(
                dataCmd: Int,
                num: Int,
                area1_x: Int,
                area1_y: Int,
                yaw1: Int,
                area2_x: Int,
                area2_y: Int,
                yaw2: Int,
                area3_x: Int,
                area3_y: Int,
                yaw3: Int,
                area4_x: Int,
                area4_y: Int,
                yaw4: Int
            ) {
                // Uses the same copy-then-submit pattern as target events, with one dispatcher
                // task per listener.
                synchronized(listenerList) { listenerList.toList() }.forEach { listener ->
                    CallbackDispatcher.instance.submit {
                        listener.onSkyAiCamPreciseLanding(
                            dataCmd,
                            num,
                            area1_x,
                            area1_y,
                            yaw1,
                            area2_x,
                            area2_y,
                            yaw2,
                            area3_x,
                            area3_y,
                            yaw3,
                            area4_x,
                            area4_y,
                            yaw4
                        )
                    }
                }
            }

            override fun onSkyAiCamMultiTarget(
                devid: Int,
                videoType: VideoStreamType,
                num: Int,
                target: Array<AITarget>
            ) {
                // Unlike the other two events, multi-target callbacks run directly on the thread
                // that delivered the parsed data. Every listener receives the same target array
                // instance, so a change one listener makes to it is visible to the listeners after
                // it.
                synchronized(listenerList) { listenerList.toList() }.forEach { listener ->
                    listener.onSkyAiCamMultiTarget(devid, videoType, num, target)
                }
            }
        }
    }


    override fun getPayloadType(): PayloadType {
        return PayloadType.C12AI
    }

    /**
     * Raw bytes read by the base payload go straight into the core's parser, and parsed messages
     * come back through the listener set in init.
     */
    override fun onReadData(data: ByteArray) {
        skyAiCamera.receiveData(data)
    }

    /**
     * The base payload is released first and the core after it.
     */
    override fun release() {
        super.release()
        skyAiCamera.release()
    }

    /**
     * Sends every field of ispParam exactly as given, with no prior read, unlike the single-field
     * setters below.
     */
    fun setISPParameter(ispParam: SKYAIISPParameter, callback: CompletionCallback?) {
        skyAiCamera.setISPParameter(ispParam, callback)
    }

    /**
     * Converts the numeric areaBLC with VideoBLC.Area.valueOf and pairs it with strengthBLC. A
     * failed read is passed to onFailure and no value is delivered.
     */
    fun getVideoBLC(callback: CompletionCallbackWith<VideoBLC>) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }

            override fun onSuccess(result: SKYAIISPParameter) {
                callback.onSuccess(
                    VideoBLC(
                        VideoBLC.Area.Companion.valueOf(result.areaBLC),
                        result.strengthBLC
                    )
                )
            }
        })
    }

    /**
     * Fetching the current parameters first means only areaBLC and strengthBLC change, and the
     * other fields are written back unchanged. If the read fails, no write is attempted and the
     * read error goes to callback.onResult, which is skipped when callback is null.
     */
    fun setVideoBLC(videoBLC: VideoBLC, callback: CompletionCallback?) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }

            override fun onSuccess(result: SKYAIISPParameter) {
                result.areaBLC = videoBLC.area.value
                result.strengthBLC = videoBLC.strength
                skyAiCamera.setISPParameter(result, callback)
            }
        })
    }

    fun setEnableVideoBLCOrBMB(status: VideoBLCBMBStatus, callback: CompletionCallback?) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }

            override fun onSuccess(result: SKYAIISPParameter) {
                // BLC and BMB are kept mutually exclusive. For example, BMB gives enableBLC=false
                // and enableBMB=true, while any status other than BLC or BMB turns both off.
                when (status) {
                    VideoBLCBMBStatus.BLC -> {
                        result.enableBLC = true
                        result.enableBMB = false
                    }

                    VideoBLCBMBStatus.BMB -> {
                        result.enableBLC = false
                        result.enableBMB = true
                    }

                    else -> {
                        result.enableBLC = false
                        result.enableBMB = false
                    }
                }
                skyAiCamera.setISPParameter(result, callback)
            }
        })
    }

    fun getEnableVideoBLCOrBMB(callback: CompletionCallbackWith<VideoBLCBMBStatus>) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }

            override fun onSuccess(result: SKYAIISPParameter) {
                // BLC is checked first, so if the device reports both flags set, the result is
                // BLC. NONE is returned only when both flags are false.
                when {
                    result.enableBLC -> {
                        callback.onSuccess(VideoBLCBMBStatus.BLC)
                    }

                    result.enableBMB -> {
                        callback.onSuccess(VideoBLCBMBStatus.BMB)
                    }

                    else -> {
                        callback.onSuccess(VideoBLCBMBStatus.NONE)
                    }
                }
            }
        })
    }


    fun setTarget(
        videoType: VideoStreamType,
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
        callback: CompletionCallback?
    ) {
        // Only the numeric value of the stream type is sent, and the box coordinates pass through
        // unchanged without validation or conversion here.
        skyAiCamera.setTarget(videoType.value, x0, y0, x1, y1, callback)
    }

    fun stopTracking(callback: CompletionCallback?) {
        skyAiCamera.stopTracking(callback)
    }

    /**
     * Only strengthBMB changes and enableBMB is left as read, so setting a strength does not
     * switch BMB on. Use setEnableVideoBLCOrBMB to enable it.
     */
    fun setVideoBMB(strength: Int, callback: CompletionCallback?) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }

            override fun onSuccess(result: SKYAIISPParameter) {
                result.strengthBMB = strength
                skyAiCamera.setISPParameter(result, callback)
            }
        })
    }

    fun getVideoBMB(callback: CompletionCallbackWith<Int>) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }

            override fun onSuccess(result: SKYAIISPParameter) {
                callback.onSuccess(result.strengthBMB)
            }
        })
    }

    /**
     * Only strengthDC changes. Whether correction is on is controlled separately through
     * setEnableDistortionCorrection.
     */
    fun setDistortionCorrection(strength: Int, callback: CompletionCallback?) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }

            override fun onSuccess(result: SKYAIISPParameter) {
                result.strengthDC = strength
                skyAiCamera.setISPParameter(result, callback)
            }
        })
    }

    fun getDistortionCorrection(callback: CompletionCallbackWith<Int>) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }

            override fun onSuccess(result: SKYAIISPParameter) {
                callback.onSuccess(result.strengthDC)
            }
        })
    }

    /**
     * Only enableDC changes, and the previously stored strengthDC is written back as it was read.
     */
    fun setEnableDistortionCorrection(enable: Boolean, callback: CompletionCallback?) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onFailure(e: SkyException) {
                callback?.onResult(e)
            }

            override fun onSuccess(result: SKYAIISPParameter) {
                result.enableDC = enable
                skyAiCamera.setISPParameter(result, callback)
            }
        })
    }

    fun getEnableDistortionCorrection(callback: CompletionCallbackWith<Boolean>) {
        skyAiCamera.getISPParameter(object : CompletionCallbackWith<SKYAIISPParameter> {
            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }

            override fun onSuccess(result: SKYAIISPParameter) {
                callback.onSuccess(result.enableDC)
            }
        })
    }

    fun addOnSkyAiCamMsgListener(onSkyAiCamMsgListener: SkyAiCamMsgListener) {
        // Duplicates are detected with equals and ignored, so a listener added twice still
        // receives each event once.
        if (listenerList.contains(onSkyAiCamMsgListener)) return
        listenerList.add(onSkyAiCamMsgListener)
    }

    fun removeOnSkyAiCamMsgListener(onSkyAiCamMsgListener: SkyAiCamMsgListener) {
        // Removing a listener that was never added does nothing. A listener already captured in a
        // copy for an event in progress, or with a task already submitted, can still receive that
        // event.
        listenerList.remove(onSkyAiCamMsgListener)
    }

    fun setResetTargetFrame(frame: Int, callback: CompletionCallback?) {
        // Forwarded directly to the core without the ISP read-modify-write used by the image
        // settings.
        skyAiCamera.setResetTargetFrame(frame, callback)
    }

    fun getResetTargetFrame(callBack: CompletionCallbackWith<Int>) {
        skyAiCamera.getResetTargetFrame(callBack)
    }


}
