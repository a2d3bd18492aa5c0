/*
 * Sends text AT commands over a link that subclasses provide, and turns the text replies into
 * typed callback results. Every public request goes through writeCommand. It checks isConnected,
 * then enqueues an AsyncRequest on the shared queue; that request's exec calls sendRaw, and its
 * condition comes from the matching AtCommand entry. Subclasses must pass received bytes to
 * receiveData so the queue sees the replies. Each reply is classified as success or error and
 * handed, through CallbackDispatcher, to a per-command adapter that parses or discards the text.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.async.AsyncRequestQueue
import com.galbedex.rcsdk.async.AsyncRequestQueue.AsyncRequest
import com.galbedex.rcsdk.async.AsyncRequestQueue.Callback
import com.galbedex.rcsdk.async.AsyncRequestQueue.Condition
import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DataAbortException
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.util.Logger
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

abstract class AtCommandChannel {
    /**
     * A single queue is shared by all commands and instances of each subclass. It is typed to
     * String because incoming bytes are decoded to text before delivery.
     */
    private val queue = AsyncRequestQueue<String>()

    /**
     * 硬件版本获取
     */
    fun getHardwareVersion(callBack: CompletionCallbackWith<String>) {
        // The three version getters differ only in the -d value: -d0 here, -d1 for firmware and
        // -d2 for software. Each reads the token that carries -v.
        val cmd = AtCommand.AT_VERSION
        writeCommand(
            "${cmd.atCommand} -d0 -?",
            cmd,
            object : CompletionCallbackWith<String> {
                override fun onSuccess(result: String) {
                    try {
                        // Example: the reply "AT+OK -d0 -v1.2" splits into "AT+OK", "-d0" and
                        // "-v1.2", giving "1.2". No -v token gives null, which is reported as an
                        // empty string. An exception thrown by the caller's own onSuccess is also
                        // caught here and reported as DataAbortException.
                        val hardwareVersion = extractValue(result, "-v")
                        callBack.onSuccess(hardwareVersion ?: "")
                    } catch (e: Exception) {
                        callBack.onFailure(DataAbortException())
                    }
                }

                override fun onFailure(e: SkyException) {
                    callBack.onFailure(e)
                }

            },
        )
    }

    /**
     * 软件版本获取
     */
    fun getSoftwareVersion(callBack: CompletionCallbackWith<String>) {
        val cmd = AtCommand.AT_VERSION
        writeCommand(
            "${cmd.atCommand} -d2 -?",
            cmd,
            object : CompletionCallbackWith<String> {
                override fun onSuccess(result: String) {
                    try {
                        val softwareVersion = extractValue(result, "-v")
                        callBack.onSuccess(softwareVersion ?: "")
                    } catch (e: Exception) {
                        callBack.onFailure(DataAbortException())
                    }
                }

                override fun onFailure(e: SkyException) {
                    callBack.onFailure(e)
                }

            },
        )
    }

    /**
     * 固件版本获取
     */
    fun getFirmwareVersion(callBack: CompletionCallbackWith<String>) {
        val cmd = AtCommand.AT_VERSION
        writeCommand(
            "${cmd.atCommand} -d1 -?",
            cmd,
            object : CompletionCallbackWith<String> {
                override fun onSuccess(result: String) {
                    try {
                        val firmwareVersion = extractValue(result, "-v")
                        callBack.onSuccess(firmwareVersion ?: "")
                    } catch (e: Exception) {
                        callBack.onFailure(DataAbortException())
                    }
                }

                override fun onFailure(e: SkyException) {
                    callBack.onFailure(e)
                }

            },
        )
    }

    /**
     * Runs the callback through CallbackDispatcher.instance.submit rather than directly on the
     * calling thread. A null callback is skipped without error.
     */
    private fun <T : Any> deliverResult(callBack: CompletionCallbackWith<T>?, data: T) {
        CallbackDispatcher.instance.submit {
            callBack?.onSuccess(data)
        }
    }

    private fun deliverError(callBack: CompletionCallbackWith<out Any>?, e: SkyException) {
        CallbackDispatcher.instance.submit {
            callBack?.onFailure(e)
        }
    }

    /**
     * Shared path for every command: connection check, queueing, send, then classification of
     * whatever text the queue hands back as this request's reply.
     */
    private fun writeCommand(
        sendData: String,
        cmd: AtCommand,
        callBack: CompletionCallbackWith<String>,
    ) {
        // When disconnected, the failure is posted right away and nothing is enqueued, so sendRaw
        // is never called.
        if (!isConnected()) {
            deliverError(callBack, DisconnectException())
            return
        }
        queue.enqueue(
            AsyncRequest(
                id = cmd.queueId,
                exec = Runnable {
                    Logger.getDefault().debug("指令数据:$sendData")
                    // Each command is terminated with CR LF before it reaches the subclass.
                    sendRaw("$sendData\r\n")
                },
                conditions = ConfirmHandler(cmd),
                timeOut = 1500L,
                callBack = object : Callback<String> {
                    override fun onResponse(
                        request: AsyncRequest<String>,
                        data: String,
                    ) {
                        Logger.getDefault().debug("接收指令数据:$data")
                        // Order matters. AT+OK wins even if the text also holds braces or
                        // AT+ERROR. Braces without either marker also count as success, which lets
                        // the JSON UART reply reach UartBaudRateCallback. Any other text fails
                        // with the raw reply wrapped in the exception.
                        if (data.contains("AT+OK", ignoreCase = true)) {
                            deliverResult(callBack, data)
                            return
                        } else if (data.contains("AT+ERROR", ignoreCase = true)) {
                            deliverError(callBack, ErrorException(Exception(data)))
                            return
                        } else if (data.contains("{", ignoreCase = true) &&
                            data.contains("}", ignoreCase = true)
                        ) {
                            deliverResult(callBack, data)
                            return
                        } else {
                            deliverError(callBack, ErrorException(Exception(data)))
                            return
                        }
                    }

                    override fun onResponseTimeout(request: AsyncRequest<String>) {
                        deliverError(callBack, TimeoutException())
                    }
                },
                mergeId = if (cmd == AtCommand.AT_VERSION) cmd.name else null
            ),
        )
    }

    private fun extractValue(result: String, arg: String): String? {
        // The split is on single spaces, so repeated spaces yield empty tokens that never match.
        // The match is case-insensitive, the first matching token wins, and replace strips every
        // occurrence of arg from it.
        val list = result.trim().split(" ")
        list.forEach {
            if (it.contains(arg, ignoreCase = true)) {
                return it.replace(arg, "", ignoreCase = true).trim()
            }
        }
        return null
    }

    protected abstract fun isConnected(): Boolean

    protected abstract fun sendRaw(cmd: String)

    fun receiveData(data: ByteArray) {
        // Bytes are decoded with the platform default charset and passed on unchanged; no line
        // splitting or buffering happens here.
        queue.deliverData(String(data))
    }

    fun setUart(id: Int, baudrate: Int, callBack: CompletionCallback) {
        val cmd = AtCommand.AT_UART_SET
        writeCommand(
            "${cmd.atCommand} -n${id} -b$baudrate -d8 -p78 -s1",
            cmd,
            UartSetCallback(callBack),
        )
    }

    fun getUart(id: Int, callBack: CompletionCallbackWith<Int>) {
        val cmd = AtCommand.AT_UART_GET
        writeCommand(
            "${cmd.atCommand} -n${id} -?",
            cmd,
            UartBaudRateCallback(callBack)
        )
    }

    fun setDate(time: Long, callBack: CompletionCallback) {
        // A new formatter is made on each call. format(time) treats time as epoch milliseconds and
        // renders it in the default time zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val cmd = AtCommand.AT_DATE
        writeCommand(
            "${cmd.atCommand} -s${dateFormat.format(time)}",
            cmd,
            SetDateCallback(callBack)
        )
    }

    fun reset(callBack: CompletionCallback) {
        val cmd = AtCommand.AT_RESET
        writeCommand(
            cmd.atCommand,
            cmd,
            ResetCallback(callBack)
        )
    }

    /**
     * Each entry pairs a queue id and the command text with the condition used to accept a reply.
     * AT_UART_SET and AT_UART_GET share the same command text and queue id "0", and only
     * AT_VERSION uses "1".
     */
    enum class AtCommand(
        val queueId: String,
        val atCommand: String,
        internal val confirmValid: Condition<String>,
    ) {
        AT_VERSION(
            "1",
            "AT+VERSION",
            object : Condition<String> {
                override fun onHandle(data: String): Boolean {
                    return isVersionReply(data)
                }
            },
        ),
        /**
         * The non-version commands reject version-shaped text, then accept any text containing
         * AT+, which includes AT+ERROR replies.
         */
        AT_UART_SET(
            "0",
            "AT+UART",
            object : Condition<String> {
                override fun onHandle(data: String): Boolean {
                    if (isVersionReply(data)) {
                        return false
                    }
                    return data.contains("AT+")
                }
            },
        ),
        AT_UART_GET(
            "0",
            "AT+UART",
            object : Condition<String> {
                // The UART query accepts only text that has both braces and is not version-shaped.
                // Plain AT+OK or AT+ERROR text therefore does not match it.
                override fun onHandle(data: String): Boolean {
                    return if (isVersionReply(data)) {
                        false
                    } else (data.contains("{") && data.contains("}"))
                }
            },
        ),
        AT_DATE(
            "0",
            "AT+DATE",
            object : Condition<String> {
                override fun onHandle(data: String): Boolean {
                    if (isVersionReply(data)) {
                        return false
                    }
                    return data.contains("AT+")
                }
            },
        ),

        AT_RESET(
            "0",
            "AT+RESET",
            object : Condition<String> {
                override fun onHandle(data: String): Boolean {
                    if (isVersionReply(data)) {
                        return false
                    }
                    return data.contains("AT+")
                }
            },
        );

        companion object {

            /**
             * These checks are case-sensitive, unlike the case-insensitive classification in
             * writeCommand.
             */
            fun isVersionReply(data: String): Boolean {
                return data.contains("AT+OK") &&
                        data.contains("-d") &&
                        data.contains("-v")
            }
        }
    }

    /**
     * Wraps the command's confirmValid so the request's condition always follows the entry it was
     * built from.
     */
    private class ConfirmHandler(private val cmd: AtCommand) : Condition<String> {

        override fun onHandle(data: String): Boolean {
            return cmd.confirmValid.onHandle(data)
        }
    }

    /**
     * The reply text is ignored. Success maps to onResult(null) and failure to onResult(e).
     */
    private class UartSetCallback constructor(private val callBack: CompletionCallback) :
        CompletionCallbackWith<String> {
        override fun onSuccess(result: String) {
            callBack.onResult(null)
        }

        override fun onFailure(e: SkyException) {
            callBack.onResult(e)
        }
    }

    /**
     * If the caller's onResult throws, the catch calls onResult a second time with
     * DataAbortException.
     */
    private class SetDateCallback constructor(private val callBack: CompletionCallback) :
        CompletionCallbackWith<String> {
        override fun onSuccess(result: String) {
            try {
                callBack.onResult(null)
            } catch (e: Exception) {
                callBack.onResult(DataAbortException())
            }
        }

        override fun onFailure(e: SkyException) {
            callBack.onResult(e)
        }
    }

    private class ResetCallback constructor(private val callBack: CompletionCallback) :
        CompletionCallbackWith<String> {
        override fun onSuccess(result: String) {
            try {
                callBack.onResult(null)
            } catch (e: Exception) {
                callBack.onResult(DataAbortException())
            }
        }

        override fun onFailure(e: SkyException) {
            callBack.onResult(e)
        }
    }

    /**
     * Example: {"BAUDRATE":"115200"} yields 115200. Non-JSON text, a missing key or a non-numeric
     * value all end as DataAbortException, and so does an exception thrown by the caller's
     * onSuccess.
     */
    private class UartBaudRateCallback constructor(private val callBack: CompletionCallbackWith<Int>) :
        CompletionCallbackWith<String> {
        override fun onSuccess(result: String) {
            try {
                val jsonObject = JSONObject(result)
                callBack.onSuccess(jsonObject.getString("BAUDRATE").toInt())
            } catch (e: Exception) {
                callBack.onFailure(DataAbortException())
            }
        }

        override fun onFailure(e: SkyException) {
            callBack.onFailure(e)
        }
    }
}
