/*
 * Pairs commands sent to an MCU with their replies: sendCommand queues a request whose runnable
 * calls writeCommand, and frames fed back through feedResponse are matched by command byte.
 * Outcomes reach callers through CallbackDispatcher; getVersion is one such exchange, decoded by
 * VersionCallback.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.async.AsyncRequestQueue
import com.galbedex.rcsdk.async.ByteConverter
import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.util.Logger
import kotlin.text.Charsets

abstract class McuCommand {
    private val requestQueue = AsyncRequestQueue<ByteArray>()

    /** 子类需要实现的实际写数据动作 */
    abstract fun writeCommand(cmd: ByteArray)

    abstract fun isConnected(): Boolean

    /**
     * Subclasses must pass each incoming frame here; this is the only way replies reach the
     * private queue, so otherwise requests can only end in onResponseTimeout.
     */
    fun feedResponse(data: ByteArray) = requestQueue.deliverData(data)

    /**
     * 统一发送逻辑
     *
     * @param sendData  待发送的完整帧
     * @param mcuCmd    对方期望回应的 cmd byte
     * @param cb        应用层回调；null 表示不关心结果
     */
    fun sendCommand(
        sendData: ByteArray,
        mcuCmd: Byte,
        cb: CompletionCallbackWith<ByteArray>?
    ) {
        if (!isConnected()) {
            postFailure(cb, DisconnectException())
            return
        }

        // The frame is written by the runnable when the queue runs it, not here; CommandMatcher
        // picks the reply by mcuCmd and 2000L is the timeout argument.
        val req = AsyncRequestQueue.AsyncRequest<ByteArray>(
            "0",
            Runnable {
                Logger.getDefault().debug(
                    "指令数据(" + ByteConverter.byteToHex(mcuCmd) + "):" + ByteConverter.toHex(sendData)
                )
                writeCommand(sendData)
            },
            CommandMatcher(mcuCmd),
            2000L,
            callBack = object : AsyncRequestQueue.Callback<ByteArray> {
                override fun onResponse(request: AsyncRequestQueue.AsyncRequest<ByteArray>, data: ByteArray) {
                    postSuccess(cb, data)
                }
                override fun onResponseTimeout(request: AsyncRequestQueue.AsyncRequest<ByteArray>) {
                    postFailure(cb, TimeoutException())
                }
            },
            mergeId = ByteConverter.byteToHex(mcuCmd)
        )
        requestQueue.enqueue(req)
    }
    fun getVersion(callBack: CompletionCallbackWith<String>) {
        // Frame layout: magic prefix, command 0xF1, length 7, the 7 ASCII bytes of VERSION, then
        // one checksum byte, so the size is prefix + 10.
        val data =
            ByteArray(ConnectionDefaults.magicBytesA.size + 10)
        var physicalState = 0
        System.arraycopy(
            ConnectionDefaults.magicBytesA,
            0,
            data,
            physicalState,
            ConnectionDefaults.magicBytesA.size
        )
        physicalState += ConnectionDefaults.magicBytesA.size
        data[physicalState++] = 0xF1.toByte() // 命令
        data[physicalState++] = 7 // 长度
        val versionBytes = "VERSION".toByteArray(Charsets.UTF_8)
        System.arraycopy(versionBytes, 0, data, physicalState, versionBytes.size)
        physicalState += versionBytes.size
        // physicalState now points at the last byte, which still holds 0 while the checksum is
        // computed over the whole array.
        data[physicalState] = CodecUtils.computeXorChecksum(data) // 校验

        Logger.getDefault().debug("GR03MCUUpgrade -- get version")
        sendCommand(
            data,
            0xF1.toByte(),
            VersionCallback(callBack)
        )
    }
    /**
     * Both helpers hand the call to CallbackDispatcher, so callbacks run as dispatcher tasks
     * instead of inline; a null callback makes the task do nothing.
     */
    private fun <T> postSuccess(cb: CompletionCallbackWith<T>?, r: T) {
        CallbackDispatcher.instance.submit { cb?.onSuccess(r) }
    }
    private fun postFailure(cb: CompletionCallbackWith<*>?, e: SkyException) {
        CallbackDispatcher.instance.submit { cb?.onFailure(e) }
    }

}
