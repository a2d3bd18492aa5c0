/*
 * Manages the three links of an H12Pro controller. A serial port carries RC commands, which
 * RCCmdDecoder2 decodes and H12ProCmdDataForwarder passes on. Two UDP links, AIRLINK_SKY and
 * AIRLINK_RC, send their packets straight to subscribers. connect() resets state, marks every link
 * CONNECTING, starts or simulates each link and registers with ListenerRegistry, and disconnect()
 * undoes these steps. Each listener updates its own state and calls checkAllConnected, which sends
 * onRcConnected once all links in use are CONNECTED; notifyDisconnectIfNeeded later sends a single
 * onRcDisconnect.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcLink
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.commmanager.SerialPortCommManager
import com.galbedex.rcsdk.commmanager.SerialPortKey
import com.galbedex.rcsdk.commmanager.UDPCommKey
import com.galbedex.rcsdk.commmanager.UDPCommManager
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.internal.RCCmdDecoder2
import com.galbedex.rcsdk.link2.LinkType
import com.galbedex.rcsdk.util.Logger

/**
 * H12Pro 遥控器连接管理
 * @param onlyConnectType 1=遥控器串口不实际连接，2=传输模块网络不实际连接，其他=全部连接
 */
class H12ProConnection(private val onlyConnectType: Int = 0) : LinkDataDispatcher(), RcLink {

    private var connectNotified = false
    private var connectError: SkyException? = null
    private var rcLink: SerialPortKey? = null
    private var decoder: RCCmdDecoder2? = null
    private var connected = false

    private var airlinkSkyLink: UDPCommKey? = null
    private var airlinkRcLink: UDPCommKey? = null

    /**
     * Time of the last AT+INFO send in milliseconds. Because it starts at 0, the first tick()
     * sends at once.
     */
    private var lastAtInfoTime: Long = 0
    private var allConnected = true
    private var rcState = ConnectState.NONE
    private val rcListener = object : CommListener {
        override fun onConnectFail(exc: SkyException) {
            connectError = exc
            rcState = ConnectState.CONNECTFAIL
            onConnectUpdate()
        }

        override fun onConnectSuccess() {
            decoder = RCCmdDecoder2()
            decoder?.setDataCallBack(H12ProCmdDataForwarder())
            rcState = ConnectState.CONNECTED
            Logger.getDefault().debug("遥控器连接成功")
            checkAllConnected()
        }

        override fun onDisconnect() {
            Logger.getDefault().debug("遥控器断开连接")
            notifyDisconnectIfNeeded()
        }

        override fun onReadData(data: ByteArray?) {
            data ?: return
            decoder?.sendDataToDecode(data)
        }
    }
    private var airlinkSkyState = ConnectState.NONE
    private val airlinkSkyListener = object : CommListener {
        override fun onConnectFail(exc: SkyException) {
            connectError = exc
            airlinkSkyState = ConnectState.CONNECTFAIL
            onConnectUpdate()
        }

        override fun onConnectSuccess() {
            airlinkSkyState = ConnectState.CONNECTED
            Logger.getDefault().debug("接收机传输模块连接成功")
            checkAllConnected()
        }

        override fun onDisconnect() {
            Logger.getDefault().debug("接收机传输模块断开")
            notifyDisconnectIfNeeded()
        }

        override fun onReadData(data: ByteArray?) {
            data ?: return
            // Each UDP packet is passed on whole and undecoded, with data.size as its length. It
            // goes to every subscriber that lists AIRLINK_SKY, once per matching entry.
            SdkState.flattenDevices()?.forEach { device ->
                device.linkCallback.apply {
                    linkTypes.forEach { linkType ->
                        if (linkType == LinkType.AIRLINK_SKY) {
                            onReceive(linkType, data, data.size)
                        }
                    }
                }
            }
            SdkState.getKeyListeners().forEach {
                it.keyCallValue.apply {
                    linkTypes.forEach { linkType ->
                        if (linkType == LinkType.AIRLINK_SKY) {
                            onReceive(linkType, data, data.size)
                        }
                    }
                }
            }
        }
    }
    private var airlinkRcState = ConnectState.NONE
    private val airlinkRcListener = object : CommListener {
        override fun onConnectFail(exc: SkyException) {
            connectError = exc
            airlinkRcState = ConnectState.CONNECTFAIL
            onConnectUpdate()
        }

        override fun onConnectSuccess() {
            airlinkRcState = ConnectState.CONNECTED
            Logger.getDefault().debug("遥控器传输模块连接成功")
            checkAllConnected()
        }

        override fun onDisconnect() {
            Logger.getDefault().debug("遥控器传输模块断开")
            notifyDisconnectIfNeeded()
        }

        override fun onReadData(data: ByteArray?) {
            data ?: return
            // Same routing as airlinkSkyListener, but only to subscribers that list AIRLINK_RC.
            SdkState.flattenDevices()?.forEach { device ->
                device.linkCallback.apply {
                    linkTypes.forEach { linkType ->
                        if (linkType == LinkType.AIRLINK_RC) {
                            onReceive(linkType, data, data.size)
                        }
                    }
                }
            }
            SdkState.getKeyListeners().forEach {
                it.keyCallValue.apply {
                    linkTypes.forEach { linkType ->
                        if (linkType == LinkType.AIRLINK_RC) {
                            onReceive(linkType, data, data.size)
                        }
                    }
                }
            }
        }
    }

    override val deviceType: DeviceType get() = DeviceType.H12Pro

