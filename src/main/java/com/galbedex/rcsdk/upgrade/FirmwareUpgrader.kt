/*
 * Uploads a firmware package to a device over FTP, then drives the device's upgrade with text AT
 * commands sent on a UDP channel, and reports each step as an UpgradeInfo update.
 * startOfflineUpgrade checks the arguments, claims the upgrader under stateLock and opens the UDP
 * link. When the connection succeeds, commListener may adjust air-link settings and then queues
 * doUpgrade on worker. doUpgrade logs in, uploads the package (and, for some components, an MD5
 * file) with passive-then-active retries, and sends the upgrade command. Replies reach onReadData,
 * which moves atState from WAIT_AT_UPGRADE to WAIT_AT_INFO and ends the run on the version reply,
 * while tick fails the run if the first reply takes more than five seconds. Every end path goes
 * through resetUpgrade, whose runId check stops a stale reset from tearing down a newer run.
 */
package com.galbedex.rcsdk.upgrade

import android.text.TextUtils
import com.galbedex.rcsdk.KeyManager
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.NamedExecutor
import com.galbedex.rcsdk.async.RcLink
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.async.VersionParser
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.commmanager.UDPCommKey
import com.galbedex.rcsdk.commmanager.UDPCommManager
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.airlink.SetAutoAndDuration
import com.galbedex.rcsdk.common.airlink.SetFrameChangeDuration
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.BusyException
import com.galbedex.rcsdk.common.error.InvalidArgumentExecption
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeProgressState
import com.galbedex.rcsdk.key.AirLinkKey
import com.galbedex.rcsdk.util.Logger
import com.galbedex.rcsdk.utils.RCSDKUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPClientConfig
import org.apache.commons.net.ftp.FTPReply

/**
 * One instance handles one run at a time. upgradeState leaves IDLE at start and only doReset sets
 * it back, so startOfflineUpgrade answers BusyException until then, including while a failure
 * state is showing and its reset has not yet run.
 */
internal class FirmwareUpgrader(componentType: ComponentType): UpgradeBase(),RcLink {

    /**
     * UDP channel to the device, used for the AT commands and the keep-alive queries;
     * startOfflineUpgrade creates it and doReset clears it.
     */
    private var udpKey: UDPCommKey? = null
    /**
     * Client of the current FTP session; reconnectFtp replaces it and doReset disconnects it on a
     * separate thread.
     */
    private var ftpClient: FTPClient ?=null
    /**
     * Cleared by resetUpgrade; the retry loops, reconnectFtp and storeFile check it so they can
     * abandon an upload in progress.
     */
    private var running = false
    /**
     * Data connection of the upload in progress, kept here so resetUpgrade can close it from
     * another thread; storeFile clears it when it stops writing.
     */
    private var outputStream: OutputStream?=null
    private var keepAliveSender: KeepAliveSender?=null
    /**
     * Time the upgrade command was sent; tick fails the run when no acknowledgement arrives within
     * 5000 ms of it.
     */
    private var waitStartTime = 0L

    private var lastUpdateTime = 0L

    /**
     * Can be changed from outside, but a change does not affect a run already started, because
     * startOfflineUpgrade copies it to targetComponentType.
     */
    override var componentType: ComponentType = componentType

    /**
     * channelId and channelType are passed with ftpHost to UDPCommManager.createKey; ftpPort is
     * used only for FTP.
     */
    private var channelId = 0

    private var channelType = 0

    private var ftpPort = 0

    private val upgradeDir = "/mnt/mtd/upgrade"

    /**
     * Attempts per file including the first, so a file is tried at most three times, each attempt
     * passive first and then active.
     */
    private val maxRetries = 3

    /**
     * Remote name of the firmware file; startOfflineUpgrade overwrites this initial value with
     * args[7] or, if that is empty, ConnectionDefaults.updateZipName.
     */
    private var firmwareFileName : String = ConnectionDefaults.upgradePkgName

    /**
     * True when the device version is high enough for UploadModeKeeper. False means keySetAutoMCS
     * may have been switched on at connect, and resetUpgrade switches it off.
     */
    internal var autoMcsEnabled = false
    private var modeKeeper: UploadModeKeeper?=null

    /**
     * Remote name of the MD5 file; each start sets it from args[9] or, when that is absent,
     * update.md5.
     */
    private var md5FileName: String = ConnectionDefaults.updateZipName

    private val versionKey = "version"

    /**
     * Guards the start-time check of upgradeState, atState, waitStartTime and runId. Java monitors
     * are reentrant, so doReset can take the lock again inside the reset runnable.
     */
    private val stateLock = Object()

    /**
     * Increased on each start; a queued reset calls doReset only if this still equals the value it
     * captured.
     */
    private var runId = 0

    private var ftpHost = ""
    private var ftpUser = ""
    private var ftpPassword = ""
    private var remoteDir = ""
    private var firmwarePath = ""
    private var md5FilePath = ""

    /**
     * Leaves IDLE in startOfflineUpgrade and returns to it only in doReset, so failure states keep
     * the upgrader busy until the reset runs.
     */
    private var upgradeState = UpgradeProgressState.IDLE
    /**
     * Phase of the AT exchange after the transfer; onReadData ignores every reply while this is
     * IDLE.
     */
    internal var atState = UpgradeState.IDLE
    /**
     * Runs doUpgrade, the handling of each UDP reply and deferred resets, so none of this work
     * happens on the caller's thread or the listener's thread.
     */
    private val worker = NamedExecutor("SkyUpgrade2")
    
