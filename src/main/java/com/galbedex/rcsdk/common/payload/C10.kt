/*
 * Implements the C10 payload by passing each public call to one of two internal cores: a gimbal
 * control core and a top camera core. Both cores share this payload's link: they check connection
 * through isConnected and send their commands as UTF-8 bytes through writeData. Incoming data in
 * onReadData is fed to both cores, so each one sees every reply. Remote controller button events
 * go first to the base class, then to a gimbal handler and then to a camera handler, and these
 * handlers call back into this class's own public methods. Calling release shuts down the base
 * class and then both cores.
 */
package com.galbedex.rcsdk.common.payload

import com.galbedex.rcsdk.common.GimbalMoveMode
import com.galbedex.rcsdk.common.PayloadIndexType
import com.galbedex.rcsdk.common.button.ButtonAction
import com.galbedex.rcsdk.common.button.CameraButtonHandler
import com.galbedex.rcsdk.common.button.GimbalButtonHandler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.pipeline.Pipeline
import com.galbedex.rcsdk.internal.payload.GalbedexGimbalControlCore
import com.galbedex.rcsdk.internal.payload.TopCameraCore

import kotlin.text.Charsets

/**
 * C10云台全功能控制实现
 * 继承基础负载类，封装C10云台所有功能接口，包括相机控制、云台姿态调整、视频参数配置等
 *
 * @param payloadIndexType 负载索引类型，用于标识当前负载的接口编号
 * @param pipeline 数据传输管道，负责与负载设备的数据交互
 * @param connectId 负载连接标识，用于区分不同的负载连接实例
 */
