/*
 * Tracks each request by id from send to completion. request stores a completion in pending, arms
 * a timeout on the timer and writes one line. After that, the connect thread's onLine, the timeout
 * task, a write error or failPending race to remove the entry, and only the one that removes it
 * invokes the completion, so each callback fires at most once. connectLoop owns socket and output,
 * setting output before onConnected and clearing it on every disconnect. get and set adapt request
 * to the two callback types, and onLine also applies pair and ota events to pairing and
 * otaListener.
 */
package com.galbedex.rcsdk.internal.product.ar8030

import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.error.TimeoutException
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Client of the AR8030 helper program's local TCP socket (loopback, the port given to start).
 * One JSON object per line each way:
 *  - request: {"id":7,"cmd":"get_status", ...arguments}
 *  - reply:   {"id":7,"code":0,"data":...}; a code other than 0 is a failure, described by "msg"
 *  - event (no id): {"event":"pair","pairing":false}, {"event":"ota","state":"start"|"progress"|"end","value":n}
 * The helper may start after the client, so the client connects in the background and retries every
 * 500 ms until stop(). A request while not connected fails at once with DisconnectException; one with
 * no reply within 3 s fails with TimeoutException. Callbacks run on the client's threads.
 */
class AR8030HelperSocketClient {
    /**
     * Reused by every reconnection attempt.
     */
    private var port = DEFAULT_PORT

    /**
     * Written by start and stop on the caller's thread and read by the connect thread, hence
     * volatile.
     */
    @Volatile
    private var running = false

    /**
     * Kept so that stop can close it from another thread, which ends the blocked readLine.
     */
    @Volatile
    private var socket: Socket? = null

    /**
     * Null whenever there is no connection; request treats null as disconnected and locks on it to
     * serialise writes.
     */
    @Volatile
    private var output: OutputStream? = null
    /**
     * One daemon timer per start. After stop cancels it, schedule throws, so a late request fails
     * with ErrorException.
     */
    private var timer: Timer? = null
    /**
     * Ids start at 1 and are never reused within one client, even across reconnections.
     */
    private val nextId = AtomicInteger(1)
    /**
     * Completions waiting for a reply, keyed by request id; removing an entry claims it.
     */
    private val pending = ConcurrentHashMap<Int, (JSONObject?, SkyException?) -> Unit>()

    /**
     * Set on the caller's and connect threads, read anywhere, hence volatile.
     */
    @Volatile
    private var pairing = false

    /** Called on every (re)connection, before any reply is read. */
    internal var onConnected: (() -> Unit)? = null

    /**
     * Called from onLine on the connect thread.
     */
    internal var otaListener: AR8030OTAUpgradeListener? = null

    /**
     * running is set before the thread starts so its loop is entered; the timer is a daemon so it
     * cannot keep the process alive.
     */
    fun start(port: Int) {
        this.port = port
        running = true
        timer = Timer("AR8030HelperTimeout", true)
        Thread({ connectLoop() }, "AR8030HelperSocket").start()
    }

    /**
     * running is cleared first so connectLoop won't retry; closing the socket breaks its read.
     * Requests are failed here at once, so the loop's own failPending then finds none.
     */
    fun stop() {
        running = false
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        timer?.cancel()
        failPending()
    }

    /**
     * Reflects only the last successful start/stop or pair event.
     */
    fun isPairing(): Boolean = pairing

    /**
     * mac is null when the reply omits it.
     */
    fun getStatus(callback: CompletionCallbackWith<AR8030Status?>) {
        get("get_status", JSONObject(), callback) {
            val data = it.getJSONObject("data")
            AR8030Status(ints(data.getJSONArray("link_status_state")), data.optString("mac", null))
        }
    }

    /**
     * freq and power are parallel arrays of whatever length the helper sends.
     */
    fun getChanInfo(remote: Boolean, callback: CompletionCallbackWith<AR8030ChanInfo?>) {
        get("get_chan_info", JSONObject().put("remote", remote), callback) {
            val data = it.getJSONObject("data")
            AR8030ChanInfo(
                data.getInt("acs_chan"), data.getInt("work_chan"), data.getInt("chan_num"),
                data.getInt("auto_mode"), longs(data.getJSONArray("freq")), ints(data.getJSONArray("power"))
            )
        }
    }