    private var versionString = ""

    /**
     * Set when the connection succeeds and cleared by resetUpgrade; it decides whether a reset
     * restores the auto-MCS setting or stops UploadModeKeeper.
     */
    private var deviceType = DeviceType.UNKNOWN
    /**
     * Snapshot of componentType for the current run; it chooses the AT strings and whether the MD5
     * upload follows the firmware.
     */
    private var targetComponentType = ComponentType.UNKNOWN

    /**
     * WAIT_AT_UPGRADE means the upgrade command was sent and its acknowledgement is awaited;
     * WAIT_AT_INFO means it was acknowledged and a version reply is awaited to finish the run.
     */
    internal enum class UpgradeState {
        IDLE, WAIT_AT_UPGRADE, WAIT_AT_INFO
    }

    /**
     * Thread that sends strCmd on udpKey about once per second until stopSending is called; send
     * errors are swallowed and the loop continues.
     */
    class KeepAliveSender(private val udpKey: UDPCommKey, private val strCmd:String):Thread() {

        private var running = true
        private val lock = java.lang.Object()



        /**
         * Clears the flag and notifies under lock so a thread in its one-second wait wakes at
         * once, then joins. If join throws, the thread is interrupted instead.
         */
        fun stopSending(){
            running = false
            try {
                synchronized(lock){
                    running = false
                    lock.notifyAll()
                }
                join()
            }catch (e:Exception){
                try {
                    interrupt()
                }catch (e:Exception){}
            }
        }

        override fun run() {
            super.run()
            while (running){
                try {
                    val ba = strCmd.toByteArray(Charsets.UTF_8)
                    UDPCommManager.sendData(udpKey,ba)

                    // The wait is skipped when running is already false, so a stop that lands
                    // between the send and the wait ends the loop without a further second's
                    // delay.
                    synchronized(lock){
                        if (running){
                            lock.wait(1000)
                        }
                    }

                }catch (e:Exception){

                }
            }

        }
    }

    /**
     * Maps the state and a 0..100 transfer progress to an overall percentage. TRANSFERRING spans 1
     * to 97; for example, progress 44 gives (0.44*96).toInt() + 1 = 43. Every state not listed,
     * such as the failure states, reports 0.
     */
    private fun calculateProcess(progress: Int):Int{
        return when(upgradeState){
            UpgradeProgressState.IDLE ->
                0
            UpgradeProgressState.INITIALIZING->
                1
            UpgradeProgressState.TRANSFERRING->
                (progress/100f*96).toInt() + 1
            UpgradeProgressState.TRANSFER_SUCCESS->
                98
            UpgradeProgressState.UPGRADING->
                99
            UpgradeProgressState.UPGRADE_SUCCESS->
                100
            else ->
                0
        }
    }

    /**
     * Not synchronized, because the worker, tick and the caller's thread all report through it;
     * callOnUpdated receives the recomputed percentage with each change.
     */
    internal fun setProcessState(state: UpgradeProgressState, error: SkyException?=null,progress:Int=0){
        this.upgradeState = state
        val process = calculateProcess(progress)
        Logger.getDefault().debug("状态变更:$state." + (error?.message))
        callOnUpdated(UpgradeInfo(process,state,error))
    }


    /**
     * args holds channelId, host, channelType, port, user, password, remote directory and remote
     * firmware name, then optionally the local MD5 path at 8 and the remote MD5 name at 9. Fewer
     * than 8 entries, a number that does not parse, or an empty host, user or password gives
     * InvalidArgumentExecption before any state is touched.
     */
    override fun startOfflineUpgrade(filePath: String, args: Array<String>?, callback: CompletionCallback) {
        Logger.getDefault().debug("路径:$filePath")
        val file = File(filePath)
        if (!file.exists() || !file.isFile){
            callOnResult(callback,InvalidArgumentExecption())
            return
        }
        if (args==null || args.size < 8){
            callOnResult(callback,InvalidArgumentExecption())
            return
        }
        val channelId = args[0].toIntOrNull()
        val ftpHost = args[1].trim()
        val channelType = args[2].toIntOrNull()
        val port = args[3].toIntOrNull()
        val user = args[4].trim()
        val pswd = args[5].trim()
        val remotePath = args[6].trim()
        var remoteName = ""
        try {
            remoteName = args[7].trim()
        }catch (e:Exception){ }

        // Indexes 8 and 9 may be missing; the out-of-bounds exception is caught and the value
        // stays empty.
        var md5RemoteName = ""
        try {
            md5RemoteName = args[9].trim()
        }catch (e:Exception){ }

        var md5LocalPath = ""
        try {
            md5LocalPath = args[8].trim()
        }catch (e:Exception){ }


        if (channelId == null || TextUtils.isEmpty(ftpHost) || channelType  == null || port == null || TextUtils.isEmpty(user) || TextUtils.isEmpty(pswd)){
            callOnResult(callback,InvalidArgumentExecption())
            return
        }


        // Check and claim happen in one locked block: setProcessState(INITIALIZING) moves
        // upgradeState off IDLE, so a concurrent second call gets BusyException.
        synchronized(stateLock){
            if (upgradeState!=UpgradeProgressState.IDLE){
                callOnResult(callback,BusyException())
                return
            }
            this.channelId = channelId
            this.ftpHost = ftpHost
            this.channelType = channelType
            this.ftpPort = port
            this.ftpUser = user
            this.ftpPassword = pswd
            this.remoteDir = remotePath
            this.firmwarePath = filePath
            this.md5FilePath = md5LocalPath
            // A new runId turns any reset still queued from the previous run into a no-op.
            runId++
            versionString = ""
            if (TextUtils.isEmpty(remoteName)){
                this.firmwareFileName = ConnectionDefaults.updateZipName
            }else{
                this.firmwareFileName = remoteName
            }

            if (TextUtils.isEmpty(md5RemoteName)){
                this.md5FileName = "update.md5"
            }else{
                this.md5FileName = md5RemoteName
            }

            running = true
            setProcessState(UpgradeProgressState.INITIALIZING)

            // The upgrade continues in commListener.onConnectSuccess, which queues the FTP work,
            // while a connect failure resets the run. The callback is answered with success below,
            // before the connection result is known.
            udpKey = UDPCommManager.createKey(channelId,ftpHost,channelType)
            udpKey?.let {
                UDPCommManager.connect(it,commListener)
            }
            targetComponentType = componentType

            callOnResult(callback,null)


        }

        // Done outside stateLock; resetUpgrade unregisters on every path that ends the run.
        ListenerRegistry.getInstance().register(this)

    }


