/*
 * Runs the RC side of a wireless link module: it starts a helper executable and its socket client,
 * tracks which sky devices answer, and serves text commands. startModule opens three UDP channels:
 * two AT-command channels and one MCU channel. It then starts the socket and registers rcLink,
 * whose keep-alive calls postRcKeepAlive. That tick probes sky devices by version string, restarts
 * the socket on timeouts, and, while CONNECTED, refreshes the cached status, channel info and 1v1
 * info. handleCommand decodes requests with CommandBuilder, routes them to ar8030Helper,
 * socketClient, an AT channel or mcuCommand, and answers through commListener with "1" or "0".
 * connectState is guarded by stateLock, deviceList by deviceLock, and pendingFlags allows one
 * in-flight request per poll.
 */
package com.galbedex.rcsdk.link

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.ParsedResponse
import com.galbedex.rcsdk.async.RcLink
import com.galbedex.rcsdk.async.RcSettings
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.commmanager.UDPCommManager
import com.galbedex.rcsdk.common.airlink.GLinkSkyDevice
import com.galbedex.rcsdk.common.airlink.GLinkSpeedMode
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.ErrorException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.internal.InternalKey
import com.galbedex.rcsdk.internal.product.ar8030.AR80301V1Info
import com.galbedex.rcsdk.internal.product.ar8030.AR8030BandInfo
import com.galbedex.rcsdk.internal.product.ar8030.AR8030ChanInfo
import com.galbedex.rcsdk.internal.product.ar8030.AR8030Helper
import com.galbedex.rcsdk.internal.product.ar8030.AR8030HelperSocketClient
import com.galbedex.rcsdk.internal.product.ar8030.AR8030OTAUpgradeListener
import com.galbedex.rcsdk.internal.product.ar8030.AR8030Status
import com.galbedex.rcsdk.internal.product.ar8030.AR8030SysInfo
import com.galbedex.rcsdk.util.Logger
import com.galbedex.rcsdk.utils.RCSDKUtils
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Pattern

/**
 * AirLinkController：G 系列无线模块（AR8030）的控制器。
 * 负责启动 ar8030 helper 进程与 socket 客户端，周期性轮询天空端设备与链路状态，并处理 CMD_AIRLINK_* 指令。
 */
class AirLinkController(context: Context) {
    /**
     * Wire names of the supported commands. handleCommand matches a parsed request against these
     * strings and echoes the same string back as the reply tag via cmd.cmd(). Most RC/SKY pairs
     * share one branch and differ only in the isSky flag derived from the name. Some constants,
     * such as CMD_AIRLINK_1V1INFO, only tag pushes this class sends without a request.
     */
    companion object {
        const val CMD_SKY_GET_POWER = "CMD_AIRLINK_SKY_GET_POWER"
        const val CMD_RC_SET_POWER_RANGE = "CMD_AIRLINK_RC_SET_POWER_RANGE"
        const val CMD_SKY_SET_FREQ_LIST = "CMD_AIRLINK_SKY_SET_FREQ_LIST"
        const val CMD_SKY_SET_POWER_RANGE = "CMD_AIRLINK_SKY_SET_POWER_RANGE"
        const val CMD_RC_GET_POWER_RANGE = "CMD_AIRLINK_RC_GET_POWER_RANGE"
        const val CMD_SKY_GET_FREQ_LIST = "CMD_AIRLINK_SKY_GET_FREQ_LIST"
        const val CMD_RC_GET_IP = "CMD_AIRLINK_RC_GET_IP"
        const val CMD_RC_SET_IP = "CMD_AIRLINK_RC_SET_IP"
        const val CMD_SKY_GET_POWER_RANGE = "CMD_AIRLINK_SKY_GET_POWER_RANGE"
        const val CMD_RC_GET_FREQ_LIST = "CMD_AIRLINK_RC_GET_FREQ_LIST"
        const val CMD_RC_SET_POWER_DEF_VALUE = "CMD_AIRLINK_RC_SET_POWER_DEF_VALUE"
        const val CMD_SKY_SET_POWER_DEF_VALUE = "CMD_AIRLINK_SKY_SET_POWER_DEF_VALUE"
        const val CMD_RC_GET_POWER_DEF_VALUE = "CMD_AIRLINK_RC_GET_POWER_DEF_VALUE"
        const val CMD_SKY_GET_POWER_DEF_VALUE = "CMD_AIRLINK_SKY_GET_POWER_DEF_VALUE"
        const val CMD_SKY_SET_POWER_MODE = "CMD_AIRLINK_SKY_SET_POWER_MODE"
        const val CMD_RC_SET_POWER_MODE = "CMD_AIRLINK_RC_SET_POWER_MODE"
        const val CMD_SKY_GET_POWER_MODE = "CMD_AIRLINK_SKY_GET_POWER_MODE"
        const val CMD_RC_GET_POWER_MODE = "CMD_AIRLINK_RC_GET_POWER_MODE"
        const val CMD_SKY_SET_RE_RX_COUNT = "CMD_AIRLINK_SKY_SET_RE_RX_COUNT"
        const val CMD_RC_SET_RE_RX_COUNT = "CMD_AIRLINK_RC_SET_RE_RX_COUNT"
        const val CMD_AIRLINK_SET_AUTO_MCS = "CMD_AIRLINK_SET_AUTO_MCS"
        const val CMD_AIRLINK_GET_AUTO_MCS = "CMD_AIRLINK_GET_AUTO_MCS"
        const val CMD_AIRLINK_RC_SET_AUTO_MCS_DURATION =
            "CMD_AIRLINK_RC_SET_AUTO_MCS_DURATION"
        const val CMD_AIRLINK_SKY_SET_AUTO_MCS_DURATION =
            "CMD_AIRLINK_SKY_SET_AUTO_MCS_DURATION"
        const val CMD_AIRLINK_RC_SET_BAND_MODE = "CMD_AIRLINK_RC_SET_BAND_MODE"
        const val CMD_AIRLINK_SKY_SET_BAND_MODE = "CMD_AIRLINK_SKY_SET_BAND_MODE"
        const val CMD_AIRLINK_RC_SET_BAND = "CMD_AIRLINK_RC_SET_BAND"
        /**
         * Never matched in handleCommand; pushOneVsOneStatus uses it as the tag of the periodic
         * link-status push that commListener receives.
         */
        const val CMD_AIRLINK_1V1INFO = "CMD_AIRLINK_1V1INFO"
        const val CMD_AIRLINK_SKY_SET_BAND = "CMD_AIRLINK_SKY_SET_BAND"
        const val CMD_AIRLINK_RC_GET_CHANINFO = "CMD_AIRLINK_RC_GET_CHANINFO"
        const val CMD_AIRLINK_RC_SET_BAND_SAVE = "CMD_AIRLINK_RC_SET_BAND_SAVE"
        const val CMD_AIRLINK_SKY_GET_CHANINFO = "CMD_AIRLINK_SKY_GET_CHANINFO"
        const val CMD_AIRLINK_SKY_SET_BAND_SAVE = "CMD_AIRLINK_SKY_SET_BAND_SAVE"
        const val CMD_AIRLINK_RC_SET_CHANMODE = "CMD_AIRLINK_RC_SET_CHANMODE"
        const val CMD_AIRLINK_RC_GET_BAND_SAVE = "CMD_AIRLINK_RC_GET_BAND_SAVE"
        const val CMD_AIRLINK_SKY_SET_CHANMODE = "CMD_AIRLINK_SKY_SET_CHANMODE"
        const val CMD_AIRLINK_SKY_GET_BAND_SAVE = "CMD_AIRLINK_SKY_GET_BAND_SAVE"
        const val CMD_AIRLINK_RC_SET_CHAN = "CMD_AIRLINK_RC_SET_CHAN"
        const val CMD_AIRLINK_RC_GET_BAND_INFO = "CMD_AIRLINK_RC_GET_BAND_INFO"
        const val CMD_AIRLINK_SKY_SET_CHAN = "CMD_AIRLINK_SKY_SET_CHAN"
        const val CMD_AIRLINK_SKY_GET_BAND_INFO = "CMD_AIRLINK_SKY_GET_BAND_INFO"
        const val CMD_AIRLINK_START_PAIR = "CMD_AIRLINK_START_PAIR"
        const val CMD_AIRLINK_RC_SET_FRAME_CHANGE = "CMD_AIRLINK_RC_SET_FRAME_CHANGE"
        const val CMD_AIRLINK_STOP_PAIR = "CMD_AIRLINK_STOP_PAIR"
        const val CMD_AIRLINK_SKY_SET_FRAME_CHANGE = "CMD_AIRLINK_SKY_SET_FRAME_CHANGE"
        const val CMD_AIRLINK_RC_GET_SYS_INFO = "CMD_AIRLINK_RC_GET_SYS_INFO"
        const val CMD_AIRLINK_RC_SET_FRAME_CHANGE_DURATION =
            "CMD_AIRLINK_RC_SET_FRAME_CHANGE_DURATION"
        const val CMD_AIRLINK_SKY_GET_SYS_INFO = "CMD_AIRLINK_SKY_GET_SYS_INFO"
        const val CMD_AIRLINK_SKY_SET_FRAME_CHANGE_DURATION =
            "CMD_AIRLINK_SKY_SET_FRAME_CHANGE_DURATION"
        const val CMD_AIRLINK_SKY_GET_SYS_INFO_2 = "CMD_AIRLINK_SKY_GET_SYS_INFO_2"
        const val CMD_AIRLINK_RC_SET_CONFIG = "CMD_AIRLINK_RC_SET_CONFIG"
        const val CMD_AIRLINK_RC_GET_SYS_INFO_2 = "CMD_AIRLINK_RC_GET_SYS_INFO_2"
        const val CMD_AIRLINK_SKY_SET_CONFIG = "CMD_AIRLINK_SKY_SET_CONFIG"
        const val CMD_AIRLINK_SKY_GET_SYS_INFO_2_AP = "CMD_AIRLINK_SKY_GET_SYS_INFO_2_AP"
        const val CMD_AIRLINK_RC_GET_CONFIG = "CMD_AIRLINK_RC_GET_CONFIG"
        const val CMD_AIRLINK_SKY_GET_SYS_INFO_2_DEV = "CMD_AIRLINK_SKY_GET_SYS_INFO_2_DEV"
        const val CMD_AIRLINK_SKY_GET_CONFIG = "CMD_AIRLINK_SKY_GET_CONFIG"
        const val CMD_AIRLINK_RC_REBOOT = "CMD_AIRLINK_RC_REBOOT"
        const val CMD_RC_RESET_CONFIG = "CMD_AIRLINK_RC_RESET_CONFIG"
        const val CMD_SKY_REBOOT = "CMD_AIRLINK_SKY_REBOOT"
        const val CMD_SKY_RESET_CONFIG = "CMD_AIRLINK_SKY_RESET_CONFIG"
        const val CMD_SKY_REBOOT_2 = "CMD_AIRLINK_SKY_REBOOT_2"
        const val CMD_RC_GET_MAC = "CMD_AIRLINK_RC_GET_MAC"
        const val CMD_RC_SET_UART_BAUDRATE = "CMD_AIRLINK_RC_SET_UART_BAUDRATE"
        const val CMD_RC_SET_RF_ENABLE = "CMD_AIRLINK_RC_SET_RF_ENABLE"
        const val CMD_SKY_SET_UART_BAUDRATE = "CMD_AIRLINK_SKY_SET_UART_BAUDRATE"
        const val CMD_SKY_SET_RF_ENABLE = "CMD_AIRLINK_SKY_SET_RF_ENABLE"
        const val CMD_RC_GET_UART_BAUDRATE = "CMD_AIRLINK_RC_GET_UART_BAUDRATE"
        const val CMD_RC_GET_RF_ENABLE = "CMD_AIRLINK_RC_GET_RF_ENABLE"
        const val CMD_SKY_GET_UART_BAUDRATE = "CMD_AIRLINK_SKY_GET_UART_BAUDRATE"
        const val CMD_SKY_GET_RF_ENABLE = "CMD_AIRLINK_SKY_GET_RF_ENABLE"
        const val CMD_AIRLINK_GET_1V1CHANINFO = "CMD_AIRLINK_GET_1V1CHANINFO"
        const val CMD_GET_THROUGHPUT = "CMD_AIRLINK_GET_THROUGHPUT"
        const val CMD_RC_SET_POWER_AUTO = "CMD_AIRLINK_RC_SET_POWER_AUTO"
        const val CMD_AIRLINK_SET_BANDWIDTH_DURATION = "CMD_AIRLINK_SET_BANDWIDTH_DURATION"
        const val CMD_SKY_SET_POWER_AUTO = "CMD_AIRLINK_SKY_SET_POWER_AUTO"
        /**
         * Used in two ways: as a request that triggers sendDeviceList, and as the tag of every
         * device-list push that sendDeviceList encodes.
         */
        const val CMD_LISTEN_GLINK_SKY_DEVICE = "CMD_AIRLINK_LISTEN_GLINK_SKY_DEVICE"
        const val CMD_RC_GET_POWER_AUTO = "CMD_AIRLINK_RC_GET_POWER_AUTO"
        const val CMD_AIRLINK_SET_MAC = "CMD_AIRLINK_SET_MAC"
        const val CMD_SKY_GET_POWER_AUTO = "CMD_AIRLINK_SKY_GET_POWER_AUTO"
        const val CMD_AIRLINK_SET_SPEED_MODE = "CMD_AIRLINK_SET_SPEED_MODE"
        const val CMD_RC_SET_POWER = "CMD_AIRLINK_RC_SET_POWER"
        const val CMD_SKY_SET_POWER = "CMD_AIRLINK_SKY_SET_POWER"
        const val CMD_AIRLINK_GET_SPEED_MODE = "CMD_AIRLINK_GET_SPEED_MODE"
        const val CMD_AIRLINK_SET_GR03_SOC_TIME = "CMD_AIRLINK_SET_GR03_SOC_TIME"
        const val CMD_RC_GET_POWER = "CMD_AIRLINK_RC_GET_POWER"
        const val CMD_RC_SET_FREQ_LIST = "CMD_AIRLINK_RC_SET_FREQ_LIST"

        /** 将编译时间中的日期部分（按 "/" 分隔的三段）重排为整数，解析失败返回 0 */
        fun parseCompileDate(ver: String): Int {
            // 去掉时间部分，只保留日期
            var res = 0
            // Expects month/day/year separated by "/" before the first space. For example,
            // "12/34/5678 x" splits to ["12","34","5678"] and becomes "5678"+"12"+"34" = 56781234.
            // Fields are joined without zero padding, so "1/2/5678" yields 567812, which has only
            // six digits and compares below any eight-digit threshold.
            try {
                val datePart = ver.split(" ")[0]
                val parts = datePart.split("/")
                val yyyyMMdd = parts[2] + parts[0] + parts[1]
                res = yyyyMMdd.toInt()
            } catch (_: Exception) {
            }
            // Fewer than three parts, non-digit text and Int overflow all land in the empty catch,
            // so 0 is returned. A caller comparing against a yyyyMMdd threshold therefore treats
            // an unparsable compile time as older than every threshold.
            return res
        }
    }

