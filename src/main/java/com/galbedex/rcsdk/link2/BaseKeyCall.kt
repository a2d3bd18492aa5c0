/*
 * Shared base for key calls. It keeps the last received frame and one result callback, which gets
 * null on success or an exception on failure, and it has a 2000 ms timeout that subclasses may
 * override.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.common.error.SkyException

/**
 * KeyCall 基类，提供超时与回调语义。
 */
abstract class BaseKeyCall : LinkCallback {
    private var callback: ((SkyException?) -> Unit)? = null

    override val timeout: Long = 2000L
        get() {
            return field
        }

    private var receiveData = byteArrayOf()

    override fun getData(): ByteArray {
        return receiveData
    }

    override fun setErrorCallback(call: (e: SkyException?) -> Unit) {
        callback = call
    }

    /**
     * complete and onError synchronize on this lock, so their callback invocations never overlap.
     */
    private val lock = Any()

    override fun complete() {
        synchronized(lock) {
            callback?.invoke(null)
        }
    }

    override fun onError(e: SkyException) {
        synchronized(lock) {
            callback?.invoke(e)
        }
    }

    /**
     * 保存当前收到的数据，便于上层读取
     */
    override fun deliver(receiveData: ByteArray) {
        this.receiveData = receiveData
    }
}