    /**
     * Returns null both when idle and after stopping. running is cleared and the upload stream
     * closed at once inside resetUpgrade, but the reset itself is queued on worker, so the state
     * reaches IDLE only later.
     */
    override fun stopUpgrade(): SkyException? {
        val state = synchronized(stateLock){
            upgradeState
        }
        if (state == UpgradeProgressState.IDLE){
            return null
        }
        Logger.getDefault().debug("主动停止升级")
        resetUpgrade(tag = "do reset 主动停止升级")
        return null
    }


    /**
     * Only WAIT_AT_UPGRADE is timed: if no acknowledgement arrives within 5000 ms of the command,
     * the run fails with code 5003 and a reset is queued.
     */
    override fun tick(){
        var state = UpgradeState.IDLE
        var startTime = 0L
        synchronized(stateLock){
            state = atState
            startTime = waitStartTime
        }
        if (state == UpgradeState.WAIT_AT_UPGRADE && (System.currentTimeMillis() - startTime) > 5000){
            Logger.getDefault().debug("升级指令没回复")
            setProcessState(UpgradeProgressState.UPGRADE_FAILED,SkyException(5003, "AT+RESET timeout"))
            resetUpgrade(tag = "do reset 升级指令没回复")
        }

    }

    /**
     * onReadData moves reply handling onto worker, so it can take stateLock, sleep and reset
     * without holding up the channel's callback.
     */
    private val commListener = object : CommListener {
        override fun onConnectFail(e: SkyException) {
            Logger.getDefault().debug("连接失败")
            setProcessState(UpgradeProgressState.INITIALIZ_FAILED,SkyException(5001, e))
            resetUpgrade(tag = "do reset 连接失败")
        }

        // For the listed device types the air-link mode is set before uploading. Below the first
        // version threshold auto-MCS is switched on once, and resetUpgrade switches it off. At or
        // above it, UploadModeKeeper renews a timed setting every 4000 ms. The upload is queued in
        // every case, including a failed version query or a failed set.
        override fun onConnectSuccess() {
            var type = SdkState.deviceType
            if (type == DeviceType.UNKNOWN){
                type = RCSDKUtils.getDeviceType()
            }
            deviceType = type
            when(type){
                DeviceType.G12,
                DeviceType.G20,
                DeviceType.G30,
                DeviceType.TC3,
                DeviceType.G16->{
                    KeyManager.get(AirLinkKey.keySkyVersion,object : CompletionCallbackWith<String> {
                        override fun onSuccess(versionText: String) {
                            versionText?.let {
                                val version = VersionParser.parseVersion(it)
                                if (version < 20250623){
                                    autoMcsEnabled = false
                                    KeyManager.set(AirLinkKey.keySetAutoMCS,true) { onVersionError(it) }
                                }else{
                                    autoMcsEnabled = true
                                    startModeKeeper(4000,6000,version)
                                    submitUpgrade()
                                }
                            }
                        }

                        private fun onVersionError(e: SkyException?) {
                            submitUpgrade()
                        }

                        override fun onFailure(e: SkyException) {
                            submitUpgrade()
                        }
                    })
                }
                else ->{
                    submitUpgrade()
                }
            }
        }

        override fun onDisconnect() {
            Logger.getDefault().debug("断开连接")
        }

        override fun onReadData(bytes: ByteArray?) {

            if (bytes == null) return
            var resultString = String(bytes,Charsets.UTF_8)
            log("升级固件(FTP)->收到数据:$resultString")


            // Each datagram is decoded and matched on its own; the match result is carried out of
            // the locked block in two flags.
            worker.execute {
                Logger.getDefault().debug("onReadData run --- start")
                var atUpgradeResult = 0
                var isUpgradeCompleted = 0
                // The pattern match and the atState change happen under stateLock. The slow work
                // (the 30-second sleep, reporting and reset) runs after the lock is released,
                // driven by the two flags.
                synchronized(stateLock){
                    if (atState == UpgradeState.IDLE){
                        Logger.getDefault().debug("onReadData run --- end")
                        return@execute
                    }

                    if (atState == UpgradeState.WAIT_AT_UPGRADE){
                        val successPattern = when(targetComponentType){
                            ComponentType.GR03_SOC,
                            ComponentType.YL20_SOC ->
                            "AT+OK -t0"

                            ComponentType.TR01_SOC ->
                                "AT+OK -d0"

                            ComponentType.TR01_AP->
                            "AT+OK -d1"

                            ComponentType.TR01_DEV ->
                            "AT+OK -d2"
                            else -> ""
                        }
                        // The match ignores case and uses a substring test, so extra text around
                        // the acknowledgement still counts.
                        if (resultString.contains(successPattern,true)){
                            atUpgradeResult = 1
                            atState = UpgradeState.WAIT_AT_INFO
                        }
                    }
                    else if (atState == UpgradeState.WAIT_AT_INFO){

                        val successPattern = when(targetComponentType){
                             ComponentType.GR03_SOC,
                             ComponentType.YL20_SOC ->
                                 "AT+OK -d0 -v"

                              ComponentType.TR01_SOC ->
                                         "AT+OK -d0 -v"

                             ComponentType.TR01_AP->
                            "AT+OK -d1 -v"

                              ComponentType.TR01_DEV ->
                                         "AT+OK -d2 -v"
                             else -> ""
                        }
                        if (resultString.contains(successPattern,true))
                        {
                            // 1 means success, -1 means a version mismatch and 0 means no
                            // decision. With versionString empty, any matching acknowledgement
                            // counts as success; otherwise the reply must also contain that
                            // version.
                            isUpgradeCompleted = if (versionString.isNullOrEmpty()) 1 else {
                                if (resultString.contains(versionString,true)) 1 else -1
                            }
                        }
                    }
                }

                var error:Exception? = null
                // After the acknowledgement the worker sleeps 30 s while the device upgrades. It
                // then replaces the keep-alive sender with one that asks for the version every
                // second, and the WAIT_AT_INFO branch ends the run when that reply arrives.
                if (atUpgradeResult == 1){
                    try {
                        setProcessState(UpgradeProgressState.UPGRADING)
                        lastUpdateTime = System.currentTimeMillis()
                        try { Thread.sleep(30000) }catch (e:Exception){}
                        keepAliveSender?.stopSending()
                        val strGetver = when(targetComponentType){
                            ComponentType.GR03_SOC,
                            ComponentType.YL20_SOC ->
                            "AT+VERSION -d0 -?\r\n"

                            ComponentType.TR01_SOC ->
                                "AT+VERSION -d0 -?\r\n"

                            ComponentType.TR01_AP->
                            "AT+VERSION -d1 -?\r\n"

                            ComponentType.TR01_DEV ->
                            "AT+VERSION -d2 -?\r\n"
                            else -> ""
                        }
                        // If udpKey has been cleared by this point, the !! throws and the run
                        // fails with code 5004 below.
                        keepAliveSender = KeepAliveSender(udpKey!!, strGetver)
                        keepAliveSender?.start()

                    }catch (e:Exception){
                        error = e
                    }
                }else if (atUpgradeResult == -1){
                    error = Exception(resultString)
                }

                // The reset runs inline because this code is already on worker.
                if (error!=null){
                    Logger.getDefault().debug("处理AT+UPGRADE结果 err:${error.message}")
                    setProcessState(UpgradeProgressState.UPGRADE_FAILED,SkyException(5004, error))
                    resetUpgrade(true, "do reset 处理AT+UPGRADE结果 err")
                    Logger.getDefault().debug("onReadData run --- end")
                    return@execute
                }


                if (isUpgradeCompleted == 1){
                    try {
                        // Success is reported before the reset, so the IDLE update from doReset
                        // follows UPGRADE_SUCCESS.
                        setProcessState(UpgradeProgressState.UPGRADE_SUCCESS)
                        Logger.getDefault().debug("处理AT+INFO结果 ok")
                        resetUpgrade(true,"do reset 处理AT+INFO结果 ok")
                    }catch (e:Exception){
                        Logger.getDefault().debug("处理AT+INFO err ${e.message}")
                        setProcessState(UpgradeProgressState.UPGRADE_FAILED, SkyException(5005, e))
                        resetUpgrade(true,"do reset 处理AT+INFO err ")
                        Logger.getDefault().debug("onReadData run --- end")
                        return@execute
                    }
                }else if (isUpgradeCompleted == -1){
                    try {
                        throw Exception("Upgrade failed, please try again")
                    }catch (e:Exception){
                        Logger.getDefault().debug("处理AT+INFO err ${e.message}")
                        setProcessState(UpgradeProgressState.UPGRADE_FAILED, SkyException(5005, e))
                        resetUpgrade(true, "do reset 处理AT+INFO err ")
                    }
                }

                Logger.getDefault().debug("onReadData run --- end")
            }
        }
    }

