package com.galbedex.rcsdk

import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.async.RequestKey
import com.galbedex.rcsdk.async.RequestType
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.async.TaskScheduler
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.callback.KeyListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import com.galbedex.rcsdk.key.info.KeyInfo
import com.galbedex.rcsdk.link2.LinkCallback
import java.util.Objects
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs keys. Each request makes the key's call, puts a record in SdkState's key listeners (every
 * link hands its inbound data to them), sends the codec's frame on the call and waits for the
 * call's complete or error, at most the call's timeout. Results go through CallbackDispatcher,
 * so on the main thread when RCSDKManager.setMainThreadCallBack(true) was called.
 */
object KeyManager {
    private val listened = ConcurrentHashMap<KeyListener<*>, RequestKey>()

    fun <T> get(key: KeyInfo<T>, callback: CompletionCallbackWith<T>) {
        request(key, RequestType.GET, key.codec.getRequest(), callback) { call, e ->
            if (e != null) {
                CallbackDispatcher.instance.submit { callback.onFailure(e) }
            } else {
                try {
                    val value = key.codec.decode(call.getData())
                    CallbackDispatcher.instance.submit { callback.onSuccess(value) }
                } catch (ex: Exception) {
                    CallbackDispatcher.instance.submit { callback.onFailure(SkyException(0, ex)) }
                }
            }
        }
    }

    fun <T> set(key: KeyInfo<T>, value: T, callback: CompletionCallback) {
        request(key, RequestType.SET, key.codec.encode(value) ?: ByteArray(0), callback) { _, e ->
            CallbackDispatcher.instance.submit { callback.onResult(e) }
        }
    }

    /**
     * The key's request is sent once; every later reply the call accepts is decoded, and a value
     * that differs from the last one is reported as onValueChange(last, value) (last is null the
     * first time). One listener listens to one key: listening again replaces its record.
     */
    fun <T> listen(key: KeyInfo<T>, listener: KeyListener<T>) {
        val call = key.newCall()
        var last: T? = null
        call.setErrorCallback { e ->
            if (e == null) {
                try {
                    val value = key.codec.decode(call.getData())
                    val old = last
                    if (!Objects.deepEquals(old, value)) {
                        last = value
                        CallbackDispatcher.instance.submit { listener.onValueChange(old, value) }
                    }
                } catch (_: Exception) {
                }
            }
        }
        val record = RequestKey(
            UUID.randomUUID().toString(), key, call, RequestType.GET,
            // A listened key has no timeout: its record stays until cancelListen.
            Runnable { call.send(key.codec.getRequest()) }, object : TimerTask() {
                override fun run() {}
            }, listener
        )
        listened.put(listener, record)?.let { SdkState.keyCalls.remove(it) }
        SdkState.keyCalls.add(record)
        record.exec.run()
    }

    fun cancelListen(listener: KeyListener<*>) {
        listened.remove(listener)?.let { SdkState.keyCalls.remove(it) }
    }

    private fun <T> request(
        key: KeyInfo<T>, type: RequestType, frame: ByteArray, callBack: Any,
        done: (LinkCallback, SkyException?) -> Unit
    ) {
        val call = key.newCall()
        val finished = AtomicBoolean()
        lateinit var record: RequestKey
        // The first of complete, error and timeout ends the request; the others are dropped.
        val finish = { e: SkyException? ->
            if (finished.compareAndSet(false, true)) {
                record.timeout.cancel()
                SdkState.keyCalls.remove(record)
                done(call, e)
            }
        }
        val timeout = object : TimerTask() {
            override fun run() = finish(TimeoutException())
        }
        record = RequestKey(UUID.randomUUID().toString(), key, call, type, Runnable { call.send(frame) }, timeout, callBack)
        call.setErrorCallback { e -> finish(e) }
        SdkState.keyCalls.add(record)
        TaskScheduler.getInstance().schedule(timeout, call.timeout)
        record.exec.run()
    }
}