    private val context: Context = context
    /**
     * System property keys shared by CMD_RC_GET_IP (read with defaults) and CMD_RC_SET_IP (write).
     * The two handlers must use the same keys, or a value written by one is not seen by the other.
     */
    private val ipPropertyKey: String = "persist.vendor.ip_set"
    private val maskPropertyKey: String = "persist.vendor.mask_set"
    private val gatewayPropertyKey: String = "persist.vendor.gt_set"
    /**
     * Serves the per-side (RC or sky) getters and setters in handleCommand, and its start callback
     * decides the CONNECTED or CONNECTFAIL outcome of startSocket.
     */
    internal val ar8030Helper = AR8030Helper()
    /**
     * The helper executable launched by runSocketProcess. stopSocket destroys it so that the
     * blocked waitFor returns and the relaunch loop can end.
     */
    private var process: Process? = null
    private var socketThread: Thread? = null
    private var socketClient: AR8030HelperSocketClient? = null
    /**
     * Written only inside synchronized(stateLock). postRcKeepAlive, onSocketConnectResult's first
     * check and runSocketProcess's loop read it without the lock.
     */
    private var connectState: ConnectState = ConnectState.IDLE
    private val stateLock = Any()
    /**
     * Each cached poll result has a send-time stamp beside it: oneVsOneInfoTime, chanInfoTime and
     * statusTime. The poll methods compare that stamp with the tick time to throttle their
     * refresh.
     */
    private var oneVsOneInfoTime = 0L
    private var oneVsOneChanInfo: AR80301V1Info? = null
    /**
     * Reset to 0 on any successful getStatus and incremented only by failures of the periodic
     * branch of requestStatus. pushOneVsOneStatus reports no device once it exceeds 2.
     */
    private var statusFailCount = 0
    private var chanInfoTime = 0L
    private var chanInfo: AR8030ChanInfo? = null
    private var statusTime = 0L
    private var status: AR8030Status? = null
    /**
     * Start of the current connect attempt. The keep-alive compares it with 10 s while CONNECTING
     * and with 1 s after CONNECTFAIL before restarting.
     */
    private var connectStartTime: Long = 0L
    /**
     * Throttles the pairing check in pollPeriodic to roughly every 500 ms, independent of the
     * 1v1-info refresh.
     */
    private var pairCheckTime: Long = 0L
    private var lastConnectTime: Long = 0L
    /**
     * Refreshed by startModule from InternalKey before startSocket runs, because startSocket
     * passes it to ar8030Helper.start.
     */
    var isRcApAtAr8030: Boolean = true
        private set
    /**
     * Checked on every keep-alive tick; when true, the tick restarts the socket and clears the
     * flag.
     */
    private var heartbeatTimedOut = false
    private val minFailCount: Int = 3
    private var maxFailCount: Int = 0
    /**
     * Copy-on-write, so single reads such as contains or indexing see a consistent snapshot
     * without the lock. Changes go through addDevice and removeDevice under deviceLock so that
     * check-then-modify cannot add duplicates.
     */
    private val deviceList: CopyOnWriteArrayList<GLinkSkyDevice> = CopyOnWriteArrayList()
    private val deviceLock = ReentrantLock()
    /**
     * Throttles the version probes to roughly once a second. Only the GR03 probe stamps it, so the
     * TR01 probe simply rides on the same window.
     */
    private var lastVersionCheckTime = 0L

    /**
     * Counts consecutive GR03/YL20 version-probe failures while one of those devices is listed.
     * Any successful reply resets it, and reaching 3 drops both devices.
     */
    @Volatile
    private var gr03FailCount = 0

    /**
     * Same rule as gr03FailCount for the TR01/TR01L probe.
     */
    @Volatile
    private var tr01FailCount = 0
    /**
     * Replaced or cleared only under downloadLock, in startSpeedMode and resetDownloadMode.
     */
    private var downloadModeThread: DownloadModeThread? = null
    /**
     * The last requested speed mode. querySpeedMode reports this cached value rather than reading
     * it back from the module.
     */
    internal var speedMode: GLinkSpeedMode = GLinkSpeedMode.NORMAL
    /**
     * Stamped by DownloadModeThread each time it sends a mode command. startSpeedMode uses it to
     * shorten the initial delay of a new thread.
     */
    private var speedModeSwitchTime: Long = 0

    /**
     * UDP key of the AT channel that answers for GR03/YL20. connect, sendData, isConnected and
     * removeListener must all receive this same key value.
     */
    private val gr03Key = UDPCommManager.createKey(
        0,
        ConnectionDefaults.gr03Host(),
        ConnectionDefaults.gr03Port()
    )
    /**
     * Sends AT strings as UTF-8 bytes over gr03Key. Replies come back through
     * gr03Listener.onReadData into receiveData, so gr03Listener must be connected for any request
     * on this channel to complete.
     */
    private val atCommandChannelGr03 = object : AtCommandChannel() {
        override fun isConnected(): Boolean = UDPCommManager.isConnected(gr03Key)

        override fun sendRaw(input: String) {
            val cmd = input.toByteArray(Charsets.UTF_8)
            UDPCommManager.sendData(gr03Key, cmd)
        }
    }
    /**
     * UDP key of the MCU channel; rcPort is passed as both the first and the third argument of
     * createKey.
     */
    private val rcKey = UDPCommManager.createKey(
        ConnectionDefaults.rcPort(),
        ConnectionDefaults.rcHost(),
        ConnectionDefaults.rcPort()
    )
    /**
     * Writes MCU frames to rcKey. Responses reach feedResponse only through mcuListener, so the
     * version request used by CMD_AIRLINK_RC_GET_SYS_INFO_2 depends on startModule having
     * connected it.
     */
    private val mcuCommand = object : McuCommand() {
        override fun isConnected(): Boolean = UDPCommManager.isConnected(rcKey)

        override fun writeCommand(bytes: ByteArray) {
            UDPCommManager.sendData(rcKey, bytes)
        }
    }
    private val tr01Key = UDPCommManager.createKey(
        0,
        ConnectionDefaults.tr01Host(),
        ConnectionDefaults.tr01Port()
    )
    /**
     * Same role as atCommandChannelGr03, but over tr01Key; tr01Listener feeds its replies.
     */
    private val atCommandChannelTr01 = object : AtCommandChannel() {
        override fun isConnected(): Boolean = UDPCommManager.isConnected(tr01Key)

        override fun sendRaw(input: String) {
            val cmd = input.toByteArray(Charsets.UTF_8)
            UDPCommManager.sendData(tr01Key, cmd)
        }
    }

    /**
     * One in-flight flag per poll key: "gr03Core_getVersion", "tr01Core_getVersion", "getStatus",
     * "getChanInfo" and "get1V1Info". Each poll sets its flag before sending and clears it in both
     * the success and the failure callback. Any new callback path must also clear it, or that poll
     * is never issued again.
     */
    private val pendingFlags = ConcurrentHashMap<String, Boolean>()

    /**
     * Registered with ListenerRegistry in startModule and unregistered in stopModule. Its lambda
     * is the only caller of postRcKeepAlive, so the polling and reconnect logic runs only while it
     * is registered.
     */
    private val rcLink = RcLink {
        postRcKeepAlive()
    }

    /**
     * Connection events are ignored. Only incoming bytes are forwarded to the GR03 channel's
     * parser.
     */
    private val gr03Listener = object : CommListener {
        override fun onConnectSuccess() {
        }

        override fun onConnectFail(e: SkyException?) {
        }

        override fun onDisconnect() {
        }

        override fun onReadData(data: ByteArray?) {
            data?.let {
                atCommandChannelGr03.receiveData(it)
            }
        }
    }

    /**
     * Forwards MCU bytes to mcuCommand.feedResponse; its connection callbacks do nothing.
     */
    private val mcuListener = object : CommListener {
        override fun onConnectSuccess() {
        }

        override fun onConnectFail(e: SkyException?) {
        }

        override fun onReadData(data: ByteArray?) {
            data?.let {
                mcuCommand.feedResponse(it)
            }
        }

        override fun onDisconnect() {
        }
    }

    private val tr01Listener = object : CommListener {
        override fun onConnectSuccess() {
        }

        override fun onConnectFail(e: SkyException?) {
        }

        override fun onDisconnect() {
        }

        override fun onReadData(data: ByteArray?) {
            data?.let {
                atCommandChannelTr01.receiveData(it)
            }
        }
    }