    /**
     * Counts the bytes passed to out and keeps lastReportedPercent, the highest whole percent of
     * fileSize written so far; storeFile reads that field after each block.
     */
    private class ProgressOutputStream(val out: OutputStream, val fileSize: Long) : OutputStream() {
        var bytesWritten = 0L
        var lastReportedPercent = 0L

        override fun close() {
            out.close()
        }

        override fun flush() {
            out.flush()
        }

        override fun write(b: Int) {
            out.write(b)
            countBytes(1)
        }


        /**
         * Example: with fileSize 2048, a first 1024-byte write gives 1024*100/2048 = 50, which is
         * logged once and stored. countBytes runs only when bytes are written, so an empty file
         * never reaches the division.
         */
        private fun countBytes(count: Int) {
            bytesWritten += count

            // 每上传1%报告一次进度
            val percent = (bytesWritten * 100 / fileSize).toInt()
            if (percent > lastReportedPercent) {
                Logger.getDefault().debug("Upload progress: $percent%(${bytesWritten}/${fileSize} read $count)")
                lastReportedPercent = percent.toLong()
            }
        }

        override fun write(b: ByteArray?, off: Int, len: Int) {
            out.write(b, off, len)
            countBytes(len)
        }
    }

    private fun log(log:String){
        Logger.getDefault().debug(log)
    }


