/*
 * Wraps one AR8030HelperSocketClient and turns typed calls into its JSON requests. Set-style calls
 * go through client.set and report only an error or null. Get-style calls go through client.get
 * with a lambda that converts the reply into an Int, Boolean, array or one of the AR8030 value
 * classes. start must come first, because until the client's socket is up every request fails at
 * once with DisconnectException. A reply that lacks a field, or holds the wrong type, makes the
 * parse lambda throw, and client.get reports that through onFailure as an ErrorException.
 */
package com.galbedex.rcsdk.internal.product.ar8030

import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings and state of the RC's AR8030 module and, with remote = true, of the sky module across
 * the link. It speaks the AR8030HelperSocketClient protocol on its own connection to the same port:
 * start sends {"cmd":"init","rc_ap":..} on every connection and reports the reply; the other calls
 * send the command named beside them with "remote" and their arguments. Getters read "data" of the
 * reply.
 */
class AR8030Helper {
    /**
     * The single connection this helper owns; the pairing flag and the OTA listener live on it
     * too.
     */
    private val client = AR8030HelperSocketClient()

    /**
     * callback gets a result on each (re)connection, not just the first, because the client calls
     * onConnected every time it connects.
     */
    fun start(isRcAp: Boolean, callback: CompletionCallback) {
        // onConnected is assigned before client.start, so the very first connection already sends
        // init.
        client.onConnected = { client.set("init", JSONObject().put("rc_ap", isRcAp), callback) }
        // A null sdkConfig() or a null port both fall back to 50002.
        client.start(ConnectionDefaults.sdkConfig()?.ar8030HelperSocketPort ?: AR8030HelperSocketClient.DEFAULT_PORT)
    }

    /**
     * Pending requests fail with DisconnectException and the helper stops reconnecting.
     */
    fun stop() {
        client.stop()
    }

    /**
     * The client's flag, which its startPair and stopPair set on success and pair events
     * overwrite.
     */
    fun isPairing(): Boolean = client.isPairing()

    fun getStatus(callback: CompletionCallbackWith<AR8030Status?>) = client.getStatus(callback)

    fun getChanInfo(remote: Boolean, callback: CompletionCallbackWith<AR8030ChanInfo?>) =
        client.getChanInfo(remote, callback)

    /**
     * This sends get_1v1_chan_info with no remote flag and builds a typed object, unlike the
     * client's own get1V1Info, which sends get_1v1_info and returns the raw JSON.
     */
    fun get1V1Info(callback: CompletionCallbackWith<AR80301V1Info?>) {
        client.get("get_1v1_chan_info", JSONObject(), callback) {
            val d = it.getJSONObject("data")
            AR80301V1Info(
                d.getInt("self_tx_chan"), d.getLong("self_tx_freq_khz"), d.getInt("self_tx_power"),
                d.getInt("peer_tx_chan"), d.getLong("peer_tx_freq_khz"), d.getInt("peer_tx_power")
            )
        }
    }

    /**
     * Each of the five fields is read with getString, and a missing one fails the whole call.
     */
    fun getSysInfo(remote: Boolean, callback: CompletionCallbackWith<AR8030SysInfo?>) {
        client.get("get_sys_info", args(remote), callback) {
            val d = it.getJSONObject("data")
            AR8030SysInfo(
                d.getString("uptime"), d.getString("compile_time"), d.getString("soft_ver"),
                d.getString("hardware_ver"), d.getString("firmware_ver")
            )
        }
    }

    /**
     * Reads data.auto and data.band, for example {"auto":true,"band":2} gives AR8030BandInfo(true,
     * 2).
     */
    fun getBandInfo(remote: Boolean, callback: CompletionCallbackWith<AR8030BandInfo?>) {
        client.get("get_band_info", args(remote), callback) {
            val d = it.getJSONObject("data")
            AR8030BandInfo(d.getBoolean("auto"), d.getInt("band"))
        }
    }