    private fun onConnectUpdate() {}

    override fun connect() {
        connectError = null
        allConnected = false
        connectNotified = false
        rcLink = SerialPortCommManager.createKey(ConnectionDefaults.getHsPort0(), ConnectionDefaults.getHsBaud0())
        airlinkSkyLink = UDPCommManager.createKey(ConnectionDefaults.getRemotePortC(), ConnectionDefaults.getRemoteHostC(), ConnectionDefaults.getRemotePortE(), false, false)
        airlinkRcLink = UDPCommManager.createKey(ConnectionDefaults.getRemotePortC(), ConnectionDefaults.getRemoteHostB(), ConnectionDefaults.getRemotePortD(), false, false)
        // All three states are set to CONNECTING before any link starts. Otherwise a simulated
        // success fired synchronously below could report onRcConnected while the other links are
        // still pending. Example: onlyConnectType = 1 sets rcState to CONNECTED at once, but
        // airlinkSkyState and airlinkRcState stay CONNECTING until their UDP successes arrive.
        rcState = ConnectState.CONNECTING
        airlinkSkyState = ConnectState.CONNECTING
        airlinkRcState = ConnectState.CONNECTING
        rcLink?.let {
            // With onlyConnectType 1 the serial port is never opened. Calling the success handler
            // directly still creates the decoder, but nothing in this class feeds it data.
            if (onlyConnectType == 1) {
                rcListener.onConnectSuccess()
            } else {
                SerialPortCommManager.connect(it, rcListener)
            }
        }
        airlinkSkyLink?.let {
            // Type 2 simulates both UDP links the same way, which leaves only the serial port
            // real.
            if (onlyConnectType == 2) {
                airlinkSkyListener.onConnectSuccess()
            } else {
                UDPCommManager.connect(it, airlinkSkyListener)
            }
        }
        airlinkRcLink?.let {
            if (onlyConnectType == 2) {
                airlinkRcListener.onConnectSuccess()
            } else {
                UDPCommManager.connect(it, airlinkRcListener)
            }
        }
        // disconnect() undoes this registration.
        ListenerRegistry.getInstance().register(this)
        connected = true
    }

    override fun isConnect(): Boolean = connected

    override fun disconnect() {
        rcLink?.let {
            if (onlyConnectType == 1) {
                // For a simulated link, the listener's onDisconnect is called directly, so a
                // connection that was already notified reports onRcDisconnect. Real links only
                // have their listener removed here.
                rcListener.onDisconnect()
            } else {
                SerialPortCommManager.removeListener(it, rcListener)
            }
        }
        rcLink = null
        airlinkSkyLink?.let {
            if (onlyConnectType == 2) {
                airlinkSkyListener.onDisconnect()
            } else {
                UDPCommManager.removeListener(it, airlinkSkyListener)
            }
        }
        airlinkSkyLink = null
        airlinkRcLink?.let {
            if (onlyConnectType == 2) {
                airlinkRcListener.onDisconnect()
            } else {
                UDPCommManager.removeListener(it, airlinkRcListener)
            }
        }
        airlinkRcLink = null
        ListenerRegistry.getInstance().unregister(this)
        connected = false
    }

    override fun sendData(type: LinkType, data: ByteArray) {
        when (type) {
            LinkType.RC -> {
                rcLink?.let {
                    // Simulated links drop outgoing data silently, and LinkType values not listed
                    // here are ignored.
                    if (onlyConnectType != 1) {
                        SerialPortCommManager.sendData(it, data)
                    }
                }
            }
            LinkType.AIRLINK_SKY -> {
                airlinkSkyLink?.let {
                    if (onlyConnectType != 2) {
                        UDPCommManager.sendData(it, data)
                    }
                }
            }
            LinkType.AIRLINK_RC -> {
                airlinkRcLink?.let {
                    if (onlyConnectType != 2) {
                        UDPCommManager.sendData(it, data)
                    }
                }
            }
            else -> {}
        }
    }

    override fun tick() {
        val now = System.currentTimeMillis()
        // Throttles the probe to at most one per 900 ms of wall time. Example: with calls at 1000,
        // 1500 and 1950 ms, the first sends (1000 − 0 > 900), the second is skipped (a 500 ms gap)
        // and the third sends (a 950 ms gap).
        if (now - lastAtInfoTime > 900) {
            lastAtInfoTime = now
            // With onlyConnectType 2 sendData drops this probe, but the debug line is still
            // logged.
            sendData(LinkType.AIRLINK_RC, "AT+INFO\r\n".toByteArray())
            Logger.getDefault().debug("发送AT+INFO")
        }
    }

    private fun checkAllConnected() {
        // Links still at NONE are left out. A CONNECTFAIL on any link keeps all() false, so no
        // connected callback follows until the next connect() resets the states.
        val states = listOf(rcState, airlinkSkyState, airlinkRcState).filter { it != ConnectState.NONE }
        if (states.all { it == ConnectState.CONNECTED } && !allConnected) {
            connectNotified = true
            CallbackDispatcher.instance.submit {
                callback?.let { it.onRcConnected() }
            }
            allConnected = true
        }
    }

    private fun notifyDisconnectIfNeeded() {
        // The three links share this flag. The first link to drop sends the only onRcDisconnect,
        // and later drops are ignored until the next connected notification.
        if (connectNotified) {
            CallbackDispatcher.instance.submit {
                callback?.let { it.onRcDisconnect() }
            }
            connectNotified = false
        }
    }
}