    /**
     * Receives every reply and push as CommandBuilder-encoded bytes. Calls go through ?., so while
     * it is null, replies are dropped without error.
     */
    var commListener: CommListener? = null
    /**
     * Raw JSON from socketClient.get1V1Info. get1v1InfoJson copies selected keys out of it, and
     * while it is null the periodic poll fetches on every tick.
     */
    private var oneVsOneInfo: JSONObject? = null
    private var wasPairing = false // 记录上次配对状态，用于检测“结束配对”瞬间
    /**
     * Guards downloadModeThread and the speedMode changes made by startSpeedMode and
     * resetDownloadMode.
     */
    internal val downloadLock = Any()

    /** 获取当前上下文 */
    val contextValue: Context get() = context

    /** 读取 pending map 的标志（是否正在处理某个命令） */
    private fun pendingFlagGet(key: String): Boolean {
        // A key that was never set reads as false, meaning nothing is pending.
        return pendingFlags[key] ?: false
    }

    /** 设置/清除 pending 标志，用于表述某命令是否已在执行 */
    private fun pendingFlagPut(key: String, value: Boolean) {
        pendingFlags[key] = value
    }

    /**
     * Keep-alive tick, driven by rcLink. Each part has its own throttle, so calling it often is
     * cheap. Roughly every second it probes both AT channels for sky-device models. It then
     * handles reconnects for heartbeat, connect timeout and failure. Only in the CONNECTED state
     * does it run the three polls.
     */
    private fun postRcKeepAlive() {
        val now = System.currentTimeMillis()

        // Version probes run only after more than 998 ms since the last GR03 probe start. Both
        // probes sit inside this one window.
        if (now - lastVersionCheckTime > 998L) {
            // 通过版本字符串识别 GR03/YL20 天空端并更新设备列表
            if (!pendingFlagGet("gr03Core_getVersion")) {
                pendingFlagPut("gr03Core_getVersion", true)
                lastVersionCheckTime = now
                atCommandChannelGr03.getHardwareVersion(object : CompletionCallbackWith<String> {
                    override fun onSuccess(result: String?) {
                        gr03FailCount = 0
                        // Case-insensitive substring match; a string containing both names counts
                        // as GR03. The other model of the pair is removed before adding, so at
                        // most one of GR03/YL20 is listed. The list is pushed only when addDevice
                        // reports a real change.
                        if (result != null && result.contains("GR03", true)) {
                            removeDevice(GLinkSkyDevice.YL20)
                            if (addDevice(GLinkSkyDevice.GR03)) {
                                sendDeviceList()
                            }
                        } else if (result != null && result.contains("YL20", true)) {
                            removeDevice(GLinkSkyDevice.GR03)
                            if (addDevice(GLinkSkyDevice.YL20)) {
                                sendDeviceList()
                            }
                        } else if (removeDevice(GLinkSkyDevice.GR03) || removeDevice(GLinkSkyDevice.YL20)) {
                            sendDeviceList()
                        }
                        pendingFlagPut("gr03Core_getVersion", false)
                    }

                    override fun onFailure(e: SkyException?) {
                        // Failures count only while GR03 or YL20 is listed, and any success resets
                        // the count. For example, fail, fail, success leaves 0, while three
                        // failures in a row drop both models and push the list once.
                        if (deviceList.contains(GLinkSkyDevice.GR03) || deviceList.contains(GLinkSkyDevice.YL20)) {
                            gr03FailCount = gr03FailCount + 1
                            if (gr03FailCount >= 3) {
                                gr03FailCount = 0
                                val removedGr03 = removeDevice(GLinkSkyDevice.GR03)
                                val removedYl20 = removeDevice(GLinkSkyDevice.YL20)
                                if (removedGr03 || removedYl20) {
                                    sendDeviceList()
                                }
                            }
                        }
                        pendingFlagPut("gr03Core_getVersion", false)
                    }
                })
            }
            // 通过版本字符串识别 TR01/TR01L 天空端并更新设备列表
            if (!pendingFlagGet("tr01Core_getVersion")) {
                pendingFlagPut("tr01Core_getVersion", true)
                atCommandChannelTr01.getHardwareVersion(object : CompletionCallbackWith<String> {
                    override fun onSuccess(result: String?) {
                        try {
                            tr01FailCount = 0
                            // The model is the text before the first "_", uppercased, so "tr01l_x"
                            // gives "TR01L". A null result throws at !! and is handled by the
                            // catch below. The comparison is exact, so "TR01X" falls into the
                            // removal branch.
                            val model = result!!.split("_")[0].uppercase(Locale.getDefault())
                            if ("TR01L" == model) {
                                removeDevice(GLinkSkyDevice.TR01)
                                if (addDevice(GLinkSkyDevice.TR01L)) {
                                    sendDeviceList()
                                }
                            } else if ("TR01" == model) {
                                removeDevice(GLinkSkyDevice.TR01L)
                                if (addDevice(GLinkSkyDevice.TR01)) {
                                    sendDeviceList()
                                }
                            } else {
                                val removedTr01 = removeDevice(GLinkSkyDevice.TR01)
                                val removedTr01L = removeDevice(GLinkSkyDevice.TR01L)
                                if (removedTr01 || removedTr01L) {
                                    sendDeviceList()
                                }
                            }
                        } catch (e: Exception) {
                            val removedTr01 = removeDevice(GLinkSkyDevice.TR01)
                            val removedTr01L = removeDevice(GLinkSkyDevice.TR01L)
                            if (removedTr01 || removedTr01L) {
                                sendDeviceList()
                            }
                        }
                        // Cleared after the try/catch, so the flag is released on both the normal
                        // and the exception path of onSuccess.
                        pendingFlagPut("tr01Core_getVersion", false)
                    }

                    override fun onFailure(e: SkyException?) {
                        Logger.getDefault().info("设备444:$e")
                        // Same three-strike rule as the GR03 probe, applied to TR01/TR01L.
                        // Failures are logged first.
                        if (deviceList.contains(GLinkSkyDevice.TR01) || deviceList.contains(GLinkSkyDevice.TR01L)) {
                            tr01FailCount = tr01FailCount + 1
                            if (tr01FailCount >= 3) {
                                tr01FailCount = 0
                                val removedTr01 = removeDevice(GLinkSkyDevice.TR01)
                                val removedTr01L = removeDevice(GLinkSkyDevice.TR01L)
                                if (removedTr01 || removedTr01L) {
                                    sendDeviceList()
                                }
                            }
                        }
                        pendingFlagPut("tr01Core_getVersion", false)
                    }
                })
            }
        }
        // A restart is a full stopSocket then startSocket, which moves the state back to
        // CONNECTING; clearing the flag afterwards prevents a restart on every tick.
        if (heartbeatTimedOut) {
            Logger.getDefault().info("心跳超时，重连")
            stopSocket()
            startSocket()
            heartbeatTimedOut = false
        }
        // CONNECTING is given 10 s before a forced restart, while CONNECTFAIL retries after 1 s.
        // connectStartTime is reset so the next interval counts from the restart. IDLE, CONNECTED
        // and DISCONNECT take no action here, so a deliberate stopSocket is not undone by the
        // tick.
        when (connectState) {
            ConnectState.CONNECTING -> {
                if (now - connectStartTime > 10000L) {
                    Logger.getDefault().info("10s没连上，重连")
                    stopSocket()
                    startSocket()
                    connectStartTime = now
                }
            }

            ConnectState.CONNECTFAIL -> {
                if (now - connectStartTime > 1000L) {
                    Logger.getDefault().info("连接失败，重连")
                    stopSocket()
                    startSocket()
                    connectStartTime = now
                }
            }

            else -> {
            }
        }
        // The polls use socketClient and run only once the helper has reported success; while
        // connecting they are skipped entirely.
        if (connectState == ConnectState.CONNECTED) {
            pollChanInfo(now)
            requestStatus(now, null)
            pollPeriodic(now)
        }
    }

