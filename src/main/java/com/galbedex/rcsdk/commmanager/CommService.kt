/*
 * Runs a loopback UDP service that lets other processes on the device open, use and close links
 * through UDPCommManager, using frames encoded by Protocol.CODEC. startService binds the port, or
 * probes the process already holding it, and then starts one thread that reads and one that sends.
 * The read thread passes each datagram to handlePacket, which replies through sendQueue, and each
 * link's ReplyListener queues its events the same way. tick drops peers that have gone quiet and
 * pings the rest, and only a running service handles or sends anything.
 */
package com.galbedex.rcsdk.commmanager

import android.text.TextUtils
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.RcLink
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.utils.RCSDKUtils
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object CommService : RcLink {


    /**
     * Bound on the loopback address only, so only processes on the same device can reach the
     * service.
     */
    private const val SERVICE_PORT = 23001
    /**
     * Evaluates to 65535, the largest size the receive buffer and the socket buffers are set to.
     */
    private const val MAX_PACKET_SIZE = 64 * 1024 - 1
    private const val BROADCAST_INTERVAL_MS = 400
    /**
     * A peer is dropped once its last ping or create is more than 1000 ms old, which is about two
     * and a half broadcast intervals.
     */
    private const val SESSION_TIMEOUT_MS = 1000

    private const val MSG_PING = 0
    private const val MSG_PONG = 2

    private const val CMD_CREATE = 21
    private const val CMD_CLOSE = 22
    private const val CMD_SEND = 23

    private const val MSG_READ_DATA = 24
    private const val MSG_CONNECT_OK = 25
    private const val MSG_CONNECT_FAIL = 26
    private const val MSG_DISCONNECT = 27

    private const val CTRL_PING = 41
    private const val CTRL_PONG = 42
    private const val CTRL_VERSION_CHECK = 43
    private const val CTRL_VERSION_OK = 44
    private const val CTRL_VERSION_FAIL = 45
    private const val CTRL_RESERVED_46 = 46
    private const val CTRL_RESERVED_47 = 47
    private var socket: DatagramSocket? = null
    private var readThread: ReadThread? = null
    private var sendThread: SendThread? = null
    /**
     * Unbounded, so queuePacket never blocks, and only SendThread drains it, in FIFO order.
     */
    private val sendQueue = LinkedBlockingQueue<DatagramPacket>()
    /**
     * Keyed by connectId and holding the peer's endpoint plus its last-seen time; the read thread
     * writes it and tick reads it, hence the concurrent map and AtomicLong.
     */
    private val remoteSessions = ConcurrentHashMap<String, Pair<RemoteInfo, AtomicLong>>()
    /**
     * Guards start and stop with compareAndSet, so only one caller can start the service and only
     * one can tear it down.
     */
    private val running = AtomicBoolean(false)
    private var lastBroadcastTime = 0L

    init {
        ListenerRegistry.getInstance().register(this)
    }

    /**
     * Session expiry and pings move forward only as often as tick is called, so the timeouts here
     * are never tighter than the caller's tick rate.
     */
    override fun tick() {
        val keys = mutableListOf<String>()
        remoteSessions.entries.forEach { entry ->
            val now = System.currentTimeMillis()
            val key = entry.key
            val timestamp = entry.value.second.get()
            // For example, a peer last seen at t=5000 is kept at t=6000 (difference 1000) but
            // dropped at t=6001 (difference 1001).
            if (now - timestamp > SESSION_TIMEOUT_MS) {
                keys.add(key)
            }
        }
        // Keys are collected first and removed afterwards, so the map is not changed while the
        // first loop walks it.
        keys.forEach { key ->
            val remove = remoteSessions.remove(key)
            if (remove != null) {
                when (remove.first.type) {
                    // Type 2 is what CMD_CREATE records, so this releases the UDPCommManager
                    // listener of a link whose owner stopped pinging.
                    2 -> {
                        val removed = tcpSessions.remove(key)
                        if (removed != null) {
                            UDPCommManager.removeListener(removed.first, removed.second)
                        }
                    }

                    // Type 4 entries are looked up in serialSessions and released through
                    // SerialPortCommManager.
                    4 -> {
                        val removed = serialSessions.remove(key)
                        if (removed != null) {
                            SerialPortCommManager.removeListener(removed.first, removed.second)
                        }
                    }
                }
            }
        }


        val now = System.currentTimeMillis()
        if (now - lastBroadcastTime >= BROADCAST_INTERVAL_MS) {
            lastBroadcastTime = now
            remoteSessions.entries.forEach { entry ->
                val key: String = entry.key
                val value: Pair<RemoteInfo, AtomicLong> = entry.value
                // Each ping uses request id 0 and carries the connectId as its key, so the peer
                // can tell which link is being checked.
                queuePacket(
                    buildFrame(0, MSG_PING, key.toByteArray(Charsets.UTF_8), null),
                    value.first.address,
                    value.first.port
                )
            }
        }
    }

    private class ReadThread : Thread("CommService-Read") {
        var running = false
        /**
         * Clears the loop flag before interrupting; stopService then closes the socket, which
         * makes a blocked receive throw, and the loop exits because running is now false.
         */
        override fun interrupt() {
            running = false
            super.interrupt()
        }

        override fun run() {
            super.run()
            val buf = ByteArray(MAX_PACKET_SIZE)
            val packet = DatagramPacket(buf, buf.size)
            while (running) {
                try {
                    // One buffer is reused for every datagram, so handlePacket must finish with
                    // the bytes before the next receive overwrites them.
                    socket!!.receive(packet)
                    if (packet.length > 0) {
                        val from = packet.address
                        val fromPort = packet.port
                        handlePacket(buf, packet.length, from, fromPort)
                    }
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Sets running before the thread begins, so run sees true on its first check.
         */
        @Synchronized
        override fun start() {
            running = true
            super.start()
        }
    }

    private class SendThread : Thread("CommService-Send") {
        var running = false
        override fun interrupt() {
            running = false
            super.interrupt()
        }

        override fun run() {
            super.run()
            while (running) {
                try {
                    // take blocks until a packet arrives; interrupt makes it throw, and the
                    // swallowed exception leads back to the running check.
                    val pkt = sendQueue.take()
                    if (pkt != null) {
                        socket!!.send(pkt)
                    }
                } catch (_: Exception) {
                }
            }
        }

        @Synchronized
        override fun start() {
            running = true
            super.start()
        }
    }

    /**
     * Maps a connectId to the key and listener that CMD_CREATE registered, because removeListener
     * needs both to detach that exact listener.
     */
    private val tcpSessions =
        ConcurrentHashMap<String, Pair<UDPCommKey, CommListener>>()
    private val serialSessions =
        ConcurrentHashMap<String, Pair<SerialPortKey, CommListener>>()

    /**
     * Steps run in order: interrupt the sender, interrupt the reader, then close the socket to
     * unblock its receive. The fields are cleared so a later startService creates fresh ones.
     */
    fun stopService() {
        if (running.compareAndSet(true, false)) {
            try {
                sendThread?.interrupt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                readThread?.interrupt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                socket?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            socket = null
            sendThread = null
            readThread = null
        }
    }

    /**
     * Blocks for the whole delay and for as long as probing lasts, which is why callers go through
     * startServiceDelayed.
     */
    private fun startService(deleyMs: Long) {
        if (deleyMs > 0) {
            Thread.sleep(deleyMs)
        }
        if (running.compareAndSet(false, true)) {
            while (running.get()) {
                try {
                    // The loop retries the bind until it succeeds; a failure means another process
                    // holds the port and leads to the version probe below.
                    socket = DatagramSocket(SERVICE_PORT, InetAddress.getLoopbackAddress())
                    socket!!.reuseAddress
                    socket?.sendBufferSize = MAX_PACKET_SIZE
                    socket?.receiveBufferSize = MAX_PACKET_SIZE
                    break
                } catch (e: Exception) {
                    try {
                        socket?.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // A probe socket on an ephemeral port; its 200 ms timeout keeps each receive
                    // short so the deadline check below runs.
                    val testSocket = DatagramSocket()
                    testSocket.soTimeout = 200
                    // 端口被占用：向本机已运行的服务发送本地版本号进行探测
                    val version = RCSDKUtils.getVersion().toByteArray(Charsets.UTF_8)
                    // Request id 0 and message id MSG_PONG, with the local version as payload; the
                    // owner handles this in handlePacket's MSG_PONG branch.
                    val pingFrame = buildFrame(MSG_PING, MSG_PONG, null, version)
                    val packet = DatagramPacket(
                        pingFrame,
                        pingFrame.size,
                        InetAddress.getLoopbackAddress(),
                        SERVICE_PORT
                    )
                    val responseBuf = ByteArray(MAX_PACKET_SIZE)
                    var result = false
                    while (running.get()) {
                        testSocket.send(packet)
                        var timedOut = false
                        val responsePacket = DatagramPacket(responseBuf, responseBuf.size)
                        val start = System.currentTimeMillis()
                        while (running.get()) {
                            // Gives each probe 200 ms to collect a reply, and replies with other
                            // message ids are skipped while the time runs.
                            if (System.currentTimeMillis() - start > 200) {
                                timedOut = true
                                break
                            }
                            try {
                                testSocket.receive(responsePacket)
                                if (responsePacket.length > 0) {
                                    val msgid = Protocol.CODEC.getMsgId(responseBuf)
                                    if (msgid == MSG_PONG) {
                                        val payload = Protocol.CODEC.getPayload(responseBuf)
                                        // A first payload byte of 0x01 means the owner has stopped
                                        // and will restart later, so the bind is tried again; 0x02
                                        // or an empty payload counts as a refusal.
                                        if (payload != null && payload[0] == 0x01.toByte()) {
                                            result = true
                                        }
                                        break
                                    }
                                }
                            } catch (_: Exception) {
                            }
                        }
                        // 对方同意让出端口，重新尝试绑定
                        if (result) {
                            break
                        }
                        // No reply waits 800 ms before the next probe, and a refusal waits 1000
                        // ms.
                        if (timedOut) {
                            Thread.sleep(200 * 4)
                        } else {
                            Thread.sleep(1000)
                        }
                    }
                    testSocket.close()
                    // 如果检测报文无回应或是返回不满足要求，等待一定时间后再继续尝试
                }
            }
            // Both threads start only after the loop ends, normally with the port bound.
            readThread = ReadThread()
            readThread!!.start()
            sendThread = SendThread()
            sendThread!!.start()
        }
    }

    /**
     * Runs startService on a new thread so that its sleeps and probe loop don't block the caller.
     */
    fun startServiceDelayed(deleyMs: Long = 0) {
        Thread { startService(deleyMs) }.start()
    }

    /**
     * Sends on a throwaway socket, which works even while the service socket is closed, as during
     * the port handover.
     */
    fun sendPacket(cmd: ByteArray, remoteAddress: InetAddress, port: Int) {
        val socket = DatagramSocket()
        try {
            val packet = DatagramPacket(cmd, cmd.size, remoteAddress, port)
            socket.send(packet)
        } finally {
            socket.close()
        }
    }

    /**
     * Only the first call for a connectId records type, address and port; later calls only refresh
     * the timestamp, so the endpoint stays the one seen first.
     */
    private fun touchRemote(type: Int, connectId: String, address: InetAddress, port: Int) {
        val now = System.currentTimeMillis()
        var pair = remoteSessions[connectId]
        if (pair == null) {
            pair = Pair(RemoteInfo(type, address, port), AtomicLong(now))
            remoteSessions[connectId] = pair
        }
        pair.second.set(now)
    }

    /**
     * Message id and request id are read from the frame head; a reply echoes the request id so the
     * sender can match it. Ids with no branch here get no reply.
     */
    private fun handlePacket(frame: ByteArray, len: Int, address: InetAddress, port: Int) {
        val msgid = Protocol.CODEC.getMsgId(frame)
        val requestid = Protocol.CODEC.getRequestId(frame)
        when (msgid) {
            MSG_PING -> {
                val id = String(Protocol.CODEC.getKey(frame), Charsets.UTF_8)
                // The peer's ping carries its session type in the first payload byte, which
                // decides how tick later releases that session.
                touchRemote(Protocol.CODEC.getPayload(frame)[0].toInt(), id, address, port)
            }

            MSG_PONG -> {
                val payload = Protocol.CODEC.getPayload(frame)
                val pongVersion = String(payload, Charsets.UTF_8)
                // An empty version gets no reply, so the prober times out and tries again after
                // 800 ms.
                if (TextUtils.isEmpty(pongVersion)) {
                } else {
                    val localVerion = RCSDKUtils.getVersion()
                    val compare: Int = Protocol.CODEC.compareVersions(pongVersion, localVerion)
                    // When compareVersions(peer, local) returns 1, this instance gives up the
                    // port. It stops first, replies 0x01 directly because the send thread is gone,
                    // and restarts after 1500 ms. In that gap the prober can bind, and this
                    // instance then becomes the one that probes.
                    if (compare == 1) {
                        stopService()
                        sendPacket(
                            buildFrame(requestid, msgid, null, byteArrayOf(0x01)),
                            address,
                            port
                        )
                        startServiceDelayed(1500)
                    } else {
                        // Any other result keeps the port and refuses with 0x02, sent through the
                        // normal queue.
                        val buildFrame = buildFrame(requestid, msgid, null, byteArrayOf(0x02))
                        queuePacket(buildFrame, address, port)
                    }
                }
            }

            CMD_CREATE -> {
                val buf = Protocol.CODEC.getKey(frame)
                val localPort = (buf[0].toInt() and 0xFF) or ((buf[1].toInt() shl 8) and 0xFF00)
                val remoteIp =
                    "${buf[2].toInt() and 0xFF}.${buf[3].toInt() and 0xFF}.${buf[4].toInt() and 0xFF}.${buf[5].toInt() and 0xFF}"
                val rport = (buf[6].toInt() and 0xFF) or ((buf[7].toInt() shl 8) and 0xFF00)
                // Bytes 8 and 9 turn filtering on only when they equal 1; any other value turns it
                // off.
                val filterIp = buf[8].toInt() == 1
                val filterPort = buf[9].toInt() == 1
                val udpKey = UDPCommManager.createKey(localPort, remoteIp, rport, filterIp, filterPort)
                val connectId = UUID.randomUUID().toString()
                val repl = ReplyListener(requestid, connectId, address, port)
                tcpSessions[connectId] = Pair(udpKey, repl)
                // The reply carrying the new connectId is queued before connect, so in the FIFO it
                // comes before any event the listener queues.
                val replyId = buildFrame(requestid, msgid, connectId.toByteArray(), byteArrayOf(1))
                queuePacket(replyId, address, port)
                UDPCommManager.connect(udpKey, repl)
                // Records the requester as a type 2 peer; without later pings from it, tick closes
                // the link about a second later.
                touchRemote(2, connectId, address, port)
            }

            CMD_CLOSE -> {
                val buf = Protocol.CODEC.getKey(frame)
                val connectidStr = String(buf, Charsets.UTF_8)
                // Unknown ids are ignored with no reply; a known id is answered with its key and
                // payload 1, then its listener is detached.
                val session = tcpSessions.remove(connectidStr)
                if (session != null) {
                    queuePacket(
                        buildFrame(requestid, msgid, buf, byteArrayOf(1)),
                        address,
                        port
                    )
                    UDPCommManager.removeListener(session.first, session.second)
                }
            }

            CMD_SEND -> {
                val buf = Protocol.CODEC.getKey(frame)
                val connectidStr = String(buf, Charsets.UTF_8)
                // Payload bytes for an unknown connectId are dropped with no error reply.
                val s = tcpSessions[connectidStr]
                if (s != null) {
                    UDPCommManager.sendData(s.first, Protocol.CODEC.getPayload(frame))
                }
            }

        }
    }

    /**
     * Public so that other code can build frames with the same codec; key and payload may be null.
     */
    fun buildFrame(request: Int, msgid: Int, key: ByteArray?, payload: ByteArray?): ByteArray {
        return Protocol.CODEC.encode(request, msgid, key, payload)
    }

    private fun queuePacket(cmd: ByteArray, remoteAddress: InetAddress, port: Int) {
        sendQueue.put(DatagramPacket(cmd, cmd.size, remoteAddress, port))
    }

    /**
     * Where tick sends pings for a session and which session map it releases on timeout.
     */
    private data class RemoteInfo(val type: Int, val address: InetAddress, val port: Int)

    /**
     * One per created link; each callback sends a frame with the create request's id and the
     * connectId as key to the address that asked for the link.
     */
    private class ReplyListener(
        private val requestId: Int,
        private val connectId: String,
        private val address: InetAddress,
        private val port: Int
    ) : CommListener {
        override fun onConnectSuccess() {
            queuePacket(
                buildFrame(requestId, MSG_CONNECT_OK, connectId.toByteArray(), null),
                address,
                port
            )
        }

        /**
         * The failure frame carries the exception message as payload, or no payload when the
         * exception or its message is null.
         */
        override fun onConnectFail(e: SkyException?) {
            queuePacket(
                buildFrame(
                    requestId,
                    MSG_CONNECT_FAIL,
                    connectId.toByteArray(),
                    e?.message?.toByteArray()
                ),
                address,
                port
            )
        }

        override fun onReadData(data: ByteArray?) {
            val connectIdBytes = connectId.toByteArray()
            queuePacket(
                buildFrame(requestId, MSG_READ_DATA, connectIdBytes, data),
                address,
                port
            )
        }

        override fun onDisconnect() {
            queuePacket(
                buildFrame(requestId, MSG_DISCONNECT, connectId.toByteArray(), null),
                address,
                port
            )
        }

    }
}
