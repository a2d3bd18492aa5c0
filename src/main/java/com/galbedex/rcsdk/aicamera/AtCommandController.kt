/*
 * Drives a camera over a text AT-command link. Each public setter or getter checks its arguments,
 * builds one command string and passes it to sendCmdData, which queues the command on this
 * instance's AsyncRequestQueue with an AtPrefixResponseHandler condition. A subclass supplies the
 * transport through isConnected and writeData, and must hand incoming text to receiveData, which
 * forwards it to the queue. A reply containing AT+ERROR or AT+NO becomes an ErrorException. Any
 * other reply goes to a per-command callback that either reports plain success or parses key
 * tokens with getResultArgument. release shuts the queue down.
 */
package com.galbedex.rcsdk.aicamera

import android.text.TextUtils
import com.galbedex.rcsdk.async.AsyncRequestQueue
import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.async.IpValidator
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.common.payload.FlipMode
import com.galbedex.rcsdk.util.Logger
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 通过AT指令与相机通讯的抽象控制类
 */
abstract class AtCommandController(private val tag: String? = null) {

    /**
     * One queue per controller, tagged with the constructor's tag. Every command is enqueued here,
     * and receiveData feeds replies into the same queue.
     */
    private val asyncRequestHandler = AsyncRequestQueue<String>(tag)
    /**
     * When true, printLog writes sent and received text to the default Logger; otherwise nothing
     * is logged.
     */
    var isDebug = false

    /**
     * The three call helpers post the callback to CallbackDispatcher instead of invoking it
     * inline. Queue results and argument-check failures therefore reach the caller from a
     * submitted dispatcher task, and a null callback is skipped inside that task.
     */
    private fun <T> callOnSuccess(callBack: CompletionCallbackWith<T>?, t: T) {
        CallbackDispatcher.instance.submit { callBack?.onSuccess(t) }
    }

    private fun callOnFailure(callBack: CompletionCallbackWith<*>?, e: SkyException) {
        CallbackDispatcher.instance.submit { callBack?.onFailure(e) }
    }

    private fun callOnResult(callback: CompletionCallback?, e: SkyException?) {
        CallbackDispatcher.instance.submit { callback?.onResult(e) }
    }

    private fun printLog(log: String) {
        if (isDebug) {
            Logger.getDefault().debug(log)
        }
    }

    /**
     * Subclasses report the link state here; sendCmdData checks it before each command is queued.
     */
    abstract fun isConnected(): Boolean
    /**
     * Receives the full command text, already terminated with CRLF by sendCmdData.
     */
    abstract fun writeData(cmd: String)

    /**
     * Common path for every command. The exec lambda performs the write when the queue runs the
     * request, and the Callback maps the reply text or a timeout onto the caller's
     * CompletionCallbackWith<String>.
     */
    private fun sendCmdData(sendData: String, callback: CompletionCallbackWith<String>?) {
        if (!isConnected()) {
            // This path calls callback directly on the caller's thread, not through CallbackDispatcher,
            // and nothing is queued.
            callback?.onFailure(DisconnectException())
            return
        }

        // Each request uses id "0" and a new AtPrefixResponseHandler, whose onHandle accepts only
        // data that contains AT+ in any case.
        asyncRequestHandler.enqueue(
            AsyncRequestQueue.AsyncRequest(
                id = "0",
                exec = {
                    printLog("发送数据:$sendData")
                    writeData("$sendData\r\n")
                },
                conditions = AtPrefixResponseHandler()
            , callBack = object : AsyncRequestQueue.Callback<String> {
                override fun onResponse(
                    request: AsyncRequestQueue.AsyncRequest<String>,
                    data: String
                ) {
                    // Both tests are case-insensitive substring matches anywhere in the reply, so
                    // a reply such as "at+no" fails. Every other reply counts as success and is
                    // passed on unchanged.
                    if (data.contains("AT+ERROR", ignoreCase = true) || data.contains(
                            "AT+NO",
                            ignoreCase = true
                        )
                    ) {
                        callOnFailure(callback, ErrorException(Exception(data)))
                    } else {
                        callOnSuccess(callback, data)
                    }
                }

                override fun onResponseTimeout(request: AsyncRequestQueue.AsyncRequest<String>) {
                    // A timeout is reported as TimeoutException, posted through the dispatcher
                    // like the other queue results.
                    callOnFailure(callback, TimeoutException())
                }

            }
        ))
    }

