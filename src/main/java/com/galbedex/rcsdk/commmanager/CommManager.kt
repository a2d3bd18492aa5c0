/*
 * Shares one connection per key string among any number of listeners. The first connect for a key
 * creates the connection and a ConnectionCallback, registers both, adds the listener and starts
 * connecting; later callers are added to the same list and get the last reported outcome replayed.
 * The callback records each outcome in the state maps under the lock, then notifies a snapshot of
 * the listeners outside it. After a failure or a disconnect, it schedules a worker task that waits
 * and then builds a fresh connection while listeners remain. Removing the last listener tears the
 * key down, which stops those retries.
 */
package com.galbedex.rcsdk.commmanager

import android.content.Context
import com.galbedex.rcsdk.client.CommClient
import com.galbedex.rcsdk.client.CommEventListener
import com.galbedex.rcsdk.async.ConnectState
import com.galbedex.rcsdk.async.NamedExecutor
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.util.Logger
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

@Deprecated("使用BaseCommManager2替代")
abstract class CommManager<Key : CommKey, Comm : CommClient> {
    abstract val name: String

    /**
     * Held weakly and handed to createComm, which receives null if init was never called or the
     * context has been collected.
     */
    private var appContextRef: WeakReference<Context>? = null
    private val worker: NamedExecutor = NamedExecutor("CommManager")
    /**
     * Each listener is stored with the key it registered with, so onReadData can filter on that
     * key's subKey. A non-empty entry is what keeps a key's retries going, and the list object is
     * shared with its ConnectionCallback.
     */
    private val listenersByKey =
        ConcurrentHashMap<String, MutableList<Pair<Key, CommListener>>>()
    /**
     * Replaced each time a retry task builds a new connection for the key.
     */
    private val commsByKey = ConcurrentHashMap<String, Comm>()
    private val connectStateByKey =
        ConcurrentHashMap<String, ConnectState>()
    private val errorByKey = ConcurrentHashMap<String, SkyException?>()
    /**
     * True once a success or failure has been reported for the key, which decides whether connect
     * replays a state to a new listener.
     */
    private val reportedByKey = ConcurrentHashMap<String, Boolean>()
    private val lock = ReentrantLock()

    abstract fun toLookupArgs(commKey: Key): Array<String>

    abstract fun createComm(appContext: Context?): Comm
    abstract fun sendData(commKey: Key, data: ByteArray)

    /**
     * Milliseconds, since the value is passed to Thread.sleep before a connection is recreated.
     */
    open fun failRetryDelay(): Long {
        return 300
    }

    open fun disconnectRetryDelay(): Long {
        return 300
    }

    /**
     * Does nothing for an unknown listener. If the listener is the only one for the key, the
     * connection is disconnected and the key's connection, error, state and listener list are
     * dropped. Otherwise only the listener is removed, and it gets onDisconnect if the key's last
     * state is SUCCESS.
     */
    @Synchronized
    fun removeListener(
        commKey: Key,
        listener: CommListener
    ) {
        val key: String = commKey.toKeyString()
        var disconnected = false
        val listeners: MutableList<Pair<Key, CommListener>>? = listenersByKey[key]
        var listenerPosition = -1
        // This keeps the last matching index; connect refuses duplicates, so there is normally at
        // most one match.
        listeners?.forEachIndexed { index, pair ->
            if (pair.second == listener) {
                listenerPosition = index
            }
        }
        if (listenerPosition >= 0) {
            if (listeners != null && listeners.size == 1) {
                disconnected = true
                lock.lock()
                try {
                    // The key leaves commsByKey before disconnect, so a resulting onDisconnect
                    // finds no entry and schedules no reconnect.
                    val disComm = commsByKey.remove(key)
                    disComm?.disconnect()
                    errorByKey.remove(key)
                    connectStateByKey.remove(key)
                } catch (ignored: Exception) {
                }
                // Once this entry is gone, retry tasks that are waiting find no listeners and give
                // up.
                listenersByKey.remove(key)
                lock.unlock()
            }
            // The list object can already be detached from the map here; the callback still holds
            // it.
            listeners?.removeAt(listenerPosition)
            if (!disconnected) {
                try {
                    lock.lock()
                    if (reportedByKey[key] == true && connectStateByKey[key] == ConnectState.SUCCESS) {
                        listener.onDisconnect()
                    }
                } catch (ignored: Exception) {
                }finally {
                    lock.unlock()
                }
            }
        }
    }