    /**
     * For example, a reply {"id":5,"code":0,"data":20} yields 20.
     */
    fun getPower(remote: Boolean, callback: CompletionCallbackWith<Int?>) = getInt("get_power", remote, callback)

    fun getBandSave(remote: Boolean, callback: CompletionCallbackWith<Int?>) = getInt("get_band_save", remote, callback)

    fun getPowerMode(remote: Boolean, callback: CompletionCallbackWith<Int?>) = getInt("get_power_mode", remote, callback)

    /**
     * The uart index is added after remote; the rate comes back as a Long, while setUartBaudRate
     * sends an Int.
     */
    fun getUartBaudRate(remote: Boolean, uart: Int, callback: CompletionCallbackWith<Long?>) {
        client.get("get_uart_baudrate", args(remote).put("uart", uart), callback) { it.getLong("data") }
    }

    fun getRFEnable(remote: Boolean, callback: CompletionCallbackWith<Boolean?>) = getBoolean("get_rf_enable", remote, callback)

    fun getPowerAuto(remote: Boolean, callback: CompletionCallbackWith<Boolean?>) = getBoolean("get_power_auto", remote, callback)

    /** Auto MCS of the link (not of one side). */
    fun getAutoMCS(callback: CompletionCallbackWith<Boolean?>) {
        // No remote flag is sent, so the request holds only id and cmd.
        client.get("get_auto_mcs", JSONObject(), callback) { it.getBoolean("data") }
    }

    fun getConfig(remote: Boolean, callback: CompletionCallbackWith<String?>) {
        // The config comes back as opaque text, which setConfig can send back unchanged.
        client.get("get_config", args(remote), callback) { it.getString("data") }
    }

    /** [min, max] */
    fun getPowerRange(remote: Boolean, callback: CompletionCallbackWith<IntArray?>) = getInts("get_power_range", remote, callback)

    /** [min, max, is_auto, auto_init, auto_reset, manu_init, manu_reset] */
    fun getPowerDefValue(remote: Boolean, callback: CompletionCallbackWith<IntArray?>) = getInts("get_power_def_value", remote, callback)

    /**
     * Every setter reports only success or failure; any reply data is dropped.
     */
    fun setRFEnable(remote: Boolean, enable: Boolean, callback: CompletionCallback) =
        client.set("set_rf_enable", args(remote).put("enable", enable), callback)

    fun setPower(remote: Boolean, power: Int, callback: CompletionCallback) =
        client.set("set_power", args(remote).put("power", power), callback)

    fun setBand(remote: Boolean, band: Int, callback: CompletionCallback) =
        client.set("set_band", args(remote).put("band", band), callback)

    /**
     * It sends the same band field as setBand but under a different command.
     */
    fun setBandSave(remote: Boolean, band: Int, callback: CompletionCallback) =
        client.set("set_band_save", args(remote).put("band", band), callback)

    fun setBandMode(remote: Boolean, auto: Boolean, callback: CompletionCallback) =
        client.set("set_band_mode", args(remote).put("auto", auto), callback)

    /**
     * setChan sends both chan and mode, whereas setChanMode sends only mode.
     */
    fun setChan(remote: Boolean, chan: Int, chanMode: Int, callback: CompletionCallback) =
        client.set("set_chan", args(remote).put("chan", chan).put("mode", chanMode), callback)

    fun setChanMode(remote: Boolean, chanMode: Int, callback: CompletionCallback) =
        client.set("set_chan_mode", args(remote).put("mode", chanMode), callback)

    fun setReTxCount(remote: Boolean, count: Int, callback: CompletionCallback) =
        client.set("set_retx_count", args(remote).put("count", count), callback)

    fun setPowerAuto(remote: Boolean, auto: Boolean, callback: CompletionCallback) =
        client.set("set_power_auto", args(remote).put("auto", auto), callback)