    /**
     * Reply form shared by every setter branch: only the command name and "1" when e is null, "0"
     * otherwise. The error detail is not sent.
     */
    private fun replySetStatus(cmd: ParsedResponse, e: SkyException?) {
        if (e == null) {
            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "1"))
        } else {
            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
        }
    }

    /**
     * Sets CONNECTING under the lock before starting the helper, because onSocketConnectResult
     * ignores any result that does not arrive in CONNECTING. The port comes from sdkConfig when
     * present, else the client default, and the helper callback and the new client share it. A
     * fresh client is created on every call; the restart paths call stopSocket first, which stops
     * the previous one.
     */
    fun startSocket() {
        synchronized(stateLock) {
            connectState = ConnectState.CONNECTING
        }
        connectStartTime = System.currentTimeMillis()
        lastConnectTime = connectStartTime
        val port = ConnectionDefaults.sdkConfig()?.ar8030HelperSocketPort ?: AR8030HelperSocketClient.DEFAULT_PORT
        ar8030Helper.start(isRcApAtAr8030) {
            onSocketConnectResult(port, it)
        }
        socketClient = AR8030HelperSocketClient()
        socketClient?.start(port)
    }

    private fun onSocketConnectResult(
        port: Int,
        e: SkyException?
    ) {
        // The unlocked check is a quick filter. The state is checked again inside the lock, and
        // the return there leaves the whole method, so a stopSocket that ran in between is not
        // overwritten with CONNECTED or CONNECTFAIL.
        if (this.connectState == ConnectState.CONNECTING) {
            // This local shadows the field and holds the state decided under the lock, so the
            // thread start below acts on that decision.
            val connectState = synchronized(this.stateLock) {
                if (this.connectState != ConnectState.CONNECTING) return
                val newState = if (e == null) {
                    ConnectState.CONNECTED
                } else {
                    ConnectState.CONNECTFAIL
                }
                this.connectState = newState
                newState
            }
            // Only a successful helper start launches the executable thread; a failure leaves
            // CONNECTFAIL for the keep-alive to retry after 1 s.
            if (connectState == ConnectState.CONNECTED) {
                socketThread = Thread {
                    runSocketProcess(port)
                }
                socketThread?.start()
            }
        }
    }

    /**
     * Keeps relaunching the helper executable for as long as the state stays CONNECTED. Each pass
     * makes the file executable, builds "<helperPath> -p <port> -d <0|1>" and blocks until the
     * process exits. For example, port 1234 with debug off gives "<helperPath> -p 1234 -d 0". Ends
     * after stopSocket sets DISCONNECT and destroys the process.
     */
    private fun runSocketProcess(port: Int) {
        Logger.getDefault().info("启动 ar8030 socket")
        // Installed once per thread start; the relaunch loop below reuses the same helper path.
        RcSettings.installHelper(context)
        while (this.connectState == ConnectState.CONNECTED) {
            try {
                // Runs chmod before every launch and waits for it, so the exec below sees the
                // updated mode.
                Runtime.getRuntime().exec("chmod 777 " + RcSettings.getHelperPath(context)).waitFor()
                val startSocketCmdStr = StringBuilder().append(
                    RcSettings.getHelperPath(context)
                ).append(" -p ").append(
                    port
                )
                    .append(" -d ").append(if (SdkState.isDebugEnabled) 1 else 0).toString()
                process = Runtime.getRuntime().exec(startSocketCmdStr)
                process?.waitFor()
                // The 500 ms pause between relaunches is skipped once the state changes, so
                // stopSocket's join is not held up by it.
                if (this.connectState == ConnectState.CONNECTED) {
                    Thread.sleep(500L)
                }
            } catch (e: Exception) {
                Logger.getDefault().info(e)
            }
        }
    }

    /**
     * The order matters. DISCONNECT is set first so the relaunch loop and any late connect result
     * stop acting. The process is then destroyed so that waitFor returns and the join can finish.
     * The client is stopped last. An interrupt during the join is swallowed and the reference is
     * cleared either way.
     */
    fun stopSocket() {
        synchronized(stateLock) {
            connectState = ConnectState.DISCONNECT
        }
        ar8030Helper.stop()
        process?.destroy()
        try {
            socketThread?.join()
        } catch (e: Exception) {
        }
        socketThread = null
        socketClient?.stop()
    }

    /**
     * isRcApAtAr8030 is read before startSocket because startSocket uses it. The three UDP
     * channels are connected before any request can use them. rcLink is registered last, so
     * keep-alive ticks begin after the socket is already CONNECTING.
     */
    fun startModule() {
        isRcApAtAr8030 = InternalKey.isRCApAtAr8030()
        UDPCommManager.connect(gr03Key, gr03Listener)
        UDPCommManager.connect(rcKey, mcuListener)
        UDPCommManager.connect(tr01Key, tr01Listener)
        Logger.getDefault().info("连接G系列无线模块")
        startSocket()
        ListenerRegistry.getInstance().register(rcLink)
    }

    /**
     * Reverses startModule. The socket is stopped first, then the listeners are removed so
     * incoming data no longer reaches the AT and MCU parsers, and finally the keep-alive stops.
     */
    fun stopModule() {
        Logger.getDefault().info("断开G12无线模块")
        stopSocket()
        UDPCommManager.removeListener(gr03Key, gr03Listener)
        UDPCommManager.removeListener(rcKey, mcuListener)
        UDPCommManager.removeListener(tr01Key, tr01Listener)
        ListenerRegistry.getInstance().unregister(rcLink)
    }

    /** Whether the RC is the AP side of the AR8030 link (its signal is then ap_snr). */
    fun isReady(): Boolean = isRcApAtAr8030

    /**
     * A single contains on the copy-on-write list, so it needs no deviceLock.
     */
    fun hasGr03Device(): Boolean = deviceList.contains(GLinkSkyDevice.GR03)

    fun hasTr01Device(): Boolean = deviceList.contains(GLinkSkyDevice.TR01)

    fun hasTr01LDevice(): Boolean = deviceList.contains(GLinkSkyDevice.TR01L)

    /**
     * True if either the helper or the socket client reports pairing; a null socketClient counts
     * as not pairing.
     */
    fun isPairing(): Boolean {
        if (ar8030Helper.isPairing()) return true
        return this.socketClient?.isPairing() == true
    }

    /**
     * Reads the build time as epoch seconds, converts it to milliseconds, formats it as yyyyMMdd
     * in the default time zone and compares the integer with a fixed threshold. An empty property
     * gives false, and a non-numeric one such as "abc" throws in toLong and also gives false. It
     * decides whether CMD_RC_SET_IP also writes the mask and gateway.
     */
    val isNewBuild: Boolean
        get() {
            val buildDate = RCSDKUtils.getProperty("ro.system.build.date.utc", "")
            if (!TextUtils.isEmpty(buildDate)) {
                return try {
                    val fmt = SimpleDateFormat("yyyyMMdd")
                    val dateStr = fmt.format(buildDate.toLong() * 1000)
                    dateStr.toInt() >= 20250703
                } catch (_: Exception) {
                    false
                }
            }
            return false
        }

    /**
     * True only if the package is installed with longVersionCode of 21 or more. A missing package
     * throws and is reported as false. This decides whether reboot and CMD_RC_SET_IP go through a
     * broadcast.
     */
    val hasRcService: Boolean
        get() {
            val pk = context.packageManager
            try {
                val packageInfo = pk.getPackageInfo("com.galbedex.rcservice", 0)
                return packageInfo.longVersionCode >= 21L
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }

    /**
     * 速率模式线程：先按 delayMs 等待（可中断），之后每隔 intervalMs 重复下发上传/下载模式指令，直到被停止
     */
    inner class DownloadModeThread(
        val delayMs: Long,
        val intervalMs: Long,
        val durationMs: Int,
        val downloadMode: Boolean,
        val skyVersion: Int
    ) : Thread() {
        /**
         * Read by the loop and written only in start and stopLoop under lock. run checks it under
         * lock before each wait, so a stop that lands before a wait is not missed.
         */
        var running: Boolean = true
        private var lock = Object()

        /**
         * First waits delayMs, cut short by stopLoop. Then, until stopped, it stamps
         * speedModeSwitchTime, sends one mode command and waits intervalMs. Which command is sent
         * depends on downloadMode and on the yyyyMMdd skyVersion. As an inner class it uses the
         * outer socketClient, which may be null, so a pass can send nothing.
         */
        override fun run() {
            super.run()
            if (this.delayMs > 0) {
                Logger.getDefault().info("延迟：" + this.delayMs)
                synchronized(this.lock) {
                    // Waiting only while running is still true, under the same lock stopLoop uses,
                    // means a notifyAll sent before this point cannot be lost and leave the thread
                    // sleeping for the full delay.
                    if (running) {
                        (lock as java.lang.Object).wait(this.delayMs)
                    }
                }
            }
            while (running) {
                try {
                    speedModeSwitchTime = System.currentTimeMillis()
                    if (this.downloadMode) {
                        // Download mode calls setBandwidth(1, 5, durationMs), the same values
                        // CMD_AIRLINK_SET_BANDWIDTH_DURATION uses as defaults. For a skyVersion
                        // below the threshold it only logs a warning each interval and sends
                        // nothing.
                        if (skyVersion >= 20250808) {
                            socketClient?.setBandwidth(1, 5, this.durationMs) {
                                logDownloadModeReply(it)
                            }
                        } else {
                            Logger.getDefault()
                                .warn("set download mode ($skyVersion) duration ${this.durationMs} fail version < 20250808")
                        }
                    } else {
                        // Upload mode uses setFrameChange on newer sky versions and setAutoMCS on
                        // older ones. Both pass false in the third slot, which handleCommand fills
                        // with isSky, so these target the RC side.
                        if (skyVersion >= 20250806) {
                            socketClient?.setFrameChange(true, this.durationMs, false) {
                                logUploadModeReply(it)
                            }
                        } else {
                            socketClient?.setAutoMCS(true, this.durationMs, false) {
                                logUploadAutoMcsReply(it)
                            }
                        }
                    }
                    // Waits intervalMs between sends unless stopLoop wakes it. Exceptions,
                    // including an interrupted wait, are swallowed and the loop re-checks running.
                    synchronized(this.lock) {
                        if (running) {
                            try {
                                (lock as java.lang.Object).wait(this.intervalMs)
                            } catch (_: Exception) {
                            }
                        }
                    }
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Sets running under lock before the thread starts, so run never begins with a cleared
         * flag. Like any Thread it can be started only once, which is why startSpeedMode builds a
         * new instance each time.
         */
        override fun start() {
            synchronized(this.lock) {
                running = true
            }
            super.start()
        }

        /**
         * Clears the flag and wakes a waiting run so it exits without finishing its delay or
         * interval. It does not join, so a command already sent may still complete afterwards.
         */
        fun stopLoop() {
            synchronized(this.lock) {
                running = false
                (lock as java.lang.Object).notifyAll()
            }
        }

        /**
         * The three log helpers append the error message on failure and nothing on success.
         */
        fun logDownloadModeReply(e: SkyException?) {
            Logger.getDefault().info("set download mode ($skyVersion) duration $durationMs ${if (e == null) "" else e.message}")
        }

        fun logUploadModeReply(e: SkyException?) {
            Logger.getDefault().info("set upload mode ($skyVersion) duration $durationMs ${if (e == null) "" else e.message}")
        }

        fun logUploadAutoMcsReply(e: SkyException?) {
            Logger.getDefault().info("set upload mode ($skyVersion) duration $durationMs ${if (e == null) "" else e.message}")
        }
    }

    /**
     * Stops and forgets the thread and sets NORMAL under downloadLock. Because the mode becomes
     * NORMAL, the next startSpeedMode always sees a change and starts a thread, with its delay
     * shortened from speedModeSwitchTime since no thread is running.
     */
    fun resetDownloadMode() {
        synchronized(downloadLock) {
            downloadModeThread?.stopLoop()
            downloadModeThread = null
            speedMode = GLinkSpeedMode.NORMAL
        }
    }

    /**
     * Lifecycle: startSocket sets CONNECTING, the helper callback moves it to CONNECTED or
     * CONNECTFAIL, and stopSocket sets DISCONNECT. IDLE is only the initial value.
     */
    enum class ConnectState {
        IDLE, CONNECTING, CONNECTED, CONNECTFAIL, DISCONNECT
    }

    /**
     * The first branch requests immediately when nothing is cached or a caller passed a callback;
     * the second refreshes about every 3 s. If a getStatus is already pending, it returns at once
     * without calling the given callback. The callback always receives null, even on failure, and
     * failures of the first branch do not raise statusFailCount.
     */
    private fun requestStatus(now: Long, callback: CompletionCallback?) {
        if (status == null || callback != null) {
            if (pendingFlagGet("getStatus")) {
                return
            }
            pendingFlagPut("getStatus", true)
            // Stamped when the request is sent, so the 3 s interval counts from the send, not from
            // the reply.
            statusTime = now
            socketClient?.getStatus(object : CompletionCallbackWith<AR8030Status?> {
                override fun onSuccess(res: AR8030Status?) {
                    // 成功获取后刷新缓存并清除标记
                    status = res
                    // A successful reply resets the failure count even if it carries a null
                    // status; a null status sends the next tick back into the immediate branch.
                    statusFailCount = 0
                    pendingFlagPut("getStatus", false)
                    callback?.onResult(null)
                }

                override fun onFailure(e: SkyException?) {
                    pendingFlagPut("getStatus", false)
                    callback?.onResult(null)
                }
            })
        } else if (now - statusTime > 2998L) {
            if (pendingFlagGet("getStatus")) {
                return
            }
            pendingFlagPut("getStatus", true)
            statusTime = now
            socketClient?.getStatus(object : CompletionCallbackWith<AR8030Status?> {
                override fun onSuccess(res: AR8030Status?) {
                    status = res
                    statusFailCount = 0
                    pendingFlagPut("getStatus", false)
                }

                override fun onFailure(e: SkyException?) {
                    // 失败累加计数，供后续判定连接是否稳定
                    statusFailCount++
                    pendingFlagPut("getStatus", false)
                }
            })
        }
    }

    /**
     * Fetches immediately while nothing is cached and otherwise refreshes after more than 4998 ms.
     * A failure keeps the old value. A success with null clears the cache, so the next tick
     * fetches again at once. get1v1InfoJson reads acs_chan and work_chan from this cache.
     */
    private fun pollChanInfo(now: Long) {
        if (chanInfo == null) {
            if (!pendingFlagGet("getChanInfo")) {
                pendingFlagPut("getChanInfo", true)
                chanInfoTime = now
                socketClient?.getChanInfo(false,
                    object : CompletionCallbackWith<AR8030ChanInfo?> {
                        override fun onSuccess(res: AR8030ChanInfo?) {
                            chanInfo = res
                            pendingFlagPut("getChanInfo", false)
                        }

                        override fun onFailure(e: SkyException?) {
                            pendingFlagPut("getChanInfo", false)
                        }
                    })
            }
        } else if (now - chanInfoTime > 4998L) {
            if (!pendingFlagGet("getChanInfo")) {
                pendingFlagPut("getChanInfo", true)
                chanInfoTime = now
                socketClient?.getChanInfo(false, object : CompletionCallbackWith<AR8030ChanInfo?> {
                    override fun onSuccess(res: AR8030ChanInfo?) {
                        chanInfo = res
                        pendingFlagPut("getChanInfo", false)
                    }

                    override fun onFailure(e: SkyException?) {
                        pendingFlagPut("getChanInfo", false)
                    }
                })
            }
        }
    }

    /**
     * Refreshes the raw 1v1 JSON, immediately when none is cached and otherwise after more than
     * 798 ms, using the same null-cache rule as pollChanInfo. Separately, about every 500 ms it
     * checks pairing and pushes the link status.
     */
    private fun pollPeriodic(now: Long) {
        if (oneVsOneInfo == null) {
            if (!pendingFlagGet("get1V1Info")) {
                pendingFlagPut("get1V1Info", true)
                oneVsOneInfoTime = now
                socketClient?.get1V1Info(object : CompletionCallbackWith<JSONObject?> {
                    override fun onSuccess(jsonObject: JSONObject?) {
                        oneVsOneInfo = jsonObject
                        pendingFlagPut("get1V1Info", false)
                    }

                    override fun onFailure(e: SkyException?) {
                        pendingFlagPut("get1V1Info", false)
                    }
                })
            }
        } else if (now - oneVsOneInfoTime > 798L) {
            if (!pendingFlagGet("get1V1Info")) {
                pendingFlagPut("get1V1Info", true)
                oneVsOneInfoTime = now
                socketClient?.get1V1Info(object : CompletionCallbackWith<JSONObject?> {
                    override fun onSuccess(jsonObject: JSONObject?) {
                        oneVsOneInfo = jsonObject
                        pendingFlagPut("get1V1Info", false)
                    }

                    override fun onFailure(e: SkyException?) {
                        pendingFlagPut("get1V1Info", false)
                    }
                })
            }
        }
        // Detects the moment pairing ends. While pairing, it pushes with isPairing true, which
        // forces no device. On the first tick after pairing ends, it requests a fresh status
        // before pushing so a stale cached link state is not reported. Otherwise it pushes using
        // the cached status.
        if (now - pairCheckTime > 498L) {
            pairCheckTime = now
            // 检测配对状态并推送 1V1 信息；配对刚结束时先刷新状态再推送
            val pairing = isPairing()
            if (pairing) {
                this.wasPairing = true
                pushOneVsOneStatus(true)
            } else {
                if (this.wasPairing) {
                    this.wasPairing = false
                    // Passing a callback makes requestStatus send immediately. If a status request
                    // is already in flight, the callback is not called and this push is skipped,
                    // but wasPairing is already cleared.
                    requestStatus(now) {
                        pushOneVsOneStatus(false)
                    }
                } else {
                    pushOneVsOneStatus(false)
                }
            }
        }
    }

    /**
     * The device counts as connected only if not pairing, statusFailCount is 2 or less, and the
     * cached link_status_state[0] is 2 or 1. For example, state 2 with statusFailCount 3 gives
     * false. GR01 is then added or removed, with a list push only on change, and a 1V1INFO push
     * with the JSON follows every time.
     */
    fun pushOneVsOneStatus(isPairing: Boolean) {
        val hasDev: Boolean = if (!isPairing && statusFailCount <= 2) {
            val state = status?.link_status_state
            if (state != null && state[0] == 2) {
                true
            } else {
                val state1 = status?.link_status_state
                state1 != null && state1[0] == 1
            }
        } else {
            false
        }
        if (hasDev) {
            if (addDevice(GLinkSkyDevice.GR01)) {
                sendDeviceList()
            }
        } else if (removeDevice(GLinkSkyDevice.GR01)) {
            sendDeviceList()
        }
        commListener?.onReadData(
            CommandBuilder.encode(CMD_AIRLINK_1V1INFO, "1", get1v1InfoJson(hasDev, isPairing).toString())
        )
    }

    /**
     * Builds the pushed JSON. The two flags are booleans, every copied field is a string, "0" when
     * oneVsOneInfo is null or the key is missing, and acs_chan and work_chan come from the cached
     * chanInfo, defaulting to 0. Adding a field means adding a key here; the output contains only
     * these fixed keys.
     */
    fun get1v1InfoJson(connect: Boolean, isPairing: Boolean): JSONObject {
        val info = oneVsOneInfo
        val json = JSONObject()
        json.put("dev_connect", connect)
        json.put("dev_is_pairing", isPairing)
        json.put("ap_ldpc_err", getJsonValue(info, "ap_ldpc_err"))
        json.put("ap_ldpc_num", getJsonValue(info, "ap_ldpc_num"))
        json.put("ap_snr", getJsonValue(info, "ap_snr"))
        json.put("ap_gain_a", getJsonValue(info, "ap_gain_a"))
        json.put("ap_gain_b", getJsonValue(info, "ap_gain_b"))
        json.put("ap_tx_mcs", getJsonValue(info, "ap_tx_mcs"))
        json.put("ap_tx_power", getJsonValue(info, "ap_tx_power"))
        json.put("ap_tx_chan", getJsonValue(info, "ap_tx_chan"))
        json.put("ap_tx_freq_khz", getJsonValue(info, "ap_tx_freq_khz"))
        json.put("ap_lfs_2g_band_chan_snr", getJsonValue(info, "ap_lfs_2g_band_chan_snr"))
        json.put("ap_lfs_2g_band_gain_a", getJsonValue(info, "ap_lfs_2g_band_gain_a"))
        json.put("ap_lfs_2g_band_gain_b", getJsonValue(info, "ap_lfs_2g_band_gain_b"))
        json.put("ap_lfs_5g_band_chan_snr", getJsonValue(info, "ap_lfs_5g_band_chan_snr"))
        json.put("ap_lfs_5g_band_gain_a", getJsonValue(info, "ap_lfs_5g_band_gain_a"))
        json.put("ap_lfs_5g_band_gain_b", getJsonValue(info, "ap_lfs_5g_band_gain_b"))
        json.put("ap_main_loc", getJsonValue(info, "ap_main_loc"))
        json.put("ap_sync_num", getJsonValue(info, "ap_sync_num"))
        json.put("dev_ldpc_err", getJsonValue(info, "dev_ldpc_err"))
        json.put("dev_ldpc_num", getJsonValue(info, "dev_ldpc_num"))
        json.put("dev_snr", getJsonValue(info, "dev_snr"))
        json.put("dev_gain_a", getJsonValue(info, "dev_gain_a"))
        json.put("dev_gain_b", getJsonValue(info, "dev_gain_b"))
        json.put("dev_tx_mcs", getJsonValue(info, "dev_tx_mcs"))
        json.put("dev_tx_power", getJsonValue(info, "dev_tx_power"))
        json.put("dev_tx_chan", getJsonValue(info, "dev_tx_chan"))
        json.put("dev_tx_freq_khz", getJsonValue(info, "dev_tx_freq_khz"))
        json.put("dev_lfs_2g_band_chan_snr", getJsonValue(info, "dev_lfs_2g_band_chan_snr"))
        json.put("dev_lfs_2g_band_gain_a", getJsonValue(info, "dev_lfs_2g_band_gain_a"))
        json.put("dev_lfs_2g_band_gain_b", getJsonValue(info, "dev_lfs_2g_band_gain_b"))
        json.put("dev_lfs_5g_band_chan_snr", getJsonValue(info, "dev_lfs_5g_band_chan_snr"))
        json.put("dev_lfs_5g_band_gain_a", getJsonValue(info, "dev_lfs_5g_band_gain_a"))
        json.put("dev_lfs_5g_band_gain_b", getJsonValue(info, "dev_lfs_5g_band_gain_b"))
        json.put("dev_sync_num", getJsonValue(info, "dev_sync_num"))
        json.put("acs_chan", chanInfo?.acs_chan ?: 0)
        json.put("work_chan", chanInfo?.work_chan ?: 0)
        return json
    }

    /** 读取 JSON 字段，缺失或出错时返回 "0" */
    fun getJsonValue(jsonObject: JSONObject?, key: String): String {
        var value = "0"
        if (jsonObject != null) {
            try {
                val s: String? = jsonObject.getString(key)
                if (s != null) {
                    value = s
                }
            } catch (_: Exception) {
            }
        }
        return value
    }

    fun isValidIp(ip: String?): Boolean {
        return !ip.isNullOrEmpty() && Pattern.matches(
            "^([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$",
            ip
        )
    }

    /**
     * Decodes one request and dispatches on its name. Replies are sent asynchronously through
     * commListener as the name plus "1" and its values, or "0". A return inside a branch leaves
     * the whole method. A missing argument or a parseInt failure throws before any call, is logged
     * by the outer catch, and produces no reply. Unknown names are ignored.
     */
    fun handleCommand(data: ByteArray) {
        try {
            val cmd: ParsedResponse = CommandBuilder.parse(data)
            when (cmd.cmd()) {
                CMD_SKY_GET_POWER, CMD_RC_GET_POWER -> {
                    // The pattern repeats in most branches: the SKY name of a pair sets isSky and
                    // the RC name clears it.
                    val isSky: Boolean = (cmd.cmd() == CMD_SKY_GET_POWER)
                    ar8030Helper.getPower(isSky, object : CompletionCallbackWith<Int?> {
                        override fun onSuccess(p: Int?) {
                            if (p == null) {
                                commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                            } else {
                                commListener?.onReadData(
                                    CommandBuilder.encode(
                                        cmd.cmd(),
                                        "1",
                                        p.toString()
                                    )
                                )
                            }
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                // A null result throws at !! inside the inner try and is answered with "0", the
                // same as a failure.
                CMD_GET_THROUGHPUT -> {
                    this.socketClient?.getThroughput(object : CompletionCallbackWith<String?> {
                        override fun onSuccess(res: String?) {
                            try {
                                this@AirLinkController.commListener?.onReadData(
                                    CommandBuilder.encode(cmd.cmd(), "1", res!!)
                                )
                            } catch (_: Exception) {
                                this@AirLinkController.commListener?.onReadData(
                                    CommandBuilder.encode(
                                        cmd.cmd(),
                                        "0"
                                    )
                                )
                            }
                        }

                        override fun onFailure(e: SkyException?) {
                            this@AirLinkController.commListener?.onReadData(
                                CommandBuilder.encode(
                                    cmd.cmd(),
                                    "0"
                                )
                            )
                        }
                    })
                }

                CMD_RC_SET_RF_ENABLE, CMD_SKY_SET_RF_ENABLE -> {
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_SET_RF_ENABLE
                    // Only the exact argument "1" enables; any other text disables.
                    ar8030Helper.setRFEnable(isSky, cmd.args()[0] == "1") {
                        replySetStatus(cmd, it)
                    }
                }

                CMD_AIRLINK_SKY_GET_SYS_INFO_2 -> {
                    val callback = object : CompletionCallbackWith<String> {
                        override fun onSuccess(t: String?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "1", t.toString()))
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    }
                    // Picks the channel by listed devices: TR01 or TR01L uses the TR01 channel,
                    // anything else the GR03 channel, even if no GR03 is listed. A null result is
                    // sent as the text "null" with code "1".
                    if (!hasTr01Device() && !hasTr01LDevice()) {
                        atCommandChannelGr03.getHardwareVersion(callback)
                    } else {
                        atCommandChannelTr01.getHardwareVersion(callback)
                    }
                }

                CMD_AIRLINK_RC_GET_BAND_INFO, CMD_AIRLINK_SKY_GET_BAND_INFO -> {
                    val isSky: Boolean = cmd.cmd() == CMD_AIRLINK_SKY_GET_BAND_INFO
                    ar8030Helper.getBandInfo(isSky, object : CompletionCallbackWith<AR8030BandInfo?> {
                        override fun onSuccess(res: AR8030BandInfo?) {
                            if (res == null) {
                                commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                            } else {
                                // The reply carries two values: auto mode as "1"/"0", then the
                                // band number.
                                commListener?.onReadData(
                                    CommandBuilder.encode(
                                        cmd.cmd(),
                                        "1",
                                        if (res.isAutoMode) "1" else "0",
                                        res.band.toString()
                                    )
                                )
                            }
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                CMD_AIRLINK_RC_GET_BAND_SAVE, CMD_AIRLINK_SKY_GET_BAND_SAVE -> {
                    val isSky: Boolean = cmd.cmd() == CMD_AIRLINK_SKY_GET_BAND_SAVE
                    ar8030Helper.getBandSave(isSky, object : CompletionCallbackWith<Int?> {
                        override fun onSuccess(res: Int?) {
                            // A null result is encoded as the text "null" with code "1"; only a
                            // failure gives "0".
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "1", res.toString()))
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                CMD_AIRLINK_RC_GET_SYS_INFO, CMD_AIRLINK_SKY_GET_SYS_INFO -> {
                    val isSky: Boolean = cmd.cmd() == CMD_AIRLINK_SKY_GET_SYS_INFO
                    ar8030Helper.getSysInfo(isSky, object : CompletionCallbackWith<AR8030SysInfo?> {
                        override fun onSuccess(res: AR8030SysInfo?) {
                            if (res == null) {
                                commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                                return
                            }
                            // Field order in the reply is uptime, compile_time, soft_ver,
                            // hardware_ver, firmware_ver; receivers rely on these positions.
                            val bs: ByteArray = CommandBuilder.encode(
                                cmd.cmd(),
                                "1",
                                res.uptime,
                                res.compile_time,
                                res.soft_ver,
                                res.hardware_ver,
                                res.firmware_ver
                            )
                            commListener?.onReadData(bs)
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                CMD_RC_GET_UART_BAUDRATE, CMD_SKY_GET_UART_BAUDRATE -> {
                    // Parsed before routing, so a non-numeric port throws and the request gets no
                    // reply.
                    val uartPort: Int = Integer.parseInt(cmd.args()[0])
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_GET_UART_BAUDRATE
                    val intCallback = object : CompletionCallbackWith<Int> {
                        override fun onSuccess(res: Int?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "1", res.toString()))
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    }
                    // TR01/TR01L takes precedence, then GR03/YL20, and when neither is listed the
                    // helper handles the request with port 0 mapped to 3, so "0" queries port 3
                    // and "2" queries port 2. With an AT-channel sky device listed, only sky
                    // requests are forwarded to that channel.
                    if (!deviceList.contains(GLinkSkyDevice.TR01) && !deviceList.contains(GLinkSkyDevice.TR01L)) {
                        if (!deviceList.contains(GLinkSkyDevice.GR03) && !deviceList.contains(GLinkSkyDevice.YL20)) {
                            val port = if (uartPort == 0) 3 else uartPort
                            ar8030Helper.getUartBaudRate(isSky, port, object : CompletionCallbackWith<Long?> {
                                override fun onSuccess(res: Long?) {
                                    commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "1", res.toString()))
                                }

                                override fun onFailure(e: SkyException?) {
                                    commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                                }
                            })
                            return
                        }
                        if (isSky) {
                            atCommandChannelGr03.getUart(uartPort, intCallback)
                        }
                        return
                    }
                    if (isSky) {
                        atCommandChannelTr01.getUart(uartPort, intCallback)
                    }
                }

                CMD_AIRLINK_SET_GR03_SOC_TIME -> {
                    // A missing or non-numeric argument uses the current epoch milliseconds.
                    val time: Long = cmd.args().getOrNull(0)?.toLongOrNull() ?: System.currentTimeMillis()
                    atCommandChannelGr03.setDate(time) {
                        replySetStatus(cmd, it)
                    }
                }

                CMD_RC_SET_POWER, CMD_SKY_SET_POWER -> {
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_SET_POWER
                    // Non-numeric power text is sent as 0 rather than rejected.
                    ar8030Helper.setPower(isSky, cmd.args()[0].toIntOrNull() ?: 0) {
                        replySetStatus(cmd, it)
                    }
                }

                CMD_AIRLINK_RC_SET_BAND, CMD_AIRLINK_SKY_SET_BAND -> {
                    val isSky: Boolean = cmd.cmd() == CMD_AIRLINK_SKY_SET_BAND
                    ar8030Helper.setBand(isSky, Integer.parseInt(cmd.args()[0])) {
                        replySetStatus(cmd, it)
                    }
                }

                CMD_AIRLINK_RC_SET_CHAN, CMD_AIRLINK_SKY_SET_CHAN -> {
                    val isSky: Boolean = cmd.cmd() == CMD_AIRLINK_SKY_SET_CHAN
                    // A non-numeric channel or mode is answered with "0". A missing second
                    // argument throws instead and gets no reply.
                    val chan: Int? = cmd.args()[0].toIntOrNull()
                    val chanMode: Int? = cmd.args()[1].toIntOrNull()
                    if (chan != null && chanMode != null) {
                        ar8030Helper.setChan(isSky, chan, chanMode) {
                            replySetStatus(cmd, it)
                        }
                    } else {
                        commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                    }
                }

                // Unset properties fall back to defaults: a fixed IP, an empty gateway and
                // 255.255.255.0. The reply carries ip, gateway and mask in that order.
                CMD_RC_GET_IP -> {
                    val ip: String =
                        RCSDKUtils.getProperty(this.ipPropertyKey, "192.168.144.11")
                    val gw: String = RCSDKUtils.getProperty(this.gatewayPropertyKey, "")
                    val subnetx: String =
                        RCSDKUtils.getProperty(this.maskPropertyKey, "255.255.255.0")
                    commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "1", ip, gw, subnetx))
                }

                CMD_AIRLINK_SKY_GET_SYS_INFO_2_AP -> {
                    val callback = object : CompletionCallbackWith<String> {
                        override fun onSuccess(t: String?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "1", t.toString()))
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    }
                    if (!hasTr01Device() && !hasTr01LDevice()) {
                        atCommandChannelGr03.getFirmwareVersion(callback)
                    } else {
                        atCommandChannelTr01.getFirmwareVersion(callback)
                    }
                }

                CMD_RC_GET_RF_ENABLE, CMD_SKY_GET_RF_ENABLE -> {
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_GET_RF_ENABLE
                    ar8030Helper.getRFEnable(isSky, object : CompletionCallbackWith<Boolean?> {
                        override fun onSuccess(enable: Boolean?) {
                            commListener?.onReadData(
                                CommandBuilder.encode(cmd.cmd(), "1", if (enable == true) "1" else "0")
                            )
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                CMD_AIRLINK_RC_REBOOT, CMD_SKY_REBOOT -> {
                    reboot(cmd.cmd() == CMD_SKY_REBOOT) {
                        replySetStatus(cmd, it)
                    }
                }

                // Three arguments are required. An invalid IP is answered with "0" and nothing is
                // written. Otherwise the IP is always stored. Only new builds also store the mask
                // and gateway: with an empty gateway, the mask is reset to the default and the
                // gateway cleared; an invalid mask or gateway is only logged and left unchanged.
                // The reply is "1" in both the broadcast and the manual-restart case.
                CMD_RC_SET_IP -> {
                    val ipAddress: String = cmd.args()[0]
                    val gateway: String = cmd.args()[1]
                    val subnet: String = cmd.args()[2]
                    if (!this.isValidIp(ipAddress)) {
                        Logger.getDefault().info("请输入正确的IP")
                        commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        return
                    }
                    RCSDKUtils.setProperty(this.ipPropertyKey, ipAddress)
                    if (this.isNewBuild) {
                        if (!TextUtils.isEmpty(gateway)) {
                            if (!this.isValidIp(subnet)) {
                                Logger.getDefault().info("请输入正确的子网掩码")
                            } else {
                                RCSDKUtils.setProperty(this.maskPropertyKey, subnet)
                            }
                        } else {
                            RCSDKUtils.setProperty(this.maskPropertyKey, "255.255.255.0")
                        }
                        if (!TextUtils.isEmpty(gateway)) {
                            if (!this.isValidIp(gateway)) {
                                Logger.getDefault().info("请输入正确的网关")
                            } else {
                                RCSDKUtils.setProperty(this.gatewayPropertyKey, gateway)
                            }
                        } else {
                            RCSDKUtils.setProperty(this.gatewayPropertyKey, "")
                        }
                    }
                    if (this.hasRcService) {
                        context.sendBroadcast(Intent("com.galbedex.rcservice.reboot_ar_net0"))
                        Logger.getDefault().info("配置成功，自动重启ar_net0")
                        commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "1"))
                    } else {
                        Logger.getDefault().info("配置成功，请手动重启遥控器")
                        commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "1"))
                    }
                }

                CMD_RC_SET_RE_RX_COUNT, CMD_SKY_SET_RE_RX_COUNT -> {
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_SET_RE_RX_COUNT
                    // Non-numeric text falls back to 6.
                    ar8030Helper.setReTxCount(isSky, cmd.args()[0].toIntOrNull() ?: 6) {
                        replySetStatus(cmd, it)
                    }
                }

                CMD_AIRLINK_RC_GET_CONFIG, CMD_AIRLINK_SKY_GET_CONFIG -> {
                    val isSky: Boolean = cmd.cmd() == CMD_AIRLINK_SKY_GET_CONFIG
                    ar8030Helper.getConfig(isSky, object : CompletionCallbackWith<String?> {
                        override fun onSuccess(config: String?) {
                            if (config == null) {
                                commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                            } else {
                                commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "1", config))
                            }
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                CMD_AIRLINK_RC_SET_BAND_MODE, CMD_AIRLINK_SKY_SET_BAND_MODE -> {
                    val isSky: Boolean = cmd.cmd() == CMD_AIRLINK_SKY_SET_BAND_MODE
                    // Only the exact argument "1" selects auto band mode; anything else turns it
                    // off.
                    ar8030Helper.setBandMode(isSky, cmd.args()[0] == "1") {
                        replySetStatus(cmd, it)
                    }
                }

                CMD_AIRLINK_RC_SET_BAND_SAVE, CMD_AIRLINK_SKY_SET_BAND_SAVE -> {
                    val isSky: Boolean = cmd.cmd() == CMD_AIRLINK_SKY_SET_BAND_SAVE
                    ar8030Helper.setBandSave(isSky, Integer.parseInt(cmd.args()[0])) {
                        replySetStatus(cmd, it)
                    }
                }

                CMD_RC_GET_POWER_RANGE, CMD_SKY_GET_POWER_RANGE -> {
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_GET_POWER_RANGE
                    ar8030Helper.getPowerRange(isSky, object : CompletionCallbackWith<IntArray?> {
                        override fun onSuccess(range: IntArray?) {
                            if (range == null) {
                                commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                            } else {
                                // The reply carries the two range ends in index order; a null
                                // range gives "0".
                                commListener?.onReadData(
                                    CommandBuilder.encode(
                                        cmd.cmd(),
                                        "1",
                                        range[0].toString(),
                                        range[1].toString()
                                    )
                                )
                            }
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                // Answers with the cached mode's value, or the text "null" when querySpeedMode
                // succeeds with null.
                CMD_AIRLINK_GET_SPEED_MODE -> {
                    this@AirLinkController.querySpeedMode(object :
                        CompletionCallbackWith<GLinkSpeedMode?> {
                        override fun onSuccess(t: GLinkSpeedMode?) {
                            commListener?.onReadData(
                                CommandBuilder.encode(
                                    cmd.cmd(),
                                    "1",
                                    t?.value?.toString() ?: "null"
                                )
                            )
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                // Has no RC/SKY split; the request's only argument is the on flag.
                CMD_AIRLINK_SET_AUTO_MCS -> {
                    val on: Boolean = (cmd.args()[0] == "1")
                    ar8030Helper.setAutoMCS(on, object : CompletionCallback {
                        override fun onResult(e: SkyException?) {
                            this@AirLinkController.replySetStatus(cmd, e)
                        }
                    })
                }

                CMD_RC_SET_POWER_AUTO, CMD_SKY_SET_POWER_AUTO -> {
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_SET_POWER_AUTO
                    ar8030Helper.setPowerAuto(isSky, cmd.args()[0] == "1") {
                        replySetStatus(cmd, it)
                    }
                }

                CMD_RC_SET_POWER_MODE, CMD_SKY_SET_POWER_MODE -> {
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_SET_POWER_MODE
                    ar8030Helper.setPowerMode(isSky, cmd.args()[0].toIntOrNull() ?: 0) {
                        replySetStatus(cmd, it)
                    }
                }

                // isRemote is true for the SKY variant; the argument "1" sets isFlight.
                CMD_AIRLINK_RC_SET_FRAME_CHANGE, CMD_AIRLINK_SKY_SET_FRAME_CHANGE -> {
                    setFrameChange(
                        cmd.cmd() == CMD_AIRLINK_SKY_SET_FRAME_CHANGE,
                        cmd.args()[0] == "1"
                    ) {
                        replySetStatus(cmd, it)
                    }
                }

                // A non-numeric mode is answered with "0" without calling the helper.
                CMD_AIRLINK_RC_SET_CHANMODE, CMD_AIRLINK_SKY_SET_CHANMODE -> {
                    val isSky: Boolean = cmd.cmd() == CMD_AIRLINK_SKY_SET_CHANMODE
                    val chanMode: Int? = cmd.args()[0].toIntOrNull()
                    if (chanMode != null) {
                        ar8030Helper.setChanMode(isSky, chanMode) {
                            replySetStatus(cmd, it)
                        }
                    } else {
                        commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                    }
                }

                CMD_RC_GET_POWER_AUTO, CMD_SKY_GET_POWER_AUTO -> {
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_GET_POWER_AUTO
                    ar8030Helper.getPowerAuto(isSky, object : CompletionCallbackWith<Boolean?> {
                        override fun onSuccess(auto: Boolean?) {
                            commListener?.onReadData(
                                CommandBuilder.encode(cmd.cmd(), "1", if (auto == true) "1" else "0")
                            )
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                CMD_RC_GET_POWER_MODE, CMD_SKY_GET_POWER_MODE -> {
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_GET_POWER_MODE
                    ar8030Helper.getPowerMode(isSky, object : CompletionCallbackWith<Int?> {
                        override fun onSuccess(mode: Int?) {
                            if (mode == null) {
                                commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                            } else {
                                commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "1", mode.toString()))
                            }
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                // If socketClient is null, nothing is sent and no reply follows.
                CMD_AIRLINK_STOP_PAIR -> {
                    socketClient?.stopPair(object : CompletionCallback {
                        override fun onResult(e: SkyException?) {
                            this@AirLinkController.replySetStatus(cmd, e)
                        }
                    })
                }

                // Same channel choice as CMD_AIRLINK_SKY_GET_SYS_INFO_2, but it asks for the
                // software version.
                CMD_AIRLINK_SKY_GET_SYS_INFO_2_DEV -> {
                    val callback = object : CompletionCallbackWith<String> {
                        override fun onSuccess(t: String?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "1", t.toString()))
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    }
                    if (!hasTr01Device() && !hasTr01LDevice()) {
                        atCommandChannelGr03.getSoftwareVersion(callback)
                    } else {
                        atCommandChannelTr01.getSoftwareVersion(callback)
                    }
                }

                // Both bounds must be integers; otherwise the parse throws and there is no reply.
                CMD_RC_SET_POWER_RANGE, CMD_SKY_SET_POWER_RANGE -> {
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_SET_POWER_RANGE
                    ar8030Helper.setPowerRange(
                        isSky,
                        Integer.parseInt(cmd.args()[0]),
                        Integer.parseInt(cmd.args()[1])
                    ) {
                        replySetStatus(cmd, it)
                    }
                }

                // Joins the frequencies with commas, so [1, 2, 3] becomes "1,2,3". A null list is
                // sent as an empty string with code "1".
                CMD_RC_GET_FREQ_LIST -> {
                    socketClient?.getRCFreqList(object : CompletionCallbackWith<LongArray?> {
                        override fun onSuccess(freqList: LongArray?) {
                            val builder: StringBuffer = StringBuffer()
                            freqList?.let {
                                for (i: Int in it.indices) {
                                    if (i != 0) {
                                        builder.append(",")
                                    }
                                    builder.append(it[i])
                                }
                            }
                            commListener?.onReadData(
                                CommandBuilder.encode(
                                    cmd.cmd(),
                                    "1",
                                    builder.toString()
                                )
                            )
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                // Needs seven integer arguments, passed to the helper in order; six or fewer throw
                // and get no reply.
                CMD_RC_SET_POWER_DEF_VALUE, CMD_SKY_SET_POWER_DEF_VALUE -> {
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_SET_POWER_DEF_VALUE
                    ar8030Helper.setPowerDefValue(
                        isSky,
                        Integer.parseInt(cmd.args()[0]),
                        Integer.parseInt(cmd.args()[1]),
                        Integer.parseInt(cmd.args()[2]),
                        Integer.parseInt(cmd.args()[3]),
                        Integer.parseInt(cmd.args()[4]),
                        Integer.parseInt(cmd.args()[5]),
                        Integer.parseInt(cmd.args()[6])
                    ) {
                        replySetStatus(cmd, it)
                    }
                }

                // Reads the MAC from a fresh helper status rather than the cached one. A null
                // status gives an empty MAC with code "1", and nothing is encoded while
                // commListener is null.
                CMD_RC_GET_MAC -> {
                    ar8030Helper.getStatus(object : CompletionCallbackWith<AR8030Status?> {
                        override fun onSuccess(st: AR8030Status?) {
                            if (commListener != null) {
                                val macAddress: String = st?.mac ?: ""
                                commListener?.onReadData(
                                    CommandBuilder.encode(
                                        cmd.cmd(),
                                        "1",
                                        macAddress
                                    )
                                )
                            }
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                // devSN is read only when group is 1, and then a second argument is required. The
                // default timeout is 30 for other groups and 1 for group 1. For example, ["0"]
                // gives group 0, devSN "" and timeout 30, while ["1","S"] gives timeout 1.
                CMD_AIRLINK_START_PAIR -> {
                    val group: Int = cmd.args()[0].toIntOrNull() ?: 0
                    val devSN: String = if (group != 1) "" else cmd.args()[1]
                    val timeout: Int = cmd.args().getOrNull(2)?.toIntOrNull() ?: if (group != 1) 30 else 1
                    socketClient?.startPair(group, devSN, timeout, object : CompletionCallback {
                        override fun onResult(e: SkyException?) {
                            this@AirLinkController.replySetStatus(cmd, e)
                        }
                    })
                }

                CMD_AIRLINK_RC_SET_FRAME_CHANGE_DURATION, CMD_AIRLINK_SKY_SET_FRAME_CHANGE_DURATION -> {
                    val isSky: Boolean = cmd.cmd() == CMD_AIRLINK_SKY_SET_FRAME_CHANGE_DURATION
                    // Without a socket client, this returns from handleCommand with no reply. The
                    // duration defaults to 5000 when non-numeric, and isSky goes in the third
                    // slot.
                    val client = socketClient ?: return
                    val on: Boolean = cmd.args()[0] == "1"
                    client.setFrameChange(on, cmd.args()[1].toIntOrNull() ?: 5000, isSky) {
                        replySetStatus(cmd, it)
                    }
                }

                CMD_LISTEN_GLINK_SKY_DEVICE -> {
                    sendDeviceList()
                }

                CMD_AIRLINK_RC_SET_AUTO_MCS_DURATION, CMD_AIRLINK_SKY_SET_AUTO_MCS_DURATION -> {
                    val isSky: Boolean = cmd.cmd() == CMD_AIRLINK_SKY_SET_AUTO_MCS_DURATION
                    // Same rules as the frame-change duration branch: no reply without a client,
                    // and 5000 as the default duration.
                    val client = socketClient ?: return
                    val on: Boolean = cmd.args()[0] == "1"
                    client.setAutoMCS(on, cmd.args()[1].toIntOrNull() ?: 5000, isSky) {
                        replySetStatus(cmd, it)
                    }
                }

                CMD_AIRLINK_RC_GET_SYS_INFO_2 -> {
                    // Goes over the MCU channel, so it only completes while mcuListener is
                    // connected and feeding responses.
                    mcuCommand.getVersion(object : CompletionCallbackWith<String> {
                        override fun onSuccess(t: String?) {
                            commListener?.onReadData(
                                CommandBuilder.encode(
                                    cmd.cmd(),
                                    "1",
                                    t.toString()
                                )
                            )
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                CMD_RC_SET_FREQ_LIST -> {
                    // Non-numeric parts are skipped, so "1,x,3" sends [1, 3] and an empty argument
                    // sends an empty array.
                    val parts = cmd.args()[0].split(",")
                    val list: MutableList<Long> = ArrayList()
                    for (part in parts) {
                        part.toLongOrNull()?.let { list.add(it) }
                    }
                    socketClient?.setRCFreqList(list.toLongArray(), object : CompletionCallback {
                        override fun onResult(e: SkyException?) {
                            this@AirLinkController.replySetStatus(cmd, e)
                        }
                    })
                }

                CMD_AIRLINK_RC_SET_CONFIG, CMD_AIRLINK_SKY_SET_CONFIG -> {
                    val isSky: Boolean = cmd.cmd() == CMD_AIRLINK_SKY_SET_CONFIG
                    ar8030Helper.setConfig(isSky, cmd.args()[0]) {
                        replySetStatus(cmd, it)
                    }
                }

                CMD_AIRLINK_SET_BANDWIDTH_DURATION -> {
                    // Each argument defaults on its own, and a missing index is caught per field.
                    // For example, ["2"] gives bw 2, devType 5 and duration 5000.
                    val bw: Int = try { cmd.args()[0].toIntOrNull() ?: 1 } catch (_: Exception) { 1 }
                    val devType: Int = try { cmd.args()[1].toIntOrNull() ?: 5 } catch (_: Exception) { 5 }
                    val dur: Int = try { cmd.args()[2].toIntOrNull() ?: 5000 } catch (_: Exception) { 5000 }
                    socketClient?.setBandwidth(bw, devType, dur, object : CompletionCallback {
                        override fun onResult(e: SkyException?) {
                            this@AirLinkController.replySetStatus(cmd, e)
                        }
                    })
                }

                CMD_AIRLINK_SET_SPEED_MODE -> {
                    val requested = cmd.args()[0].toIntOrNull() ?: 0
                    // 1 maps to UPLOAD, 2 to DOWNLOAD, and anything else to NORMAL. setSpeedMode
                    // only records the mode; it does not start or stop DownloadModeThread.
                    val mode = when (requested) {
                        1 -> GLinkSpeedMode.UPLOAD
                        2 -> GLinkSpeedMode.DOWNLOAD
                        else -> GLinkSpeedMode.NORMAL
                    }
                    this@AirLinkController.setSpeedMode(mode) {
                        replySetStatus(cmd, it)
                    }
                }

                CMD_RC_GET_POWER_DEF_VALUE, CMD_SKY_GET_POWER_DEF_VALUE -> {
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_GET_POWER_DEF_VALUE
                    ar8030Helper.getPowerDefValue(isSky, object : CompletionCallbackWith<IntArray?> {
                        override fun onSuccess(values: IntArray?) {
                            if (values == null) {
                                commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                            } else {
                                // Exactly seven values are read in index order, mirroring the
                                // setter's argument order.
                                commListener?.onReadData(
                                    CommandBuilder.encode(
                                        cmd.cmd(),
                                        "1",
                                        values[0].toString(),
                                        values[1].toString(),
                                        values[2].toString(),
                                        values[3].toString(),
                                        values[4].toString(),
                                        values[5].toString(),
                                        values[6].toString()
                                    )
                                )
                            }
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                CMD_RC_SET_UART_BAUDRATE, CMD_SKY_SET_UART_BAUDRATE -> {
                    val uartPort: Int = Integer.parseInt(cmd.args()[0])
                    val baudRate: Int = Integer.parseInt(cmd.args()[1])
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_SET_UART_BAUDRATE
                    // Uses the same routing as the baud-rate getter: TR01 first, then GR03/YL20,
                    // otherwise the helper with port 0 mapped to 3.
                    if (!deviceList.contains(GLinkSkyDevice.TR01) && !deviceList.contains(GLinkSkyDevice.TR01L)) {
                        if (!deviceList.contains(GLinkSkyDevice.GR03) && !deviceList.contains(GLinkSkyDevice.YL20)) {
                            val port = if (uartPort == 0) 3 else uartPort
                            ar8030Helper.setUartBaudRate(isSky, port, baudRate) {
                                replySetStatus(cmd, it)
                            }
                            return
                        }
                        if (isSky) {
                            atCommandChannelGr03.setUart(uartPort, baudRate) {
                                replySetStatus(cmd, it)
                            }
                        }
                        return
                    }
                    if (isSky) {
                        atCommandChannelTr01.setUart(uartPort, baudRate) {
                            replySetStatus(cmd, it)
                        }
                    }
                }

                CMD_AIRLINK_GET_AUTO_MCS -> {
                    ar8030Helper.getAutoMCS(object : CompletionCallbackWith<Boolean?> {
                        override fun onSuccess(mcs: Boolean?) {
                            commListener?.onReadData(
                                CommandBuilder.encode(
                                    cmd.cmd(),
                                    "1",
                                    if (mcs == true) "1" else "0"
                                )
                            )
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                CMD_RC_RESET_CONFIG, CMD_SKY_RESET_CONFIG -> {
                    val isSky: Boolean = cmd.cmd() == CMD_SKY_RESET_CONFIG
                    ar8030Helper.resetConfig(isSky) {
                        replySetStatus(cmd, it)
                    }
                }

                // Frequencies and powers are each joined with commas. The reply carries the
                // channel number, auto mode, the frequency list and the power list, in that order.
                CMD_AIRLINK_RC_GET_CHANINFO, CMD_AIRLINK_SKY_GET_CHANINFO -> {
                    val isSky: Boolean = cmd.cmd() == CMD_AIRLINK_SKY_GET_CHANINFO
                    ar8030Helper.getChanInfo(isSky, object : CompletionCallbackWith<AR8030ChanInfo?> {
                        override fun onSuccess(st: AR8030ChanInfo?) {
                            if (st != null) {
                                val chan: String = st.chan_num.toString()
                                val auto: String = st.auto_mode.toString()
                                val freqSb: StringBuilder = StringBuilder()
                                var idx: Int = 0
                                for (f in st.freq) {
                                    if (idx == 0) {
                                        freqSb.append(f)
                                    } else {
                                        freqSb.append(",").append(f)
                                    }
                                    idx++
                                }
                                val powerSb: StringBuilder = StringBuilder()
                                idx = 0
                                for (p in st.power) {
                                    if (idx == 0) {
                                        powerSb.append(p)
                                    } else {
                                        powerSb.append(",").append(p)
                                    }
                                    idx++
                                }
                                commListener?.onReadData(
                                    CommandBuilder.encode(
                                        cmd.cmd(),
                                        "1",
                                        chan,
                                        auto,
                                        freqSb.toString(),
                                        powerSb.toString()
                                    )
                                )
                            }
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(CommandBuilder.encode(cmd.cmd(), "0"))
                        }
                    })
                }

                // The reply uses the constant rather than cmd.cmd(); the values are the same
                // string. Six fields follow, self side then peer side: channel, frequency in kHz
                // and power.
                CMD_AIRLINK_GET_1V1CHANINFO -> {
                    ar8030Helper.get1V1Info(object : CompletionCallbackWith<AR80301V1Info?> {
                        override fun onSuccess(res: AR80301V1Info?) {
                            if (res == null) {
                                commListener?.onReadData(
                                    CommandBuilder.encode(
                                        CMD_AIRLINK_GET_1V1CHANINFO,
                                        "0"
                                    )
                                )
                            } else {
                                val bs: ByteArray = CommandBuilder.encode(
                                    CMD_AIRLINK_GET_1V1CHANINFO,
                                    "1",
                                    res.self_tx_chan.toString(),
                                    res.self_tx_freq_khz.toString(),
                                    res.self_tx_power.toString(),
                                    res.peer_tx_chan.toString(),
                                    res.peer_tx_freq_khz.toString(),
                                    res.peer_tx_power.toString()
                                )
                                commListener?.onReadData(bs)
                            }
                        }

                        override fun onFailure(e: SkyException?) {
                            commListener?.onReadData(
                                CommandBuilder.encode(
                                    CMD_AIRLINK_GET_1V1CHANINFO,
                                    "0"
                                )
                            )
                        }
                    })
                }

                CMD_AIRLINK_SET_MAC -> {
                    val mac: String = cmd.args()[0]
                    // If socketClient is null, no reply is sent.
                    this.socketClient?.setMac(mac, object : CompletionCallback {
                        override fun onResult(e: SkyException?) {
                            this@AirLinkController.replySetStatus(cmd, e)
                        }
                    })
                }

                else -> {
                }
            }
        } catch (e: Exception) {
            Logger.getDefault().error("执行AR8030指令失败 $e")
        }
    }

    /**
     * Acts only when the mode actually changes, so a repeated request with new timing is ignored
     * until the mode differs. The delay is durationMs + 2000. When no thread exists, the time
     * since the last command is subtracted and the result clamped at 0. For example, with a
     * duration of 5000 the delay is 7000; a command 3000 ms ago gives 4000, and one 9000 ms ago
     * gives 0. A replaced thread is stopped, and the new one starts under downloadLock.
     */
    fun startSpeedMode(intervalMs: Long, durationMs: Int, isDownloadMode: Boolean, skyVersion: Int) {
        synchronized(downloadLock) {
            val newMode = if (isDownloadMode) GLinkSpeedMode.DOWNLOAD else GLinkSpeedMode.UPLOAD
            if (speedMode != newMode) {
                speedMode = newMode
                var delay = durationMs + 2000L
                if (downloadModeThread == null) {
                    val elapsed = System.currentTimeMillis() - speedModeSwitchTime
                    val remaining = delay - elapsed
                    delay = if (remaining > 0) remaining else 0L
                }
                downloadModeThread?.stopLoop()
                downloadModeThread = DownloadModeThread(
                    delayMs = delay,
                    intervalMs = intervalMs,
                    durationMs = durationMs,
                    downloadMode = isDownloadMode,
                    skyVersion = skyVersion
                )
                downloadModeThread!!.start()
            }
        }
    }

    /**
     * Reads the sky sysinfo and parses its compile date. Below the threshold, which includes 0 for
     * unparsable text, a getAutoMCS call must also succeed, but its value is ignored. In both
     * cases the answer is the cached speedMode. A null sysinfo throws at !! and is reported as an
     * ErrorException failure.
     */
    fun querySpeedMode(callback: CompletionCallbackWith<GLinkSpeedMode?>) {
        ar8030Helper.getSysInfo(true, object : CompletionCallbackWith<AR8030SysInfo?> {
            override fun onSuccess(sys: AR8030SysInfo?) {
                try {
                    val time = parseCompileDate(sys?.compile_time!!)
                    if (time < 20250623) {
                        ar8030Helper.getAutoMCS(object : CompletionCallbackWith<Boolean?> {
                            override fun onSuccess(value: Boolean?) {
                                callback.onSuccess(this@AirLinkController.speedMode)
                            }

                            override fun onFailure(e: SkyException?) {
                                callback.onFailure(e)
                            }
                        })
                    } else {
                        callback.onSuccess(this@AirLinkController.speedMode)
                    }
                } catch (e: Exception) {
                    callback.onFailure(ErrorException(e))
                }
            }

            override fun onFailure(e: SkyException?) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * The RC sysinfo request serves only as a reachability check. On success the mode is stored,
     * and on failure the old mode stays and the error is passed on.
     */
    fun setSpeedMode(mode: GLinkSpeedMode, callback: CompletionCallback?) {
        ar8030Helper.getSysInfo(false, object : CompletionCallbackWith<AR8030SysInfo?> {
            override fun onSuccess(value: AR8030SysInfo?) {
                this@AirLinkController.speedMode = mode
                callback?.onResult(null)
            }

            override fun onFailure(e: SkyException?) {
                callback?.onResult(e)
            }
        })
    }

    /**
     * A local reboot uses the service broadcast when available and reports success as soon as the
     * broadcast is sent; otherwise it asks the helper. A remote reboot with GR03 listed first
     * resets GR03 over AT, then reboots through the helper whatever the reset result. Only the
     * helper's result reaches the callback.
     */
    fun reboot(isRemote: Boolean, callback: CompletionCallback?) {
        if (!isRemote) {
            if (hasRcService) {
                context.sendBroadcast(Intent("com.galbedex.rcservice.reboot_airlink"))
                callback?.onResult(null)
            } else {
                ar8030Helper.reboot(isRemote, object : CompletionCallback {
                    override fun onResult(e: SkyException?) {
                        callback?.onResult(e)
                    }
                })
            }
        } else {
            val supportGR03Reboot = deviceList.contains(GLinkSkyDevice.GR03)
            if (supportGR03Reboot) {
                this@AirLinkController.atCommandChannelGr03.reset(object : CompletionCallback {
                    override fun onResult(e: SkyException?) {
                        this@AirLinkController.ar8030Helper.reboot(
                            isRemote,
                            object : CompletionCallback {
                                override fun onResult(e: SkyException?) {
                                    callback?.onResult(e)
                                }
                            })
                    }
                })
            } else {
                ar8030Helper.reboot(isRemote, object : CompletionCallback {
                    override fun onResult(e: SkyException?) {
                        callback?.onResult(e)
                    }
                })
            }
        }
    }

    fun setFrameChange(isRemote: Boolean, isFlight: Boolean, callback: CompletionCallback?) {
        ar8030Helper.setFrameChange(isRemote, isFlight, object : CompletionCallback {
            override fun onResult(e: SkyException?) {
                callback?.onResult(e)
            }
        })
    }

    /**
     * The caller's listener is wrapped in OtaListenerForwarder before it reaches the helper;
     * completion is passed to callback unchanged.
     */
    fun startOtaUpgrade(isRemote: Boolean, updatePath: String, callback: CompletionCallback?, listener: AR8030OTAUpgradeListener?) {
        ar8030Helper.startOTAUpgrade(isRemote, updatePath, object : CompletionCallback {
            override fun onResult(e: SkyException?) {
                callback?.onResult(e)
            }
        }, OtaListenerForwarder(listener))
    }

    fun setLogEnable(enable: Boolean, callback: CompletionCallback?) {
        ar8030Helper.setLogEnable(enable, object : CompletionCallback {
            override fun onResult(e: SkyException?) {
                callback?.onResult(e)
            }
        })
    }

    /**
     * Returns true only when the device was present and removed. The lock keeps check-and-remove
     * atomic with respect to addDevice.
     */
    private fun removeDevice(device: GLinkSkyDevice): Boolean {
        deviceLock.lock()
        try {
            if (!deviceList.contains(device)) {
                return false
            }
            deviceList.remove(device)
            return true
        } finally {
            deviceLock.unlock()
        }
    }

    /**
     * Prevents duplicates: returns false if already listed, true only when added. Callers push the
     * list only on true.
     */
    private fun addDevice(device: GLinkSkyDevice): Boolean {
        deviceLock.lock()
        try {
            if (deviceList.contains(device)) {
                return false
            }
            deviceList.add(device)
            return true
        } finally {
            deviceLock.unlock()
        }
    }

    /**
     * Reads the size and ids under the same lock so the count matches the ids even if a device
     * changes meanwhile. The push is then sent outside the lock as "1", the count, then one id per
     * device, so an empty list is sent as "1","0".
     */
    fun sendDeviceList() {
        deviceLock.lock()
        val size = deviceList.size
        val ids = Array(size) { i -> deviceList[i].value.toString() }
        deviceLock.unlock()

        // 编码：返回码=1，设备数量，设备ID列表
        commListener?.onReadData(
            CommandBuilder.encode(CMD_LISTEN_GLINK_SKY_DEVICE, "1", size.toString(), *ids)
        )
    }
}