    /**
     * A listener already registered for the key (compared with ==) is ignored. For example, after
     * a success, connect(A) followed by connect(B) gives B onConnectSuccess at once, and a second
     * connect(A) changes nothing.
     */
    @Synchronized
    fun connect(
        commKey: Key,
        listener: CommListener
    ) {
        var comm: Comm? = null
        val key: String = commKey.toKeyString()
        var list: MutableList<Pair<Key, CommListener>>? = listenersByKey[key]
        if (list == null) {
            list = Collections.synchronizedList(ArrayList())
            comm = createComm(appContextRef?.get())
            // The listener is installed before connect is called at the end, so no early event is
            // lost.
            comm!!.setListener(
                ConnectionCallback(
                    key,
                    commKey,
                    comm,
                    list
                )
            )
            lock.lock()
            // Registered before the listener is added and connect runs, because the callback finds
            // listeners through this map.
            listenersByKey[key] = list
            commsByKey[key] = comm
            lock.unlock()
        }
        var isExists = false
        for (each in list) {
            if (each.second == listener) {
                isExists = true
                break
            }
        }
        if (isExists) {
            return
        }
        val pair = Pair(commKey, listener)
        list.add(pair)
        // comm is non-null only when this call created the connection; otherwise the stored
        // outcome is replayed.
        if (comm != null) {
            comm.connect(*toLookupArgs(commKey))
        } else {
            try {
                lock.lock()
                if (reportedByKey[key] == true) {
                    when (connectStateByKey[key]) {
                        ConnectState.SUCCESS -> listener.onConnectSuccess()
                        ConnectState.FAIL -> listener.onConnectFail(errorByKey[key])
                        // Occurs after a disconnect, because onDisconnect resets the state but
                        // leaves reportedByKey true, so nothing is replayed.
                        ConnectState.NONE -> Logger.getDefault()
                            .debug("连接状态 $key NONE")

                        else -> {}
                    }
                } else {
                    Logger.getDefault()
                        .debug("已经调用 ${listenersByKey[key]?.size}")
                }
            }catch (ignored: Exception){
            }finally {
                lock.unlock()
            }
        }
    }

    /**
     * Returns false when no connection is registered for the key.
     */
    fun isConnected(commKey: Key): Boolean {
        val comm: Comm? = commsByKey[commKey.toKeyString()]
        return comm?.isConnect() ?: false
    }

    /**
     * The connection and listeners stay registered. If the connection then reports onDisconnect,
     * the entry still exists, so a reconnect is scheduled after disconnectRetryDelay.
     */
    fun disconnect(commKey: Key) {
        try {
            lock.lock()
            val comm: Comm? = commsByKey[commKey.toKeyString()]
            comm?.disconnect()
        }catch (ignored: Exception) {
        }finally {
            lock.unlock()
        }
    }

    fun getComm(commKey: Key): Comm? {
        return commsByKey[commKey.toKeyString()]
    }

    /**
     * Clearing the maps after disconnecting makes pending retry tasks find no listeners, and later
     * onDisconnect calls find no connection, so neither recreates anything.
     */
    @Synchronized
    fun disconnectAll() {
        for (entry in commsByKey.entries) {
            entry.value.disconnect()
        }
        commsByKey.clear()
        listenersByKey.clear()
        connectStateByKey.clear()
        errorByKey.clear()
        reportedByKey.clear()
    }

    fun init(application: Context?) {
        this.appContextRef = WeakReference(application?.applicationContext)
    }