    fun setPowerMode(remote: Boolean, mode: Int, callback: CompletionCallback) =
        client.set("set_power_mode", args(remote).put("mode", mode), callback)

    fun setPowerRange(remote: Boolean, min: Int, max: Int, callback: CompletionCallback) =
        client.set("set_power_range", args(remote).put("min", min).put("max", max), callback)

    /**
     * The values array uses the same seven-slot order that getPowerDefValue returns, so an array
     * read back can be written out slot by slot.
     */
    fun setPowerDefValue(
        remote: Boolean, min: Int, max: Int, isAuto: Int, autoInit: Int, autoReset: Int, manuInit: Int, manuReset: Int,
        callback: CompletionCallback
    ) = client.set(
        "set_power_def_value",
        args(remote).put("values", JSONArray(listOf(min, max, isAuto, autoInit, autoReset, manuInit, manuReset))),
        callback
    )

    /**
     * config is sent as one string field.
     */
    fun setConfig(remote: Boolean, config: String, callback: CompletionCallback) =
        client.set("set_config", args(remote).put("config", config), callback)

    fun setUartBaudRate(remote: Boolean, uart: Int, baudRate: Int, callback: CompletionCallback) =
        client.set("set_uart_baudrate", args(remote).put("uart", uart).put("baudrate", baudRate), callback)

    /**
     * Sends only the remote flag.
     */
    fun resetConfig(remote: Boolean, callback: CompletionCallback) = client.set("reset_config", args(remote), callback)

    /**
     * Same command name as the client's setAutoMCS, but without duration or remote.
     */
    fun setAutoMCS(enable: Boolean, callback: CompletionCallback) =
        client.set("set_auto_mcs", JSONObject().put("enable", enable), callback)

    /**
     * The helper may drop the socket during a reboot; the client then fails pending requests and
     * reconnects.
     */
    fun reboot(remote: Boolean, callback: CompletionCallback) = client.set("reboot", args(remote), callback)

    /**
     * The link side is sent as "flight", whereas the client's setFrameChange sends enable,
     * duration and remote under the same command.
     */
    fun setFrameChange(remote: Boolean, isFlight: Boolean, callback: CompletionCallback) =
        client.set("set_frame_change", args(remote).put("flight", isFlight), callback)

    /**
     * Not per side: no remote flag is sent.
     */
    fun setLogEnable(enable: Boolean, callback: CompletionCallback) =
        client.set("set_log_enable", JSONObject().put("enable", enable), callback)

    /** The reply ends the file transfer; the upgrade itself is then reported to listener as "ota" events. */
    fun startOTAUpgrade(remote: Boolean, path: String, callback: CompletionCallback, listener: AR8030OTAUpgradeListener) {
        // The listener is set before the request goes out, so events that arrive right after it
        // are not missed. It stays on the client until the next startOTAUpgrade replaces it.
        client.otaListener = listener
        client.set("ota_upgrade", args(remote).put("path", path), callback)
    }

    /**
     * Each call builds a fresh object, because request writes id and cmd into it.
     */
    private fun args(remote: Boolean): JSONObject = JSONObject().put("remote", remote)

    /**
     * data must be numeric, otherwise getInt throws and the caller gets ErrorException.
     */
    private fun getInt(cmd: String, remote: Boolean, callback: CompletionCallbackWith<Int?>) =
        client.get(cmd, args(remote), callback) { it.getInt("data") }

    private fun getBoolean(cmd: String, remote: Boolean, callback: CompletionCallbackWith<Boolean?>) =
        client.get(cmd, args(remote), callback) { it.getBoolean("data") }

    private fun getInts(cmd: String, remote: Boolean, callback: CompletionCallbackWith<IntArray?>) =
        client.get(cmd, args(remote), callback) {
            // A reply like [10,27] becomes an IntArray of size 2, and a non-number element fails
            // the whole call.
            val a = it.getJSONArray("data")
            IntArray(a.length()) { i -> a.getInt(i) }
        }
}