    @Synchronized
    private fun stopModeKeeper(){
        modeKeeper?.interrupt()
        modeKeeper = null
    }

    /**
     * Any previous keeper is stopped first, so at most one keeper runs.
     */
    @Synchronized
    internal fun startModeKeeper(intervalMs:Long,durationMs:Int,version:Int){
        modeKeeper?.interrupt()
        modeKeeper = UploadModeKeeper(intervalMs,durationMs,version)
        modeKeeper?.start()
    }

    /**
     * Repeats the air-link duration setting with durationMs every intervalMs until interrupted.
     * running starts false and start sets it true before the thread begins, so run does not exit
     * at once.
     */
    private inner class UploadModeKeeper(private val intervalMs:Long,private val durationMs:Int,private val version:Int):Thread(){
        private var running = false
        private val lock = Object()

        /**
         * Overridden to clear running and wake the wait, so the loop ends even when the thread is
         * not blocked; super.interrupt also breaks a blocking call.
         */
        override fun interrupt() {
            synchronized(lock){
                running = false
                lock.notifyAll()
            }
            try {
                super.interrupt()
            }catch (e:Exception){}
        }
        override fun run() {
            super.run()
            while(true){
                synchronized(lock){
                    if (!running){
                        break
                    }
                }

                // Devices at or above the newer version threshold get the frame-change duration
                // key, the others the auto-MCS duration key; both results are only logged.
                if (version >= 20250806){
                    KeyManager.set(AirLinkKey.keySetFrameChangeDuration, SetFrameChangeDuration(true, durationMs)) {
                        logModeSetResult(it)
                    }
                }else{
                    KeyManager.set(AirLinkKey.keySkySetAutoMCSDuration, SetAutoAndDuration(true, durationMs)) {
                        logModeSetError(it)
                    }
                }

                synchronized(lock){
                    if (running){
                        try {
                            lock.wait(intervalMs)
                        }catch (e:Exception){}
                    }
                }
            }
        }

        override fun start() {
            synchronized(lock){
                running = true
            }
            super.start()
        }

        private fun logModeSetResult(e:SkyException?){
            Logger.getDefault().debug("set upload mode ($version) duration $durationMs ${if (e == null) "" else e.message}")
        }

        private  fun logModeSetError(e:SkyException?){
            Logger.getDefault().debug("set upload mode ($version) duration $durationMs ${if (e == null) "" else e.message}")
        }
    }

    /**
     * Called on every end path. It stops the transfer at once by clearing running and closing the
     * open data stream, and turns auto-MCS off or stops the keeper. It then runs doReset inline
     * (onThread, used by code already on worker) or queues it on worker. runId is captured now, so
     * if a new run starts before a queued reset executes, that reset does nothing.
     */
    private fun resetUpgrade(onThread:Boolean = false,tag:String? = null){
        Logger.getDefault().debug("reset:$tag")
        running = false
        try { outputStream?.close() }catch (e:Exception){}
        when(deviceType){
            DeviceType.G12,
            DeviceType.G20,
            DeviceType.G30,
            DeviceType.TC3,
            DeviceType.G16
                ->{
                    if (!autoMcsEnabled){
                        KeyManager.set(AirLinkKey.keySetAutoMCS,false, this::ignoreFailure)
                    }else{
                        stopModeKeeper()
                    }
                }
           else ->{}
        }

        val id = synchronized(stateLock){ runId }
        val reset = Runnable {
            synchronized(stateLock){
                if (id == runId) doReset(tag)
            }
        }

       if (onThread){
           reset.run()
       }else{
           worker.execute(reset)
       }

        // Runs before a queued doReset may have executed. Clearing deviceType means a second reset
        // skips the air-link step.
        ListenerRegistry.getInstance().unregister(this)

        deviceType = DeviceType.UNKNOWN


    }

    /**
     * Puts the upgrader back to IDLE under stateLock so startOfflineUpgrade accepts a new run,
     * removes the UDP listener and key, and ends the AT phase.
     */
    private fun doReset(tag: String?){
        Logger.getDefault().debug("doReset run --- start")
        synchronized(stateLock){
            if (tag != null) {
                Logger.getDefault().debug("doReset execute:$tag")
            }
            setProcessState(UpgradeProgressState.IDLE)
            udpKey?.let {
                UDPCommManager.removeListener(it,commListener)
            }
            udpKey = null
            atState = UpgradeState.IDLE
        }

        // The FTP client is disconnected on a new thread because logout and disconnect may block
        // on the network; the field is cleared at once.
        val c = ftpClient
        Thread{
            disconnectQuietly(c)
        }.start()
        ftpClient = null

        // stopSending joins the sender thread, so this returns only after the sender has stopped.
        keepAliveSender?.stopSending()
        keepAliveSender = null
        Logger.getDefault().debug("doReset run --- end")
    }

