/*
 * Serializes asynchronous requests by id. Each id has a list of waiting requests and at most one
 * in-flight request, and incoming data is matched against the in-flight ones to finish them.
 * enqueue appends to requestMap and calls scheduleDispatch, which on the worker thread moves one
 * waiting request per idle id into requestingMap, schedules its timeout and runs its exec.
 * deliverData uses each Condition to pick finished requests, cancels their timeouts and passes
 * them to complete; a timeout instead reruns exec or completes with a timeout. complete also
 * finishes older waiting requests with the same mergeId, calls callbacks outside the lock and
 * dispatches again so the next request for that id can start.
 */
package com.galbedex.rcsdk.async

import com.galbedex.rcsdk.util.Logger
import java.util.LinkedList
import java.util.TimerTask

class AsyncRequestQueue<T>(
    private val tag: String? = null,
) {
    /**
     * Dispatch passes run on this executor, so enqueue and complete return without running any
     * exec themselves; the thread name gets the tag in parentheses only when a tag is given.
     */
    private val worker = NamedExecutor("AsyncQue${if (tag == null) "" else "($tag)"}")

    /** 简介：异步请求表<请求id, 请求列表> */
    private val requestMap = HashMap<String, MutableList<AsyncRequest<T>>>()
    /**
     * Holds the one in-flight request per id; while an id is a key here, scheduleDispatch starts
     * no other waiting request for that id.
     */
    private val requestingMap = HashMap<String, AsyncRequest<T>>()
    /**
     * Holds the pending timeout task for each in-flight id; entries are added and removed together
     * with requestingMap so deliverData can find and cancel the task.
     */
    private val requestingTimeoutMap = HashMap<String, TimerTask>()

    /**
     * Guards all three maps; exec, scheduling and callbacks are always run after it is released.
     */
    private val lock = Any()

    fun shutdown() {
        worker.shutdown()
    }

    /**
     * 当请求入队或者获取到数据后，调用这个方法，去检测有没有可以执行的请求
     */
    fun scheduleDispatch() {
        // A pass gathers work under the lock into local lists and only schedules timeouts and runs
        // exec after leaving it, so a slow exec never blocks enqueue or deliverData.
        worker.execute {
            val requestCanRun = LinkedList<AsyncRequest<T>>()
            val requestCanRunTimeoutTask = LinkedList<TimerTask>()
            val needRemoveKey = LinkedList<String>()
            synchronized(lock) {
                val requestKeys = requestMap.keys
                val requestingKeys = requestingMap.keys

                //==1检测可以执行的请求（requestMap中有的请求id，requestingMap中没有的，则可以执行）
                if (requestKeys.isNotEmpty()) {
                    // Each idle id gets at most one request started per pass.
                    for (requestKey in requestKeys) {
                        if (!requestingKeys.contains(requestKey)) {
                            //如果当前的请求集合中没有Key-请求id的数据，则可以开启 并添加到发送集合中
                            try {
                                // Ids whose list becomes empty are removed from requestMap, so the
                                // list is expected to be present and non-empty; an exception here
                                // is only logged.
                                val list = requestMap[requestKey]!!

                                val first = list[0]
                                // With a mergeId, the last waiting entry with the same mergeId
                                // runs; for example, in [A(m1), B(none), C(m1)] C runs and A stays
                                // queued until complete finishes it together with C, because A was
                                // created no later than C. Without a mergeId, index 0 runs.
                                val removeIndex = if (first.mergeId != null) {
                                    val size = list.size
                                    var removeIndex = 0
                                    for (i in 0 until size) {
                                        val r = list[size - i - 1]
                                        if (r.mergeId == first.mergeId) {
                                            removeIndex = size - i - 1
                                            break
                                        }
                                    }
                                    removeIndex
                                } else {
                                    0
                                }

                                //移掉最后一个同mergeId的请求
                                val request = list.removeAt(removeIndex)

                                requestCanRun.add(request)

                                // The task is created and recorded under the lock but only
                                // scheduled after the lock is released.
                                val timeOutTask = createTimeoutTask(requestKey)
                                requestCanRunTimeoutTask.add(timeOutTask)

                                requestingMap[requestKey] = request
                                requestingTimeoutMap[requestKey] = timeOutTask

                                // Emptied ids are collected and removed after the loop, because
                                // removing from requestMap while iterating its key set would throw
                                // ConcurrentModificationException.
                                if (list.size <= 0) {
                                    needRemoveKey.add(requestKey)
                                }
                            } catch (e: Exception) {
                                Logger.getDefault()
                                    .error("AsyncRequestHandler-runIfCan1-这里不应该有异常：$e")
                            }
                        }
                    }

                    //是否需要移除key
                    for (key in needRemoveKey) {
                        requestMap.remove(key)
                    }
                }
            }

            //==2启动可执行的请求
            requestCanRun.forEachIndexed { index, request ->
                try {
                    // The timeout is scheduled before exec runs, with the request's own timeOut as
                    // the delay.
                    TaskScheduler.getInstance().schedule(
                        requestCanRunTimeoutTask[index],
                        request.timeOut
                    )
                } catch (e: Exception) {
                    Logger.getDefault()
                        .error("AsyncRequestHandler-runIfCan2-这里不应该有异常：$e")
                }

                // Exceptions from exec are dropped, so one failing request does not stop the rest
                // of the batch from starting.
                try {
                    request.exec.run()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * When the task fires and the request is still in flight with retries left, it raises
     * retryCount, installs a fresh task and reruns exec; otherwise it clears the id and reports a
     * timeout. With the defaults (2500, 2), exec runs three times and the timeout callback comes
     * after about 7500.
     */
    fun createTimeoutTask(requestId: String): TimerTask {
        return object : TimerTask() {
            override fun run() {
                var needRetry = false
                var newTimeoutTask: TimerTask? = null

                val req = synchronized(lock) {
                    // Null when deliverData already took the request; then the removals below do
                    // nothing and no callback runs, so a cancelled task that still fires is
                    // harmless.
                    val req = requestingMap[requestId]
                    if (req != null) {
                        Logger.getDefault()
                            .debug("AsyncRequestHandler-timeout-：${req.retryCount}/${req.maxRetryCount}")
                        if (req.retryCount < req.maxRetryCount) {
                            needRetry = true
                            req.retryCount++
                        }
                    }

                    if (needRetry) {
                        newTimeoutTask = createTimeoutTask(requestId)
                        // The new task replaces the one that just fired, so a later deliverData
                        // cancels the current task.
                        requestingTimeoutMap[requestId] = newTimeoutTask!!
                    } else {
                        //直接删除
                        requestingMap.remove(requestId)
                        requestingTimeoutMap.remove(requestId)
                    }
                    req
                }
                // Rescheduling and exec happen outside the lock, as in scheduleDispatch.
                if (req != null) {
                    if (needRetry) {
                        //重试，重新添加到延迟任务中
                        try {
                            TaskScheduler.getInstance().schedule(newTimeoutTask!!, req.timeOut)
                        } catch (e: Exception) {
                            Logger.getDefault()
                                .error("AsyncRequestHandler-timeout_run-这里不应该有异常：$e")
                        }
                        //重新投递一次任务
                        try {
                            Logger.getDefault()
                                .debug("AsyncRequestHandler-retry- ${req.retryCount} ")
                            req.exec.run()
                        } catch (e: Exception) {
                        }
                    } else {
                        //超时回调
                        complete(req, true, null)
                    }
                }
            }
        }
    }

    /**
     * 异步请求完成处理，包含超时、获取到数据
     */
    fun complete(request: AsyncRequest<T>, isTimeout: Boolean, data: T?) {
        //完整的请求清理
        val cache = kotlin.collections.ArrayList<AsyncRequest<T>>()
        // The caller must already have removed request's id from requestingMap; otherwise the
        // scheduleDispatch at the end cannot start the next request for that id.
        synchronized(lock) {
            if (request.mergeId != null) {
                //同mergeId且不晚于该请求创建的等待请求一并完成
                val list = requestMap[request.id]
                if (list != null) {
                    for (r in list) {
                        // request itself left the list when it was dispatched, so only other
                        // waiting entries match here, and only those created no later than it.
                        if (r.mergeId == request.mergeId && r.createTime <= request.createTime) {
                            cache.add(r)
                        }
                    }
                    // Removal happens in a second loop so the list is not changed while it is
                    // being iterated.
                    for (r in cache) {
                        list.remove(r)
                    }
                }
                if (list != null) {
                    // An empty list must not stay in requestMap, because scheduleDispatch reads
                    // list[0].
                    if (list.size <= 0) {
                        requestMap.remove(request.id)
                    }
                }
            }
        }

        // Merged requests get their callbacks before the request itself, each with the same data
        // or the same timeout.
        for (r in cache) {
            try {
                val l = r.callBack
                if (l != null) {
                    if (isTimeout) {
                        l.onResponseTimeout(r)
                    } else {
                        // On success, data must be non-null; deliverData always passes the data it
                        // received.
                        l.onResponse(r, data!!)
                    }
                }
            } catch (e: Exception) {
                //不应该有异常
            }
        }

        try {
            if (isTimeout) {
                request.callBack?.onResponseTimeout(request)
            } else {
                request.callBack?.onResponse(request, data!!)
            }
        } catch (e: Exception) {
            //不应该有异常
        }

        // Finishing frees the id, so a new pass may start that id's next waiting request.
        scheduleDispatch()
    }

    /**
     * 新的请求，入待发送队列
     */
    fun enqueue(request: AsyncRequest<T>) {
        synchronized(lock) {
            // Requests with the same id queue behind one another; the list is created when the id
            // is first seen.
            val list = requestMap.getOrPut(request.id) { ArrayList() }
            list.add(request)
        }

        scheduleDispatch()
    }

    /**
     * 处理数据
     */
    fun deliverData(data: T) {
        //取出可在本次处理的请求
        val requestCanRunRequest = ArrayList<AsyncRequest<T>>()
        val requestCanRunTimeoutTask = ArrayList<TimerTask>()
        synchronized(lock) {
            val needRemoveKey = ArrayList<String>()
            // One data item can finish several ids in the same call if several Conditions accept
            // it.
            requestingMap.forEach {
                try {
                    val r = it.value
                    if (r.conditions.onHandle(data)) {
                        requestCanRunRequest.add(r)
                        requestCanRunTimeoutTask.add(requestingTimeoutMap[it.key]!!)
                        needRemoveKey.add(it.key)
                    }
                } catch (e: Exception) {
                    // A Condition that throws only logs, and its request stays in flight until its
                    // timeout.
                    Logger.getDefault().debug("AsyncRequestHandler:${e.message}")
                }
            }
            // Matched ids are removed after forEach, since removing during HashMap iteration would
            // throw.
            needRemoveKey.forEach {
                requestingMap.remove(it)
                requestingTimeoutMap.remove(it)
            }
        }
        // Cancelling outside the lock is enough even if a task is already firing, because that
        // task finds no entry in requestingMap and does nothing.
        requestCanRunTimeoutTask.forEach {
            //把集合的超时任务抹掉
            it.cancel()
        }

        //进行回调
        requestCanRunRequest.forEach {
            complete(it, false, data)
        }
    }

    /**
     * timeOut defaults to 2500, and maxRetryCount counts extra exec runs after the first one.
     */
    class AsyncRequest<T>(
        val id: String,
        val exec: Runnable,
        val conditions: Condition<T>,
        val timeOut: Long = 5000 / 2,
        val maxRetryCount: Int = 2,
        var callBack: Callback<T>? = null,
        var mergeId: String? = null,
    ) {
        /**
         * Changed only by the timeout task, under the lock.
         */
        var retryCount = 0
        /**
         * Wall-clock millis at construction; complete compares these to decide which same-mergeId
         * requests finish together.
         */
        val createTime: Long = System.currentTimeMillis()

        override fun toString(): String {
            return "Request(id='$id', mergeId=${mergeId}, createTime=$createTime)"
        }
    }

    /**
     * 请求获取到数据后的条件判断
     */
    interface Condition<T> {
        /**
         * Returns true when data answers this request; deliverData then completes the request with
         * that data.
         */
        fun onHandle(data: T): Boolean
    }

    /**
     * Exactly one of these is called for each completed request, always outside the queue's lock.
     */
    interface Callback<T> {
        fun onResponse(request: AsyncRequest<T>, data: T)

        fun onResponseTimeout(request: AsyncRequest<T>)
    }
}