    /**
     * Forwards connection events to all listeners of one key and recreates the
     * connection after a delay while listeners are still registered.
     */
    private inner class ConnectionCallback(
        private val key: String,
        private val commKey: Key,
        var comm: Comm,
        private val list: MutableList<Pair<Key, CommListener>>
    ) : CommEventListener {
        /**
         * Listeners are checked once before locking and again under the lock, because
         * removeListener or disconnectAll may empty the key in between. The early return still
         * runs finally, so the lock is released.
         */
        private fun connectAfterFailDelay() {
            // This sleeps on the worker thread, not the caller's thread.
            Thread.sleep(failRetryDelay())
            val reconnect =
                listenersByKey[key]
            if (reconnect != null && reconnect.isNotEmpty()) {
                try {
                    lock.lock()
                    if (listenersByKey[key].isNullOrEmpty()) {
                        return
                    }
                    comm = createComm(appContextRef?.get())
                    comm.setListener(this)
                    listenersByKey[key] = list
                    commsByKey[key] = comm
                }catch (ignored: Exception) {

                }finally {
                    lock.unlock()
                }
                // Runs after the lock is released, so the lock is not held while the new
                // connection starts.
                comm.connect(*toLookupArgs(commKey))
            }
        }

        /**
         * Follows the same steps as the failure path, but waits disconnectRetryDelay.
         */
        private fun connectAfterDisconnectDelay() {
            Thread.sleep(disconnectRetryDelay())
            val reconnect =
                listenersByKey[key]
            if (reconnect != null && reconnect.isNotEmpty()) {
                try {
                    lock.lock()
                    if (listenersByKey[key].isNullOrEmpty()) {
                        return
                    }
                    comm = createComm(appContextRef?.get())
                    comm.setListener(this)
                    listenersByKey[key] = list
                    commsByKey[key] = comm
                }catch (ignored: Exception) {
                }finally {
                    lock.unlock()
                }
                comm.connect(*toLookupArgs(commKey))
            }
        }

        /**
         * State and error are written and listeners snapshotted under the lock. Listeners are then
         * called outside it, and an exception from one is swallowed so the rest are still
         * notified. A retry is always scheduled, and the task itself stops if no listeners remain.
         */
        override fun onConnectFail(e: SkyException) {
            val callbacks: MutableList<CommListener> =
                ArrayList<CommListener>()
            lock.lock()
            errorByKey[key] = e
            connectStateByKey[key] = ConnectState.FAIL
            reportedByKey[key] = true
            val listeners: MutableList<Pair<Key, CommListener>>? = listenersByKey[key]
            // Iterating a synchronizedList requires holding its monitor, so the copy is taken
            // inside synchronized.
            listeners?.let { synchronized(it) { it.toList() } }?.forEach {
                callbacks.add(it.second)
            }
            lock.unlock()
            callbacks.forEach {
                try {
                    it.onConnectFail(e);
                }catch (ignored : Exception) {

                }
            }
            worker.execute { connectAfterFailDelay() }
        }

        /**
         * Unlike the failure path, success schedules no retry.
         */
        override fun onConnectSuccess() {
            val callbacks: MutableList<CommListener> =
                ArrayList<CommListener>()
            lock.lock()
            connectStateByKey[key] = ConnectState.SUCCESS
            reportedByKey[key] = true
            val listeners: MutableList<Pair<Key, CommListener>>? = listenersByKey[key]
            listeners?.let { synchronized(it) { it.toList() } }?.forEach {
                callbacks.add(it.second)
            }
            lock.unlock()
            callbacks.forEach {
                try {
                    it.onConnectSuccess();
                }catch (ignored: Exception) {

                }
            }
        }

        override fun onDisconnect() {
            val callbacks: MutableList<CommListener> =
                ArrayList<CommListener>()
            lock.lock()
            // reportedByKey is left as is, so a later connect sees NONE and only logs.
            connectStateByKey[key] = ConnectState.NONE
            val listeners: MutableList<Pair<Key, CommListener>>? = listenersByKey[key]
            listeners?.let { synchronized(it) { it.toList() } }?.forEach {
                callbacks.add(it.second)
            }
            lock.unlock()
            callbacks.forEach {
                try {
                    it.onDisconnect()
                }catch (ignored : Exception) {

                }
            }
            // A reconnect is skipped when removeListener or disconnectAll has already removed the
            // key's connection.
            if (commsByKey[key] != null) {
                worker.execute { connectAfterDisconnectDelay() }
            }
        }

        /**
         * Null data is dropped. Each listener gets its own copy of the bytes, so one listener
         * changing the array cannot affect the others.
         */
        override fun onReadData(args: Array<String>?, data: ByteArray?) {
            if (data == null) {
                return
            }
            val listeners: MutableList<Pair<Key, CommListener>>? = listenersByKey[key]
            listeners?.let { synchronized(it) { it.toList() } }?.forEach {
                try {
                    val each = it.second
                    val subKey = it.first.subKey
                    // Listeners with a sub key only receive data whose source matches it
                    if (subKey != null && args != null && args.isNotEmpty()) {
                        // For example, args ["2","5"] give chan "2", dev "5" and "2:5". A subKey
                        // of "2", "5" or "2:5" matches, while "3" does not. A listener with no
                        // subKey, or data with null or empty args, receives everything.
                        val chan = args[0]
                        val dev = args.getOrNull(1)
                        val chanDevKey = if (dev != null) "$chan:$dev" else null
                        if (subKey == chan || subKey == dev || subKey == chanDevKey) {
                            val callback = ByteArray(
                                data.size
                            )
                            System.arraycopy(
                                data, 0,
                                callback, 0, data.size
                            )
                            each.onReadData(callback)
                        }
                    } else {
                        val callback = ByteArray(data.size)
                        System.arraycopy(data, 0, callback, 0, data.size)
                        each.onReadData(callback)
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }

}