    /**
     * An exception from logout skips disconnect; both are caught and ignored.
     */
    private fun disconnectQuietly(client: FTPClient?){
        try {
            client?.logout()
            client?.disconnect()
        }catch (_:Exception){}
    }

    private fun ignoreFailure(e:SkyException?){
    }

    /**
     * Queues the whole upload and command sequence on worker; every connect-success path ends
     * here.
     */
    fun submitUpgrade() {
        worker.execute {
            doUpgrade()
        }
    }

    /**
     * Runs in three phases: login (failure reports INITIALIZ_FAILED with 5001), transfer
     * (TRANSFER_FAILED with 5002), then sending the upgrade command (UPGRADE_FAILED with 5000).
     * Each failure reports and resets inline. Success leaves atState at WAIT_AT_UPGRADE for
     * onReadData and tick.
     */
    private fun doUpgrade(){
        Logger.getDefault().debug("准备连接FTP")
        Logger.getDefault().debug("doUpgrade run --- start")
        var ftpClient: FTPClient? = FTPClient()
        try {
            // Stored in the field at once so a reset during login can disconnect it.
            this.ftpClient = ftpClient
            val config = FTPClientConfig()
            config.setUnparseableEntries(true);
            ftpClient?.configure(config);
            // 设置超时时间
            ftpClient?.setDefaultTimeout((60 * 1000))
            ftpClient?.setConnectTimeout((60 * 1000))
            ftpClient?.setDataTimeout(180 * 1000)
            ftpClient?.connect(ftpHost, ftpPort)
            ftpClient?.setRemoteVerificationEnabled(false)
            ftpClient?.setUseEPSVwithIPv4(true)
            ftpClient?.login(ftpUser, ftpPassword)
            Logger.getDefault().debug("FTP登录成功")
            val replyCode = ftpClient?.replyCode
            // The reply code left by login decides: a non-2xx reply becomes an exception and is
            // handled as an initialization failure.
            if (!FTPReply.isPositiveCompletion(replyCode!!)) {
                throw Exception("无法连接到ftp服务器，错误码为：$replyCode")
            }
        } catch (e: Exception) {
            Logger.getDefault().error("初始化失败:$e")
            setProcessState(UpgradeProgressState.INITIALIZ_FAILED,SkyException(5001, e))
            resetUpgrade(true,"do reset 初始化失败")
            Logger.getDefault().debug("doUpgrade run --- end")
            return
        }

        try {
            setProcessState(UpgradeProgressState.TRANSFERRING)

            // Each attempt after the first reconnects. Within an attempt passive mode is tried
            // first and active mode only if passive failed. A stop, or a reconnect that returns
            // null, ends the loop with result false.
            var retry = 0
            var result = false
            while (retry < maxRetries) {
                retry++
                if (!running) break
                if (retry > 1) {
                    ftpClient = reconnectFtp()
                    if (ftpClient == null){
                        break
                    }
                }
                // Passive progress is scaled to 0..90 and active progress to 0..10 before
                // calculateProcess. For example, storeFile's final 100 becomes 90 and then 87
                // overall in passive mode, or 10 and then 10 overall in active mode.
                result = uploadPassive(ftpClient!!,firmwarePath,remoteDir,firmwareFileName,object : CompletionCallbackWith<Int>{
                    override fun onSuccess(percent: Int) {
                        setProcessState(UpgradeProgressState.TRANSFERRING, null, progress = (percent / 100f * 90).toInt())
                    }

                    override fun onFailure(exception: SkyException) {

                    }
                }) == null
                if (!result ) {
                    result = uploadActive(ftpClient,firmwarePath,remoteDir,firmwareFileName,object : CompletionCallbackWith<Int>{
                        override fun onSuccess(percent: Int) {
                            setProcessState(UpgradeProgressState.TRANSFERRING, null, progress = (percent / 100f * 10).toInt())
                        }

                        override fun onFailure(exception: SkyException) {

                        }
                    }) == null
                }
                if (result ){
                    break
                }
            }


            // For these components the MD5 file is uploaded only after the firmware upload
            // succeeded, and its result then decides the overall transfer result
            if (result && (targetComponentType == ComponentType.TR01_SOC ||
                targetComponentType == ComponentType.GR03_SOC ||
                targetComponentType == ComponentType.YL20_SOC
            )){
                // Uses the same retry scheme and progress range as the firmware, so the overall
                // percentage drops back down while the MD5 file uploads. If args had no MD5 path,
                // md5FilePath is empty and each attempt fails to open it.
                retry = 0
                while (retry < maxRetries) {
                    retry++
                    if (!running) break
                    if (retry > 1) {
                        ftpClient = reconnectFtp()
                        if (ftpClient == null){
                            result = false
                            break
                        }
                    }
                    result = uploadPassive(ftpClient!!,md5FilePath,remoteDir,md5FileName,object : CompletionCallbackWith<Int>{
                        override fun onSuccess(percent: Int) {
                            setProcessState(UpgradeProgressState.TRANSFERRING, null, progress = (percent / 100f * 90).toInt())
                        }

                        override fun onFailure(exception: SkyException) {

                        }
                    }) == null

                    if (!result ) {

                        result = uploadActive(ftpClient,md5FilePath,remoteDir,md5FileName,object : CompletionCallbackWith<Int>{
                            override fun onSuccess(percent: Int) {
                                setProcessState(UpgradeProgressState.TRANSFERRING, null, progress = (percent / 100f * 10).toInt())
                            }

                            override fun onFailure(exception: SkyException) {

                            }
                        }) == null
                    }
                    if (result ){
                        break
                    }
                }


            }



            // result is false after exhausted retries, a stop or a failed reconnect; in each case
            // the transfer ends with code 5002.
            if (!result) {
                setProcessState(UpgradeProgressState.TRANSFER_FAILED,SkyException(5002, "Failed to upload firmware"))
                resetUpgrade(true,"do reset TRANSFER_FAILED")
                Logger.getDefault().debug("doUpgrade run --- end")
                return
            }
            setProcessState(UpgradeProgressState.TRANSFER_SUCCESS)
        } catch (e: Exception) {
            Logger.getDefault().debug("FTP升级失败 $e")
            setProcessState(UpgradeProgressState.TRANSFER_FAILED,SkyException(5002, e))
            resetUpgrade(true,"do reset FTP升级失败")
            Logger.getDefault().debug("doUpgrade run --- end")
            return
        }

        try {
            Thread.sleep(1000)
        }catch (e:Exception){}



        try {
            // atState and waitStartTime are set before sending, so a reply that arrives at once is
            // not dropped as IDLE and tick times from the send.
            val key = udpKey!!
            synchronized(stateLock){
                atState = UpgradeState.WAIT_AT_UPGRADE
                waitStartTime = System.currentTimeMillis()
            }
            // GR03 and YL20 components get a reset command and TR01 components an upgrade command
            // with their device index; the acknowledgement patterns in onReadData follow the same
            // split.
            val strReset = when(targetComponentType){
                ComponentType.GR03_SOC,
                ComponentType.YL20_SOC ->
                "AT+RESET -t0\r\n"

                ComponentType.TR01_SOC ->
                    "AT+UPGRADE -d0\r\n"

                ComponentType.TR01_AP->
                "AT+UPGRADE -d1\r\n"

                ComponentType.TR01_DEV ->
                "AT+UPGRADE -d2\r\n"
                else -> ""
            }
            val ba = strReset.toByteArray()
            UDPCommManager.sendData(key,ba)
        }catch (e:Exception){
            Logger.getDefault().debug("send AT+RESET err:${e.message}")
            setProcessState(UpgradeProgressState.UPGRADE_FAILED,SkyException(5000, e))
            resetUpgrade(true,"do reset AT+RESET err")
            Logger.getDefault().debug("doUpgrade run --- end")
            return
        }


    }

