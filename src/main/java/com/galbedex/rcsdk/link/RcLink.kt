/*
 * Drives the remote-controller link: serial bytes go through a decoder to RC subscribers, an
 * optional air-link module carries AIRLINK_RC traffic, and Android data goes to GpioCommand.
 * connectListener updates connected and state, and the notify methods emit at most one connect and
 * one disconnect callback per connect() call; connectType 1 fakes serial success and 2 skips the
 * air-link module.
 */
package com.galbedex.rcsdk.link

import android.content.Context
import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.GpioCommand
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.commmanager.SerialPortCommManager
import com.galbedex.rcsdk.commmanager.SerialPortKey
import com.galbedex.rcsdk.internal.RCCmdDecoder2
import com.galbedex.rcsdk.link2.LinkType
import com.galbedex.rcsdk.util.Logger

class RcLink(
    private val context: Context,
    val connectType: Int = 0,
    private val oldVersion: Boolean = false,
    deviceType: DeviceType?
) : LinkDataDispatcher() {
    private var connected: Boolean = false
    /**
     * Starts true and is cleared by connect(); notifyConnected reports only while it is false,
     * then sets it again.
     */
    private var ready: Boolean = true

    var state: ConnectState = ConnectState.NONE
    var lastError: SkyException? = null

    /**
     * Set only when onRcConnected was posted, so onRcDisconnect is never sent without a matching
     * connect callback.
     */
    var connectedNotified: Boolean = false
    private var transferModule: AirLinkController? = null

    private var channel: SerialPortKey? = null
    private var decoder: RCCmdDecoder2? = null

    private val connectListener = object : CommListener {
        override fun onReadData(data: ByteArray?) {
            data ?: return
            // Bytes arriving before onConnectSuccess are dropped because the decoder does not
            // exist yet.
            decoder?.sendDataToDecode(data)
        }

        override fun onDisconnect() {
            Logger.getDefault().debug("遥控器断开连接")
            connected = false
            notifyDisconnected()
        }

        override fun onConnectSuccess() {
            decoder = RCCmdDecoder2()
            decoder?.setDataCallBack(DecodedDataForwarder())
            connected = true
            state = ConnectState.CONNECTED
            Logger.getDefault().debug("遥控器连接成功")
            notifyConnected()
        }

        override fun onConnectFail(e: SkyException?) {
            Logger.getDefault().error("遥控器连接失败：" + e)
            lastError = e
            connected = false
            state = ConnectState.CONNECTFAIL
            onReady()
        }
    }

    override fun isConnect(): Boolean {
        return connected
    }

    override fun connect() {
        lastError = null
        ready = false
        connectedNotified = false
        channel = SerialPortCommManager.createKey(
            if (oldVersion) ConnectionDefaults.getHsPort0B() else ConnectionDefaults.getHsPort2(),
            if (deviceType == DeviceType.G30 || deviceType == DeviceType.TC3) ConnectionDefaults.getBaud57600() else ConnectionDefaults.getBaud115200D()
        )
        // Turns true as soon as connect() runs, before the serial port reports success or failure;
        // a failure or disconnect clears it, and a later success (the port is retried) sets it again.
        connected = true
        state = ConnectState.CONNECTING
        // With connectType 1 no port is opened and success is simulated at once, which also posts
        // onRcConnected.
        channel?.let {
            if (connectType == 1) {
                connectListener.onConnectSuccess();
            } else {
                SerialPortCommManager.connect(it, connectListener)
            }
        }
        if (connectType != 2) {
            // Failure to start the air-link module is only logged; the serial side stays connected
            // or connecting.
            try {
                transferModule = AirLinkController(context)
                transferModule?.commListener = airlinkListener
                transferModule?.startModule()
            } catch (e: Exception) {
                Logger.getDefault().error("连接G12图传模块失败:" + e)
            }
        }
    }

    fun onReady() {
    }

    /**
     * For a real port only the listener is removed and notifyDisconnected is not called here; with
     * connectType 1 onDisconnect runs directly and may post onRcDisconnect.
     */
    override fun disconnect() {
        channel?.let {
            if (connectType == 1) {
                connectListener.onDisconnect()
            } else {
                SerialPortCommManager.removeListener(it, connectListener)
            }
        }
        channel = null
        connected = false
        if (connectType != 2) {
            transferModule?.stopModule()
        }
    }

    /**
     * RC data reaches the serial port except under connectType 1, AIRLINK_RC reaches the air-link
     * module except under connectType 2, and link types outside these three are ignored.
     */
    override fun sendData(type: LinkType, data: ByteArray) {

        when (type) {
            LinkType.RC -> {
                channel?.let {
                    if (connectType != 1) {
                        SerialPortCommManager.sendData(it, data)
                    }
                }
            }

            LinkType.AIRLINK_RC -> {
                if (connectType != 2) {
                    transferModule?.handleCommand(data)
                }
            }

            LinkType.Android -> {
                GpioCommand.handleCommand(data, this)
            }

            else -> {}
        }
    }

    fun getTransferModule(): AirLinkController? {
        return transferModule
    }

    fun notifyConnected() {
        // states holds at most the current state, so the loop returns unless state is NONE or
        // CONNECTED.
        val states = mutableListOf<ConnectState>()
        if (state != ConnectState.NONE) states.add(state)
        for (s in states) {
            if (s != ConnectState.CONNECTED) return
        }
        // Example: connect() sets ready false and state CONNECTING; onConnectSuccess sets
        // CONNECTED, posts onRcConnected and sets ready, so a repeated success posts nothing until
        // the next connect().
        if (!ready) {
            connectedNotified = true
            CallbackDispatcher.instance.submit {
                callback?.onRcConnected()
            }
            ready = true
        }
    }

    fun notifyDisconnected() {
        if (connectedNotified) {
            CallbackDispatcher.instance.submit {
                callback?.onRcDisconnect()
            }
            connectedNotified = false
        }
    }

    override val deviceType: DeviceType = deviceType ?: DeviceType.G12

    private val airlinkListener = AirlinkDataListener()
}