    /**
     * Entry point for incoming text. Subclasses must call it so the queue receives the data; it
     * logs only when isDebug is set.
     */
    fun receiveData(data: String) {
        printLog("接收数据:$data")
        asyncRequestHandler.deliverData(data)
    }

    /**
     * Reads the whole configuration from one AT+VIDEO -? reply by pulling the -m, -p, -x, -y, -f,
     * -b and -g values. getBitrate, getGOP, getFrameRate, getEncodingFormat, getFlip and
     * getResolution send the same query and each reads only its own keys.
     */
    fun getVideoConfig(callback: CompletionCallbackWith<VideoConfig>) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(re: String?) {
                // With a null reply this returns without calling callback, so it gets no result at all.
                re ?: return
                // A missing key makes !! throw, and a non-numeric value makes toInt throw. Both
                // end in onFailure with SkyException code 502, so one bad field fails the whole
                // config.
                try {
                    // Unknown codes do not fail. Any -m value other than 0 or 1 becomes
                    // EncodingFormat.UNKNOWN, and any -p value outside 1 to 3 becomes
                    // VideoResolution.UNKNOWN.
                    val encodingFormatValue =
                        when (getResultArgument(re, "-m")!!.toInt()) {
                            0 -> EncodingFormat.H264
                            1 -> EncodingFormat.H265
                            else -> EncodingFormat.UNKNOWN
                        }
                    val resolutionValue =
                        when (getResultArgument(re, "-p")!!.toInt()) {
                            1 -> VideoResolution.VIDEO_320x180
                            2 -> VideoResolution.VIDEO_640x360
                            3 -> VideoResolution.VIDEO_1280x720
                            else -> VideoResolution.UNKNOWN
                        }

                    val flipX = getResultArgument(re, "-x")!!.toInt()
                    val flipY = getResultArgument(re, "-y")!!.toInt()

                    // Only the exact value 1 counts as flipped. For example, -x1 -y0 gives
                    // Horizontal, while -x2 -y0 gives None.
                    val flipValue: FlipMode =
                        if (flipX == 1 && flipY == 1) FlipMode.Horizontal_And_Vertical
                        else if (flipX == 1) FlipMode.Horizontal
                        else if (flipY == 1) FlipMode.Vertical
                        else FlipMode.None

                    val frameRate =
                        getResultArgument(re, "-f")!!.toInt()
                    val bitrateValue =
                        getResultArgument(re, "-b")!!.toInt()
                    val gopValue = getResultArgument(re, "-g")!!.toInt()

                    // The parsed result and the 502 failure call callback directly, on whichever
                    // thread runs this onSuccess.
                    callback.onSuccess(
                        VideoConfig(
                            resolutionValue,
                            encodingFormatValue,
                            frameRate,
                            bitrateValue,
                            gopValue,
                            flipValue
                        )
                    )
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * 设置视频比特率
     * @param bitrate    范围：100-9999
     */
    fun setBitrate(bitrate: Int, callback: CompletionCallback?) {
        // The range is 100 to 9999 inclusive. For example, 100 sends "AT+VIDEO -b100", while 99 or
        // 10000 is rejected with InvalidArgumentExecption and nothing is sent.
        if (bitrate < 100 || bitrate > 9999) {
            callOnResult(callback, InvalidArgumentExecption())
        } else {
            sendCmdData("AT+VIDEO -b" + bitrate, SetBitrateCallback(callback))
        }
    }

    /**
     * 获取相机视频比特率
     */
    fun getBitrate(callback: CompletionCallbackWith<Int>) {
        // BitrateQueryCallback parses the -b token of the reply into the Int result.
        sendCmdData("AT+VIDEO -?", BitrateQueryCallback(callback, this))
    }

    /** 获取GOP
     */
    fun getGOP(callback: CompletionCallbackWith<Int>) {
        sendCmdData("AT+VIDEO -?", GopQueryCallback(callback, this))
    }

    /**
     * 获取相机FrameRate
     */
    fun getFrameRate(callback: CompletionCallbackWith<Int>) {
        sendCmdData("AT+VIDEO -?", FrameRateQueryCallback(callback, this))
    }

    fun setGOP(gop: Int, callback: CompletionCallback?) {
        // Accepts 1 to 30 inclusive; for example, 30 sends "AT+VIDEO -g30". setVideoConfig checks
        // the same bounds.
        if (gop < 1 || gop > 30) {
            callOnResult(callback, InvalidArgumentExecption())
        } else {
            sendCmdData("AT+VIDEO -g" + gop, SetGopCallback(callback))
        }
    }

    fun setFrameRate(frameRate: Int, callback: CompletionCallback?) {
        // Accepts 1 to 25 inclusive, the same bounds that setVideoConfig checks.
        if (frameRate < 1 || frameRate > 25) {
            callOnResult(callback, InvalidArgumentExecption())
        } else {
            sendCmdData("AT+VIDEO -f" + frameRate, SetFrameRateCallback(callback))
        }
    }

    fun setEncodingFormat(encodingFormat: EncodingFormat, callback: CompletionCallback?) {
        // H264 maps to -m0 and H265 to -m1, the same codes that getEncodingFormat decodes. UNKNOWN
        // is rejected without sending anything.
        when (encodingFormat) {
            EncodingFormat.H264 -> sendCmdData(
                "AT+VIDEO -m0",
                SetH264FormatCallback(callback)
            )

            EncodingFormat.H265 -> sendCmdData(
                "AT+VIDEO -m1",
                SetH265FormatCallback(callback)
            )

            EncodingFormat.UNKNOWN -> callOnResult(callback, InvalidArgumentExecption())
        }
    }

    fun getEncodingFormat(callback: CompletionCallbackWith<EncodingFormat>) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(re: String?) {
                re ?: return
                try {
                    val mode = getResultArgument(re, "-m")!!
                    callback.onSuccess(
                        when (mode.toInt()) {
                            0 -> EncodingFormat.H264
                            1 -> EncodingFormat.H265
                            else -> EncodingFormat.UNKNOWN
                        }
                    )
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * x and y become the -x and -y flags, with 1 meaning flipped, so Vertical sends "AT+VIDEO -x0
     * -y1". UNKNOWN returns before any command is sent.
     */
    fun setFlip(mode: FlipMode, callback: CompletionCallback?) {
        var x = 0
        var y = 0
        when (mode) {
            FlipMode.None -> {
                x = 0
                y = 0
            }

            FlipMode.Horizontal -> {
                x = 1
                y = 0
            }

            FlipMode.Vertical -> {
                x = 0
                y = 1
            }

            FlipMode.Horizontal_And_Vertical -> {
                x = 1
                y = 1
            }

            FlipMode.UNKNOWN -> {
                callOnResult(callback, InvalidArgumentExecption())
                return
            }
        }
        sendCmdData("AT+VIDEO -x" + x + " -y" + y, SetFlipCallback(callback))
    }

    fun getFlip(callback: CompletionCallbackWith<FlipMode>) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(re: String?) {
                re ?: return
                try {
                    val mx = getResultArgument(re, "-x")!!.toInt()
                    val my = getResultArgument(re, "-y")!!.toInt()

                    val mode: FlipMode =
                        if (mx == 1 && my == 1) FlipMode.Horizontal_And_Vertical
                        else if (mx == 1) FlipMode.Horizontal
                        else if (my == 1) FlipMode.Vertical
                        else FlipMode.None
                    callback.onSuccess(
                        mode
                    )
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }
        })
    }

    fun setResolution(t31Resolution: VideoResolution, callback: CompletionCallback?) {
        // The codes mirror getResolution: 320x180 is -p1, 640x360 is -p2 and 1280x720 is -p3.
        when (t31Resolution) {
            VideoResolution.VIDEO_1280x720 -> {
                sendCmdData(
                    "AT+VIDEO -p3",
                    Set1280x720ResolutionCallback(callback)
                )
            }

            VideoResolution.VIDEO_640x360 -> sendCmdData(
                "AT+VIDEO -p2",
                Set640x360ResolutionCallback(callback)
            )

            VideoResolution.VIDEO_320x180 -> sendCmdData(
                "AT+VIDEO -p1",
                Set320x180ResolutionCallback(callback)
            )

            VideoResolution.UNKNOWN -> callOnResult(callback, InvalidArgumentExecption())
        }
    }

    fun getResolution(callback: CompletionCallbackWith<VideoResolution>) {
        sendCmdData("AT+VIDEO -?", object : CompletionCallbackWith<String> {
            override fun onSuccess(re: String?) {
                re ?: return
                try {
                    val res = getResultArgument(re, "-p")!!
                    callback.onSuccess(
                        when (res.toInt()) {
                            1 -> VideoResolution.VIDEO_320x180
                            2 -> VideoResolution.VIDEO_640x360
                            3 -> VideoResolution.VIDEO_1280x720
                            else -> VideoResolution.UNKNOWN
                        }
                    )
                } catch (e: Exception) {
                    callback.onFailure(SkyException(502, e))
                }
            }

            override fun onFailure(e: SkyException) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * 获取相机信息
     * @param callback
     */
    fun getVersion(callback: CompletionCallbackWith<String>) {
        // The result is whatever getResultArgument extracts for the key V from the AT+INFO reply.
        sendCmdData("AT+INFO", VersionQueryCallback(callback, this))
    }

    /**
     * 设置LED灯开关
     * @param isOpen true:开 false:关
     * @param callback
     */
    fun setLED(isOpen: Boolean, callback: CompletionCallback?) {
        // Sends "AT+LED -e1" to turn the LED on and "AT+LED -e0" to turn it off. getLED reads -e
        // back and treats only 1 as on.
        sendCmdData("AT+LED -e" + if (isOpen) "1" else "0", SetLedCallback(callback))
    }

    fun getLED(callback: CompletionCallbackWith<Boolean>) {
        sendCmdData("AT+LED -?", LedQueryCallback(callback, this))
    }

    /**
     * 重启相机
     * @param callback
     */
    fun restart(callback: CompletionCallback?) {
        // Success only means that AT+RSTNET -f1 got a reply without AT+ERROR or AT+NO.
        sendCmdData("AT+RSTNET -f1", RestartCallback(callback))
    }

    /**
     * 设置相机的日期时间
     * @param time 毫秒数
     * @param callback
     */
    fun setTime(time: Long, callback: CompletionCallback?) {
        // Formats with the device's default time zone and the US locale. The result has a space between
        // date and time.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(time)
        // The formatted value follows -s directly, with no space between them.
        sendCmdData("AT+DATE -s" + format, SetTimeCallback(callback))
    }

    /**
     * 设置视频所有参数
     * @param videoConfig
     * @param callback
     */
    fun setVideoConfig(videoConfig: VideoConfig, callback: CompletionCallback?) {
        // The checks run in this order, and only the first failure is reported, named by its
        // argument. For example, frameRate 0 together with bitrate 50 reports "frameRate".
        when {
            videoConfig.encodingFormatValue == EncodingFormat.UNKNOWN -> callOnResult(
                callback,
                InvalidArgumentExecption("encodingFormat")
            )

            videoConfig.resolutionValue == VideoResolution.UNKNOWN -> callOnResult(
                callback,
                InvalidArgumentExecption("resolution")
            )

            videoConfig.frameRateValue < 1 || videoConfig.frameRateValue > 25 -> callOnResult(
                callback,
                InvalidArgumentExecption("frameRate")
            )

            videoConfig.bitrateValue < 100 || videoConfig.bitrateValue > 9999 -> callOnResult(
                callback,
                InvalidArgumentExecption("bitrate")
            )

            videoConfig.gopValue < 1 || videoConfig.gopValue > 30 -> callOnResult(
                callback,
                InvalidArgumentExecption("gop")
            )

            videoConfig.flipValue == FlipMode.UNKNOWN -> callOnResult(
                callback,
                InvalidArgumentExecption("flip")
            )

            else -> {
                // Only valid values reach these else branches, since UNKNOWN was rejected above.
                // Here else therefore means 1280x720, and in the next mapping it means H265.
                val t31Resolution = when (videoConfig.resolutionValue) {
                    VideoResolution.VIDEO_320x180 -> "1"
                    VideoResolution.VIDEO_640x360 -> "2"
                    else -> "3"
                }
                val encodingFormat = when (videoConfig.encodingFormatValue) {
                    EncodingFormat.H264 -> "0"
                    else -> "1"
                }

                // Each string holds the -x value plus the whole -y flag, because it is appended
                // directly after "-x".
                val flip = when (videoConfig.flipValue) {
                    FlipMode.None -> "0 -y0"
                    FlipMode.Horizontal -> "1 -y0"
                    FlipMode.Vertical -> "0 -y1"
                    FlipMode.Horizontal_And_Vertical -> "1 -y1"
                    else -> "0 -y0"
                }
                // For example, H265, 1280x720, 25 fps, Horizontal, bitrate 2000 and GOP 25 give
                // "AT+VIDEO -m1 -p3 -f25 -x1 -y0 -b2000 -g25", which sets everything in one
                // command.
                sendCmdData(
                    "AT+VIDEO -m" + encodingFormat + " " + "-p$t31Resolution" + " " + "-f${videoConfig.frameRateValue}" + " " + "-x$flip" + " " + "-b${videoConfig.bitrateValue}" + " " + "-g${videoConfig.gopValue}",
                    SetVideoConfigCallback(callback)
                )
            }
        }
    }

    /**
     * 开始录像
     */
    fun startRecordVideo(callback: CompletionCallback?) {
        // AT+AZ -p0, -p1 and -p2 start recording, stop recording and take a picture. Success only
        // means the reply held no AT+ERROR or AT+NO.
        sendCmdData("AT+AZ -p0", StartRecordCallback(callback))
    }

    /**
     * 结束录像
     */
    fun stopRecordVideo(callback: CompletionCallback?) {
        sendCmdData("AT+AZ -p1", StopRecordCallback(callback))
    }

    /**
     * 拍照
     */
    fun takePicture(callback: CompletionCallback?) {
        sendCmdData("AT+AZ -p2", TakePictureCallback(callback))
    }

    /**
     * 设置网络配置
     * @param netConfig
     * @param callback
     */
    fun setNetConfig(netConfig: NetConfig, callback: CompletionCallback?) {
        when {
            // TextUtils.isEmpty catches null and empty strings before IpValidator sees them. Both
            // checks report the same "netConfig" name whichever address fails.
            TextUtils.isEmpty(netConfig.ipAddress) || TextUtils.isEmpty(netConfig.gatewayAddress) -> callOnResult(
                callback,
                InvalidArgumentExecption("netConfig")
            )

            !IpValidator.isValid(netConfig.ipAddress) || !IpValidator.isValid(netConfig.gatewayAddress) -> callOnResult(
                callback,
                InvalidArgumentExecption("netConfig")
            )

            else -> {
                // 如果IP地址和网关地址有效，则发送设置网络配置的命令
                sendCmdData(
                    "AT+NET -a" + "${netConfig.ipAddress}" + " -g" + "${netConfig.gatewayAddress}",
                    SetNetConfigCallback(callback)
                )
            }
        }
    }

    /**
     * Splits the trimmed reply on single spaces and returns the first token that contains arg in
     * any case. It removes every occurrence of arg from that token and trims the rest, or returns
     * null if no token matches. For example, the reply "-p3 -f25" with arg "-f" gives "25".
     * Because it tests containment rather than a prefix, token order decides which token wins.
     */
    fun getResultArgument(result: String, arg: String): String? {
        val args = result.trim().split(" ")
        for (a in args) {
            if (a.contains(arg, ignoreCase = true)) {
                return a.replace(arg, "", ignoreCase = true).trim()
            }
        }
        return null
    }

    fun release() {
        asyncRequestHandler.shutdown()
    }
}
