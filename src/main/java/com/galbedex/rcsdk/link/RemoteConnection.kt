/*
 * Connects an H20 remote controller over two serial ports, one feeding an RC command decoder and
 * one carrying airlink RC data, plus an AtCommandDevice wireless module for the RC2 and
 * AIRLINK_SKY link types. connect creates both port keys and opens them, except for the port
 * matching connectType (1 for the rc port, 2 for the airlink port), where it calls that listener's
 * onConnectSuccess directly. It starts the wireless module unless connectType is 2. Every incoming
 * stream is fanned out to SdkState device link callbacks and key listeners whose linkTypes include
 * its LinkType. sendData routes outgoing bytes by the same link types, and disconnect mirrors
 * connect and nulls the keys.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.commmanager.SerialPortCommManager
import com.galbedex.rcsdk.commmanager.SerialPortKey
import com.galbedex.rcsdk.internal.RCCmdDecoder2
import com.galbedex.rcsdk.link2.LinkType
import com.galbedex.rcsdk.util.Logger

class RemoteConnection(
    val connectType: Int = 0
) : LinkDataDispatcher() {
    /**
     * ready and rcConnected together make onRcConnected fire at most once per connect call, and
     * onRcDisconnect fire only after it; connect resets both to false.
     */
    private var ready = true
    private var connected = false
    private var rcConnected = false

    /**
     * Tracks only the rc port: CONNECTING in connect, then CONNECTED or CONNECTFAIL from
     * rcListener.
     */
    private var state = ConnectState.NONE
    private var rcLink: SerialPortKey? = null
    private var decoder: RCCmdDecoder2? = null
    private var connectError: SkyException? = null
    private var airlinkLink: SerialPortKey? = null

    override val deviceType: DeviceType
        get() = DeviceType.H20

    private val rcListener = object : CommListener {
        override fun onReadData(data: ByteArray?) {
            data?.let {
                decoder?.sendDataToDecode(it)
            }
        }

        override fun onConnectSuccess() {
            // A fresh decoder is built on each connect success and replaces any earlier one. Until
            // then, rcListener drops incoming bytes because decoder is null.
            decoder = RCCmdDecoder2().apply {
                setDataCallBack(object : RCCmdDecoder2.DataCallBack {
                    override fun onRCCmdData(rccmdData: ByteArray?, len: Int) {
                        // Decoded RC command frames are delivered with LinkType.RC and the
                        // decoder-supplied length, first to device link callbacks, then to key
                        // listeners.
                        rccmdData?.let { data ->
                            SdkState.flattenDevices()?.forEach { d ->
                                d.linkCallback.apply {
                                    linkTypes.forEach { t ->
                                        if (t == LinkType.RC) {
                                            onReceive(t, data, len)
                                        }
                                    }
                                }
                            }
                            SdkState.getKeyListeners().forEach {
                                it.keyCallValue.linkTypes.forEach { t ->
                                    if (t == LinkType.RC) {
                                        it.keyCallValue.onReceive(t, data, len)
                                    }
                                }
                            }
                        }
                    }

                    override fun onRCRXData(rcrxData: ByteArray?, len: Int) {
                    }

                })
            }
            state = ConnectState.CONNECTED
            Logger.getDefault().debug("遥控器连接成功")
            notifyConnectedIfReady()
        }

        override fun onDisconnect() {
            Logger.getDefault().debug("遥控器断开连接")
            notifyDisconnectedIfConnected()
        }

        override fun onConnectFail(e: SkyException) {
            Logger.getDefault().error("遥控器连接失败：$e")
            // The error is kept until the next connect clears it.
            connectError = e
            state = ConnectState.CONNECTFAIL
            onCleanup()
        }
    }


    private fun onCleanup() {}

    private fun notifyConnectedIfReady() {
        // The list holds state unless it is NONE, and all on an empty list is true, so the check
        // passes for CONNECTED or NONE. It is called only right after state becomes CONNECTED.
        val relevant = buildList {
            if (state != ConnectState.NONE) add(state)
        }

        if (relevant.all { it == ConnectState.CONNECTED }) {
            // ready is false only between connect and the first success, so a repeated success
            // cannot fire a second onRcConnected.
            if (!ready) {
                rcConnected = true
                // The callback is submitted to CallbackDispatcher rather than invoked inline.
                CallbackDispatcher.instance.submit {
                    callback?.onRcConnected()
                }
                ready = true
            }
        }
    }

    private fun notifyDisconnectedIfConnected() {
        // Only a reported connection produces a disconnect callback, and clearing the flag limits
        // it to one.
        if (rcConnected) {
            CallbackDispatcher.instance.submit {
                callback?.onRcDisconnect()
            }
            rcConnected = false
        }
    }

    override fun disconnect() {
        // With connectType 1 no listener was registered for this port, so the disconnect is
        // reported by calling rcListener directly; otherwise the listener is only removed.
        rcLink?.let { link ->
            if (connectType == 1) {
                rcListener.onDisconnect()
            } else {
                SerialPortCommManager.removeListener(link, rcListener)
            }
        }
        // Nulling the keys turns later RC and AIRLINK_RC sends into no-ops.
        rcLink = null

        airlinkLink?.let { link ->
            if (connectType == 2) {
                wirelessListener.onDisconnect()
            } else {
                SerialPortCommManager.removeListener(link, wirelessListener)
            }
        }
        airlinkLink = null
        // Matches connect, which starts the wireless module only when connectType is not 2.
        if (connectType != 2) {
            wirelessModule.stopPing()
        }
        connected = false
    }

    override fun isConnect(): Boolean = connected

    override fun connect() {
        connectError = null
        // Arms notifyConnectedIfReady for a single onRcConnected in this session.
        ready = false
        rcConnected = false
        SerialPortCommManager.run {
            rcLink =
                createKey(
                    ConnectionDefaults.msmPort1B,
                    ConnectionDefaults.baud115200B
                )
            state = ConnectState.CONNECTING
            airlinkLink =
                createKey(
                    ConnectionDefaults.msmPort2B,
                    ConnectionDefaults.baud115200C
                )
            // With connectType 1, success is reported synchronously here, moving state from
            // CONNECTING to CONNECTED and queuing onRcConnected before connect returns.
            rcLink?.let {
                if (connectType == 1) {
                    rcListener.onConnectSuccess()
                } else {
                    connect(it, rcListener)
                }
            }
            airlinkLink?.let {
                if (connectType == 2) {
                    wirelessListener.onConnectSuccess()
                } else {
                    connect(it, wirelessListener)
                }
            }
            // Listeners are attached before start so the first AT and auth replies are not
            // missed.
            if (connectType != 2) {
                wirelessModule.listener = rc2Listener
                wirelessModule.secondListener = airlinkSkyListener
                wirelessModule.start(null)
            }
            // Set regardless of whether the ports open later; isConnect reports this flag, not the
            // rc state.
            connected = true
        }
    }

    override fun sendData(type: LinkType, data: ByteArray) {
        // Sends are dropped for link types whose transport connectType bypasses, for null keys,
        // and for any other LinkType.
        when (type) {
            LinkType.RC -> rcLink?.let {
                if (connectType != 1) {
                    SerialPortCommManager.sendData(it, data)
                }
            }

            LinkType.AIRLINK_RC -> airlinkLink?.let {
                if (connectType != 2) {
                    SerialPortCommManager.sendData(it, data)
                }
            }

            LinkType.RC2 -> if (connectType != 2) {
                wirelessModule.sendData(data)
            }

            LinkType.AIRLINK_SKY -> if (connectType != 2) {
                wirelessModule.sendControl(data)
            }

            else -> {}
        }
    }

    /**
     * One module lives as long as the connection; connect reassigns its listeners and starts it
     * each time, and disconnect calls its stopPing.
     */
    private val wirelessModule = AtCommandDevice()
    /**
     * Forwards bytes from the module's listener slot unchanged, tagged RC2 with the full array
     * length; connection events are ignored.
     */
    private val rc2Listener = object : CommListener {
        override fun onReadData(data: ByteArray?) {
            data?.let { d ->
                SdkState.flattenDevices()?.forEach { d ->
                    d.linkCallback.apply {
                        linkTypes.forEach { t ->
                            if (t == LinkType.RC2) {
                                onReceive(t, data, data.size)
                            }
                        }
                    }
                }
                SdkState.getKeyListeners()?.forEach {
                    it.keyCallValue.linkTypes.forEach { t ->
                        if (t == LinkType.RC2) {
                            it.keyCallValue.onReceive(t, data, data.size)
                        }
                    }
                }
            }
        }

        override fun onConnectSuccess() {

        }

        override fun onDisconnect() {

        }

        override fun onConnectFail(e: SkyException) {

        }
    }
    /**
     * Same fan-out for the module's secondListener slot, tagged AIRLINK_SKY.
     */
    private val airlinkSkyListener = object : CommListener {
        override fun onReadData(data: ByteArray?) {
            data?.let { d ->
                SdkState.flattenDevices()?.forEach { d ->
                    d.linkCallback.apply {
                        linkTypes.forEach { t ->
                            if (t == LinkType.AIRLINK_SKY) {
                                onReceive(t, data, data.size)
                            }
                        }
                    }
                }
                SdkState.getKeyListeners()?.forEach {
                    it.keyCallValue.linkTypes.forEach { t ->
                        if (t == LinkType.AIRLINK_SKY) {
                            it.keyCallValue.onReceive(t, data, data.size)
                        }
                    }
                }
            }
        }

        override fun onConnectSuccess() {

        }

        override fun onDisconnect() {

        }

        override fun onConnectFail(e: SkyException) {

        }
    }
    /**
     * Listener for the airlink serial port, tagged AIRLINK_RC. With connectType 2, its
     * onConnectSuccess and onDisconnect are called directly and only log.
     */
    private val wirelessListener = object : CommListener {
        override fun onReadData(data: ByteArray?) {
            data?.let { d ->
                SdkState.flattenDevices()?.forEach { d ->
                    d.linkCallback.apply {
                        linkTypes.forEach { t ->
                            if (t == LinkType.AIRLINK_RC) {
                                onReceive(t, data, data.size)
                            }
                        }
                    }
                }
                SdkState.getKeyListeners()?.forEach {
                    it.keyCallValue.linkTypes.forEach { t ->
                        if (t == LinkType.AIRLINK_RC) {
                            it.keyCallValue.onReceive(t, data, data.size)
                        }
                    }
                }
            }
        }

        override fun onConnectSuccess() {
            Logger.getDefault().debug("H20无线模块串口打开成功")
        }

        override fun onDisconnect() {
            Logger.getDefault().debug("H20无线模块串口断开")
        }

        override fun onConnectFail(e: SkyException) {
            Logger.getDefault().debug("H20无线模块串口打开失败$e")
        }
    }
}