    /**
     * Returns null once running is cleared. Otherwise it logs out and disconnects the old client,
     * pausing 500 ms and then 1000 ms, and logs in again with 20 s connect timeouts and a 5-minute
     * data timeout. Connect or login exceptions propagate to doUpgrade's transfer catch, giving
     * code 5002.
     */
    private fun reconnectFtp():FTPClient?{
        if (!running){
            return null
        }
        Logger.getDefault().debug("FTP reconnect")
        val client = ftpClient

        if (client!=null)
        {
            try {
                client?.logout()
            }catch (e:Exception){
                Logger.getDefault().error("ftpClient logout:$e")
                //ignore
            }
        }
          Thread.sleep(500)
        if (client!=null)
        {
            try {
                client?.disconnect()
            }catch (e:Exception){
                Logger.getDefault().error("ftpClient disconnect:$e")
                //ignore
            }
        }
        Thread.sleep(1000)

        val newClient = FTPClient()
        val config = FTPClientConfig()
        config.unparseableEntries = true;
        newClient.configure(config);
        // 设置超时时间
        newClient.defaultTimeout = (20 * 1000)
        newClient.connectTimeout = (20 * 1000)
        newClient.setDataTimeout(5*60 * 1000)
        newClient.connect(ftpHost, ftpPort)
        newClient.isRemoteVerificationEnabled = false
        newClient.setUseEPSVwithIPv4(true)
        newClient.login(ftpUser, ftpPassword)
        // Stored in the field so doReset disconnects the new client.
        ftpClient = newClient
        Logger.getDefault().debug("FTP reconnected")
        return newClient
    }


