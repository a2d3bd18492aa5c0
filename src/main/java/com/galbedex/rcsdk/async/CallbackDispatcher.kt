package com.galbedex.rcsdk.async

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Runs the SDK's callbacks away from the thread that produced them: on the main thread when
 * mainThread is set (RCSDKManager.setMainThreadCallBack), else on one callback thread, in order.
 */
class CallbackDispatcher private constructor() {
    @Volatile
    var mainThread = false

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "RcSdkCallback").apply { isDaemon = true }
    }

    fun submit(task: Runnable) {
        if (mainThread) mainHandler.post(task) else worker.execute(task)
    }

    companion object {
        val instance = CallbackDispatcher()
    }
}