    /** The 1V1 link figures (ap_snr, dev_snr, ap_ldpc_err, ...) as the helper sends them. */
    fun get1V1Info(callback: CompletionCallbackWith<JSONObject?>) {
        get("get_1v1_info", JSONObject(), callback) { it.getJSONObject("data") }
    }

    /** Throughput as JSON text: {"tx_phy":..,"tx_real":..,"rx_phy":..,"rx_real":..}. */
    fun getThroughput(callback: CompletionCallbackWith<String?>) {
        get("get_throughput", JSONObject(), callback) { it.getJSONObject("data").toString() }
    }

    /**
     * Frequencies are read as Long values.
     */
    fun getRCFreqList(callback: CompletionCallbackWith<LongArray?>) {
        get("get_rc_freq_list", JSONObject(), callback) { longs(it.getJSONArray("data")) }
    }

    /**
     * The list goes out as a JSON number array under "freq".
     */
    fun setRCFreqList(freqList: LongArray, callback: CompletionCallback) {
        set("set_rc_freq_list", JSONObject().put("freq", JSONArray(freqList.toList())), callback)
    }

    /** Pairing is reported from a successful start until stop_pair or a pair event ends it. */
    fun startPair(group: Int, devSN: String, timeout: Int, callback: CompletionCallback) {
        set("start_pair", JSONObject().put("group", group).put("sn", devSN).put("timeout", timeout)) { e ->
            if (e == null) pairing = true
            // pairing is updated before the callback, so isPairing already holds the new value
            // inside it.
            callback.onResult(e)
        }
    }

    fun stopPair(callback: CompletionCallback) {
        set("stop_pair", JSONObject()) { e ->
            if (e == null) pairing = false
            // As with startPair, the flag changes only when the request succeeds.
            callback.onResult(e)
        }
    }

    fun setMac(mac: String, callback: CompletionCallback) {
        set("set_mac", JSONObject().put("mac", mac), callback)
    }

    /**
     * All four values are sent as given, with no range check.
     */
    fun setBandwidth(bandwidth: Int, devType: Int, durationMs: Int, callback: CompletionCallback) {
        set("set_bandwidth", JSONObject().put("bw", bandwidth).put("dev_type", devType).put("duration", durationMs), callback)
    }

    /**
     * Same command as AR8030Helper.setFrameChange but with enable, duration and remote fields.
     */
    fun setFrameChange(enable: Boolean, durationMs: Int, remote: Boolean, callback: CompletionCallback) {
        set("set_frame_change", JSONObject().put("enable", enable).put("duration", durationMs).put("remote", remote), callback)
    }

    /**
     * Same command as AR8030Helper.setAutoMCS but with duration and remote added.
     */
    fun setAutoMCS(enable: Boolean, durationMs: Int, remote: Boolean, callback: CompletionCallback) {
        set("set_auto_mcs", JSONObject().put("enable", enable).put("duration", durationMs).put("remote", remote), callback)
    }