    /**
     * Returns null on success or the exception that ended the attempt; the input stream is closed
     * on both paths.
     */
    private fun uploadActive(ftpClient: FTPClient, filePath: String, dirPath: String, name: String, callbackWith: CompletionCallbackWith<Int>): Exception? {
        var openedStream: InputStream? = null
        try {
            Logger.getDefault().debug("read File $filePath")
            val file = File(filePath)
            val inputStream: InputStream = FileInputStream(file)
            openedStream = inputStream

            ftpClient.enterLocalActiveMode()
            // Deletes any entry with the same name from the server's current working directory
            // before storing.
            for (ftpFile in ftpClient.listFiles()) {
                if (ftpFile.name == name) {
                    ftpClient.deleteFile(ftpFile.name)
                }
            }
            // 主动模式
            ftpClient.enterLocalActiveMode()
            // 设置字符编码
            ftpClient.controlEncoding = "utf-8"
            // 设置传输模式
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE)

            Logger.getDefault().debug("FTP 主动模式 上传文件")
            if (!storeFile(ftpClient, dirPath, name, inputStream, file.length(),callbackWith)) throw IOException("File upload failed.")
            Logger.getDefault().debug("FTP 主动模式 上传文件完成")
            try {
                inputStream.close()
            } catch (_: Exception) {
            }
        } catch (e: Exception) {
            Logger.getDefault().error("主动模式文件上传异常:$e")
            try { openedStream?.close() } catch (_: Exception) {}
            return e
        }
        return null
    }

    /**
     * Same contract as uploadActive; a failing enterRemotePassiveMode is only logged, and the
     * upload continues in local passive mode.
     */
    private fun uploadPassive(ftpClient: FTPClient, filePath: String, dirPath: String, name: String, callbackWith: CompletionCallbackWith<Int>): Exception? {
        var openedStream: InputStream? = null
        try {
            Logger.getDefault().debug("read File $filePath")
            val file = File(filePath)

            val inputStream: InputStream = FileInputStream(file)
            openedStream = inputStream

             try {
                 ftpClient.enterRemotePassiveMode()
             }catch (e:Exception){
                 Logger.getDefault().error("远端被动模式:$e")
             }
            ftpClient.enterLocalPassiveMode()

            for (ftpFile in ftpClient.listFiles()) {
                if (ftpFile.name == name) {
                    ftpClient.deleteFile(ftpFile.name)
                }
            }
            // 设置字符编码
            ftpClient.controlEncoding = "utf-8"
            // 设置传输模式
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE)

            Logger.getDefault().debug("FTP 被动模式 上传文)")
            val result = storeFile(ftpClient, dirPath, name, inputStream, file.length(),callbackWith)
            Logger.getDefault().debug("FTP 被动模式 上传文件完成:$result")
            if (!result) throw IOException("File upload failed.")
            try {
                inputStream.close()
            } catch (_: Exception) {
            }
        } catch (e: Exception) {
            Logger.getDefault().error("被动模式文件上传异常:$e")
            try { openedStream?.close() } catch (_: Exception) {}
            return e
        }
        return null
    }

    /**
     * Writes input to dirPath/fileName through a data connection, reporting (99*percent/100) per 1
     * KiB block. It then waits for the server's completion reply and reports 100. Returns false on
     * any failure, including a stop, a refused data connection or no 2xx reply within one minute.
     */
    private fun storeFile(ftpClient: FTPClient, dirPath: String, fileName: String, input: InputStream, fileSize: Long, callbackWith: CompletionCallbackWith<Int>): Boolean {
        try {
            var fileName = fileName
            // An empty dirPath stores fileName relative to the current directory; a trailing slash
            // is not doubled, so upload/ and upload both give upload/pkg.
            if (!TextUtils.isEmpty(dirPath)) {
                fileName = if (dirPath.endsWith("/")) {
                    dirPath + fileName
                } else {
                    "$dirPath/$fileName"
                }
            }

            val dataConnection = ftpClient.storeFileStream(fileName)
            if (dataConnection == null) {
                throw IOException("File upload failed.(openDataConnectio fail)")
            }

            // Published so resetUpgrade can close it; after a stop the next write throws, and the
            // catch returns false.
            outputStream = dataConnection
            var out: OutputStream = ProgressOutputStream(dataConnection,fileSize)

            val buffer = ByteArray(1024)
            var read: Int
            while ((input.read(buffer).also { read = it }) >= 0) {
                if (running) {
                    out.write(buffer,0,read)
                    // Example: a lastReportedPercent of 50 gives (99*0.5).toInt() = 49; 100 is
                    // reported only after the server confirms.
                    val percent = (out as ProgressOutputStream).lastReportedPercent.toInt()
                    callbackWith.onSuccess((99*(percent/100f)).toInt())
                } else {
                    outputStream = null
                    out.close()
                    input.close()
                    Logger.getDefault().debug("stopUpgrade")
                    throw IOException("File upload failed.(stopUpgrade)")
                }
            }
            outputStream = null

            out.flush()
            out.close()

            input.close()

            // Poll the server reply for up to one minute until the transfer is confirmed
            val now = System.currentTimeMillis()
            var isOk = false
            while (true) {
                if (System.currentTimeMillis() - now > 1000 * 60) {
                    break
                }

                if (!running) {
                    throw IOException("File upload failed.(stopUpgrade)")
                }
                Thread.sleep(500)

                try {
                    // storeFileStream returns only after a preliminary 1xx reply, so getReply is
                    // needed to read the final one. A read error is logged and the next round
                    // tries again.
                    val i = ftpClient.getReply()
                    Logger.getDefault().debug("reply:$i")
                } catch (e: Exception) {
                    Logger.getDefault().debug("reply err:$e")
                }

                Logger.getDefault().debug(ftpClient.replyString)
                if (FTPReply.isPositiveCompletion(ftpClient.replyCode)) {
                    isOk = true
                    break
                }
            }
            if (!isOk) {
                throw IOException("File upload failed.(Timeout)")
            }
            callbackWith.onSuccess(100)
            return true
        } catch (e: Exception) {
            Logger.getDefault().error("传输失败:$e")
            outputStream = null
        }
        return false
    }
}