class C10(payloadIndexType: PayloadIndexType, pipeline: Pipeline, connectId: String) :
    BasePayload(payloadIndexType, pipeline, connectId) {

    /**
     * Turns remote controller input into gimbal commands: the three A-key positions become akey
     * calls with DOWN, MID or TOP, and pitch or yaw stick speeds become controlPitch or controlYaw
     * calls. Its scaling and speed limits are set through the setRCButtonControl methods below.
     */
    private val  gimbalButtonHandler = object : GimbalButtonHandler(){
        override fun onAkeyDown() {
            akey(AKey.DOWN)
        }
        override fun onAkeyMid() {
            akey(AKey.MID)
        }
        override fun onAkeyTop() {
            akey(AKey.TOP)
        }

        override fun onControlPitch(speed: Float) {
            controlPitch(speed)
        }

        override fun onControlYaw(speed: Float) {
            controlYaw(speed)
        }

    }
    /**
     * Turns camera button events into calls to the photo and recording methods of this class.
     */
    private val  cameraButtonHandler = object : CameraButtonHandler(){
        override fun onTakePicture(callBack: CompletionCallback?) {
            takePicture(callBack)
        }

        override fun onStartRecordVideo(callBack: CompletionCallback?) {
            startRecordVideo(callBack)
        }

        override fun onStopRecordVideo(callBack: CompletionCallback?) {
            stopRecordVideo(callBack)
        }

        // A single record button toggles recording by reading the current state first. A result of
        // true stops recording, while false or null starts it. If the state query fails, its
        // exception goes straight to the callback and recording is neither started nor stopped.
        override fun onRecordVideo(callBack: CompletionCallback?) {
            getRecordVideoState(object : CompletionCallbackWith<Boolean>{
                override fun onSuccess(result: Boolean?) {
                    if (result == true){
                        stopRecordVideo(callBack)
                    }else{
                        startRecordVideo(callBack)
                    }
                }

                override fun onFailure(e: SkyException?) {
                    callBack?.onResult(e)
                }
            })
        }
    }

    /**
     * Gimbal core bound to this payload. Each command string is encoded as UTF-8 and written over
     * this payload's pipeline. Its connection check uses the payload's own state, so commands
     * follow the payload's link.
     */
    private val galbedexGimbalControlCore = object : GalbedexGimbalControlCore() {
        override fun isConnected(): Boolean =this@C10.isConnected()

        override fun writeData(cmd: String) {
            this@C10.writeData(cmd.toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Camera core built with the label "C10". It uses the same UTF-8 write path and connection
     * check as the gimbal core.
     */
    private val topCameraCore = object : TopCameraCore("C10") {
        override fun isConnected(): Boolean {
            return this@C10.isConnected()
        }

        override fun writeData(cmd: String) {
            this@C10.writeData(cmd.toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * 设置时间
     *
     * @param time 时间戳
     */
    fun setTime(time: Long, callBack: CompletionCallback?) =
        topCameraCore.setTime(time, callBack)

    /**
     * 获取录像视频状态
     */
    fun getRecordVideoState(callBack: CompletionCallbackWith<Boolean>) =
        topCameraCore.getRecordVideoState(callBack)

    /**
     * 开始录像视频
     */
    fun startRecordVideo(callBack: CompletionCallback? = null) =
        topCameraCore.startRecordVideo(callBack)

    /**
     * 结束录像视频
     */
    fun stopRecordVideo(callBack: CompletionCallback? = null) =
        topCameraCore.stopRecordVideo(callBack)

    /**
     * 获取相机版本
     */
    fun getCameraVersion(callBack: CompletionCallbackWith<String>) =
        topCameraCore.getCameraVersion(callBack)

    /**
     * 相机拍照
     */
    fun takePicture(callBack: CompletionCallback? = null) =
        topCameraCore.takePicture(callBack)

    /**
     * 设置视频参数
     */
    fun setVideoConfig(config: VideoConfig, callBack: CompletionCallback?) =
        topCameraCore.setVideoConfig(config, callBack)

    /**
     * 获取视频参数
     */
    fun getVideoConfig(callBack: CompletionCallbackWith<VideoConfig>) =
        topCameraCore.getVideoConfig(callBack)

    /**
     * 功能效果定制
     */
    fun setVideoEffectConfig(config: VideoEffectConfig, callBack: CompletionCallback?) =
        topCameraCore.setVideoEffectConfig(config, callBack)

    /**
     * 获取功能效果参数
     */
    fun getVideoEffectConfig(callBack: CompletionCallbackWith<VideoEffectConfig>) =
        topCameraCore.getVideoEffectConfig(callBack)

    /**
     * 设置推送姿态使能
     *
     * @param rate 推送频率
     */
    fun setPushAttitudeEnable(rate: Int) =
        galbedexGimbalControlCore.setPushAttitudeEnable(rate)

    /**
     * 获取云台型号
     */
    fun getModel(callBack: CompletionCallbackWith<String>) =
        galbedexGimbalControlCore.getModel(callBack)

    /**
     * The gimbal core keeps the listener registration. To remove a listener, pass the same
     * instance to removeGimbalAttitudListener.
     */
    fun addGimbalAttitudListener(listener: GimbalAttitudListener) =
        galbedexGimbalControlCore.addGimbalAttitudListener(listener)

    fun removeGimbalAttitudListener(listener: GimbalAttitudListener) =
        galbedexGimbalControlCore.removeGimbalAttitudListener(listener)

    /**
     * 设置云台布局模式
     */
    fun setGimbalAssemblyMode(mode: GimbalAssemblyMode) =
        galbedexGimbalControlCore.setGimbalAssemblyMode(mode)

    /**
     * 获取版本号
     */
    fun getGimbalVersion(callBack: CompletionCallbackWith<String>) =
        galbedexGimbalControlCore.getVersion(callBack)

    /**
     * 设置云台控制模式
     *
     * @param mode 控制模式
     */
    fun setGimbalControlMode(mode: GimbalControlMode) =
        galbedexGimbalControlCore.setGimbalControlMode(mode)

    /**
     * 设置云台精调模块模式
     *
     * @param fineTuning 模式
     */
    fun setGimbalFineTuning(fineTuning: GimbalFineTuning) =
        galbedexGimbalControlCore.setGimbalFineTuning(fineTuning)


    /**
     * 云台校准
     *
     * @param calibration 校准指令
     */
    fun setGimbalCalibration(calibration: GimbalCalibration) =
        galbedexGimbalControlCore.setGimbalCalibration(calibration)

    /**
     * 云台Pitch转动到指定角度
     *
     * @param angle 角度
     */
    fun gotoPitch(angle: Float) =
        galbedexGimbalControlCore.gotoPitch(angle)

    /**
     * 云台Yaw转动到指定角度
     *
     * @param angle 角度
     */
    fun gotoYaw(angle: Float) =
        galbedexGimbalControlCore.gotoYaw(angle)

    /**
     * 云台Roll转动到指定角度
     *
     * @param angle 角度
     */
    fun gotoRoll(angle: Float) =
        galbedexGimbalControlCore.gotoRoll(angle)

    /**
     * 使用速度控制Pitch方向运动
     */
    fun controlPitch(speed: Float) =
        galbedexGimbalControlCore.controlPitch(speed)

    /**
     * Controls yaw with a speed, like controlPitch does for pitch. The gimbal button handler also
     * calls it when the yaw stick moves.
     */
    fun controlYaw(speed: Float) =
        galbedexGimbalControlCore.controlYaw(speed)

    /**
     * 负载业务定制按钮指令
     */
    fun akey(aKey: AKey) =
        galbedexGimbalControlCore.akey(aKey)

    override fun getPayloadType(): PayloadType = PayloadType.C10

    /**
     * Each inbound chunk goes to both cores, so neither core filters for the other. The gimbal
     * core gets the raw bytes, and the camera core gets them decoded as UTF-8 text. Bytes that are
     * not valid UTF-8 become replacement characters in the camera core's copy only.
     */
    override fun onReadData(data: ByteArray) {
        galbedexGimbalControlCore.receiveData(data)
        topCameraCore.receiveData(data.toString(Charsets.UTF_8))
    }

    /**
     * Writes raw bytes straight to the pipeline, without going through either core.
     */
    fun sendData(data: ByteArray) {
        writeData(data)
    }
    /**
     * 设置摇杆控制灵敏度
     */
    fun setRCButtonControlSpeedScale(scale: Float){
        // This setter and the ones after it only change the gimbal button handler. They affect
        // stick-driven movement, not direct controlPitch or controlYaw calls.
        gimbalButtonHandler.setSpeedScale(scale)
    }
    /**
     * 设置最大云台速度
     */
    fun setRCButtonControlMaxSpeed(speed: Float){
        gimbalButtonHandler.setMaxSpeed(speed)
    }
    /**
     * 设置最小云台速度
     */
    fun setRCButtonControlMinSpeed(speed: Float) {
        gimbalButtonHandler.setMinSpeed(speed)
    }
    /**
     * 设置云台匀速转动速度
     */
    fun setRCButtonControlUniformSpeed(speed: Float){
        gimbalButtonHandler.setUniformSpeed(speed)
    }
    /**
     * 设置云台摇杆控制映射模式
     */
    fun setRCButtonControlSpeedMode(mode: GimbalMoveMode){
        gimbalButtonHandler.setSpeedMode(mode)
    }
    /**
     * Every button event reaches three handlers in order: the base class first, then the gimbal
     * handler, then the camera handler. The same callback object is passed to each one.
     */
    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        super.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        gimbalButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
        cameraButtonHandler.onHandleButton(action, oldValue, newValue, buttonValues, callback)
    }
    /**
     * Releases the base payload first, then the camera core, then the gimbal core.
     */
    override fun release() {
        super.release()
        topCameraCore.release()
        galbedexGimbalControlCore.release()
    }

}