    /** Sends one request; done gets the reply, or the failure. */
    internal fun request(cmd: String, args: JSONObject, done: (JSONObject?, SkyException?) -> Unit) {
        // Read once into a local, so a disconnect clearing output cannot affect this request
        // between the check and the write.
        val out = output
        if (out == null) {
            done(null, DisconnectException())
            return
        }
        val id = nextId.getAndIncrement()
        // Registered before anything is sent, so even a fast reply finds its entry.
        pending[id] = done
        try {
            // If the reply wins, this task still runs after 3000 ms but finds nothing to remove.
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    pending.remove(id)?.invoke(null, TimeoutException())
                }
            }, TIMEOUT_MS)
            // This writes id and cmd into the caller's args object, replacing any keys of those
            // names there.
            val line = args.put("id", id).put("cmd", cmd).toString() + "\n"
            // Locks on the stream so concurrent requests cannot interleave their lines.
            synchronized(out) {
                out.write(line.toByteArray())
            }
        } catch (e: Exception) {
            // A failure in schedule or write completes the request at once; the timer task then
            // finds nothing.
            pending.remove(id)?.invoke(null, ErrorException(e))
        }
    }

    /**
     * Three outcomes: the request's error, a parse error as ErrorException, or onSuccess with the
     * parsed value, which may be null.
     */
    internal fun <T> get(cmd: String, args: JSONObject, callback: CompletionCallbackWith<T?>, parse: (JSONObject) -> T?) {
        request(cmd, args) { reply, e ->
            if (e != null) {
                callback.onFailure(e)
                return@request
            }
            val value = try {
                // reply is non-null here, because onLine is the only place that passes a reply
                // with no error.
                parse(reply!!)
            } catch (x: Exception) {
                callback.onFailure(ErrorException(x))
                return@request
            }
            // Called outside the try, so only parse errors, not callback errors, become
            // ErrorException.
            callback.onSuccess(value)
        }
    }

    /**
     * Reply data is ignored; callback may be null.
     */
    internal fun set(cmd: String, args: JSONObject, callback: CompletionCallback?) {
        request(cmd, args) { _, e -> callback?.onResult(e) }
    }

    /**
     * Each pass makes one connection and reads it until it ends, then cleans up and waits 500 ms,
     * until stop.
     */
    private fun connectLoop() {
        while (running) {
            try {
                val s = Socket()
                // Gives up after 1000 ms, and the outer loop then retries.
                s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000)
                // Published before the running check, so a stop racing this connect still gets the
                // socket closed, either by stop or on the next line.
                socket = s
                if (!running) s.close()
                // Set before onConnected, so the init request sent from there can go out.
                output = s.getOutputStream()
                val reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
                // Runs on this thread before any line is read. If onConnected blocked waiting for
                // a reply, that reply could not be read until the timeout.
                onConnected?.invoke()
                while (true) {
                    // readLine returns null at end of stream, which leaves the inner loop.
                    val line = reader.readLine() ?: break
                    // Blank lines are skipped; a line that is not valid JSON throws and drops the
                    // connection.
                    if (line.isNotBlank()) onLine(JSONObject(line))
                }
            } catch (_: Exception) {
            }
            // output is cleared first, so new requests fail at once instead of joining pending.
            output = null
            try {
                socket?.close()
            } catch (_: Exception) {
            }
            socket = null
            // Every request still waiting on this connection fails with DisconnectException.
            failPending()
            if (running) Thread.sleep(500)
        }
    }

    private fun onLine(json: JSONObject) {
        if (json.has("id")) {
            val code = json.optInt("code", -1)
            // A missing code counts as -1, a failure. For example, {"id":7,"code":3,"msg":"busy"}
            // completes id 7 with SkyException(3,"busy"). An id that already timed out is ignored.
            pending.remove(json.getInt("id"))?.invoke(json, if (code == 0) null else SkyException(code, json.optString("msg")))
            return
        }
        // Lines with no id and an unknown event or state are ignored; pair without a pairing field
        // sets false.
        when (json.optString("event")) {
            "pair" -> pairing = json.optBoolean("pairing")
            "ota" -> when (json.optString("state")) {
                "start" -> otaListener?.onOTAUpgradeStart()
                "progress" -> otaListener?.onOTAUpgradeProgress(json.optInt("value"))
                "end" -> otaListener?.onOTAUpgradeEnd(json.optInt("value"))
            }
        }
    }

    private fun failPending() {
        // Iterates over a copy of the keys, and remove decides any race with a timer task.
        for (id in pending.keys.toList()) {
            pending.remove(id)?.invoke(null, DisconnectException())
        }
    }

    /**
     * getInt throws on a non-numeric element, which get turns into ErrorException.
     */
    private fun ints(array: JSONArray): IntArray = IntArray(array.length()) { array.getInt(it) }

    private fun longs(array: JSONArray): LongArray = LongArray(array.length()) { array.getLong(it) }

    companion object {
        /** The helper's port when ConnectionDefaults.sdkConfig() names none. */
        const val DEFAULT_PORT = 50002
        /**
         * The reply deadline for every request.
         */
        private const val TIMEOUT_MS = 3000L
    }
}
