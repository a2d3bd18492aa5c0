/*
 * Drives a pairing sequence over two links: AT commands and their text replies on AIRLINK_RC, and
 * binary key frames on AIRLINK_SKY. The state field moves from READ_KEY through RESET_KEY,
 * CHECK_CONNECT and SAVE_KEY to SUCCESS as handleResponse sees ^DAPI, OK and ^DIPANI lines, while
 * handleSkyFrame reacts to the SKY acknowledgement of the new key. Two runnables on the main
 * looper share this state: one resends the key frame every 3 s, and the other aborts everything
 * after TIMEOUT_MS. The sequence ends in complete or onError on the PairingHandler.
 */
package com.galbedex.rcsdk.link2

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.common.error.SkyException

internal class KeyManager2(private val keyCall: PairingHandler) {

    companion object {
        /**
         * 3 × 60 × 1000 = 180000 ms, counted from startKeyReset.
         */
        const val TIMEOUT_MS = 3 * 60 * 1000L
    }

    private enum class State {
        NONE,
        READ_KEY,       // 查询 DAPI
        RESET_KEY,      // 设置默认 DAPI 并重启生效
        CHECK_CONNECT,  // 开启 DAPR，等待 ^DIPANI 连接状态
        CONNECT_SKY,
        SAVE_KEY,       // 写入新 key 并同步到 AIRLINK_SKY + DAPR=0
        SUCCESS,        // 最终成功
    }

    private var state = State.NONE
    /**
     * Holds the 16-digit key made in CHECK_CONNECT; both sendKeyFrame and the later applyKey use
     * it.
     */
    private var key: String = ""

    /**
     * True until the SKY side acknowledges the key frame. It is written from onReceive's thread
     * and read by the main-looper runnable.
     */
    @Volatile
    private var respFlag: Boolean = false
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Reposts itself every 3000 ms whether or not respFlag is set, and resends the key frame only
     * while respFlag is true. It stops only through removeCallbacks, on timeout or on success.
     */
    private val checkConnectRunnable = object : Runnable {
        override fun run() {
            if (respFlag) {
                mHandler.postDelayed(this, 3000L)
                sendKeyFrame(key)
            } else {
                mHandler.postDelayed(this, 3000L)
            }
        }
    }
    /**
     * Armed only in startKeyReset. When it fires, it stops the resend loop and returns the state
     * to NONE, so later RC lines are no longer handled.
     */
    private val timeoutRunnable = Runnable {
        mHandler.removeCallbacks(checkConnectRunnable)
        state = State.NONE
        keyCall.onError(SkyException(0, "ERROR"))
    }

    fun startKeyReset() {
        state = State.RESET_KEY
        val value = ConnectionDefaults.aesKeyDefault
        applyKey(value)
        mHandler.postDelayed(timeoutRunnable, TIMEOUT_MS)
    }

    fun start() {
        queryKey()
    }

    fun onReceive(linkType: LinkType, bytes: ByteArray, size: Int) {
        when (linkType) {
            LinkType.AIRLINK_RC -> {
                // Only the first size bytes are decoded.
                val datas = ByteArray(size).also {
                    System.arraycopy(bytes, 0, it, 0, size)
                }
                val result = String(datas)
                // One chunk may carry several lines. Each line is handled in turn, empty ones
                // included, up to the key query reply.
                val list = result.split("\r\n")
                // In NONE or SUCCESS no line reaches handleResponse, so late replies cannot
                // restart the sequence.
                val noneades = state == State.SUCCESS || state == State.NONE
                if (!noneades) {
                    for (str in list) {
                        val before = state
                        handleResponse(str)
                        // The rest of the chunk still belongs to the query, not to the reset.
                        if (before == State.READ_KEY && state != State.READ_KEY) break
                    }
                } else {
                    for (str in list) {
                        if (!TextUtils.isEmpty(str)) {
                            if (str == "OK") {
                            }
                        }
                    }
                }
            }
            LinkType.AIRLINK_SKY -> {
                handleSkyFrame(bytes)
            }
            else -> {}
        }
    }

    /**
     * Layout for magic length m: the magic bytes, then 0xC2 and 0x10, the key from index m+2, and
     * the checksum. With a 16-digit key the array is m+19 bytes long, so the checksum lands in the
     * last byte, m+18. A key longer than 16 bytes makes arraycopy throw.
     */
    private fun sendKeyFrame(key: String) {
        val datas = ByteArray(19 + ConnectionDefaults.magicBytesA.size)
        var i = ConnectionDefaults.magicBytesA.size
        System.arraycopy(ConnectionDefaults.magicBytesA, 0, datas, 0, i)
        datas[i++] = 0xC2.toByte()
        datas[i++] = 0x10
        val keyBytes = key.toByteArray()
        System.arraycopy(keyBytes, 0, datas, i, keyBytes.size)
        datas[i + keyBytes.size] = CodecUtils.computeXorChecksum(datas)
        sendSky(datas)
    }

    /**
     * The three commands go out back to back without waiting for replies. In RESET_KEY the first
     * OK among their replies moves the state on, and later OKs fall through.
     */
    private fun applyKey(key: String) {
        val dapi = "AT^DAPI=\"$key\"\r\n"

        sendRc("AT+cfun=0\r\n".toByteArray(Charsets.UTF_8))
        sendRc(dapi.toByteArray(Charsets.UTF_8))
        sendRc("AT+cfun=1\r\n".toByteArray(Charsets.UTF_8))
    }

    private fun sendRc(datas: ByteArray) {
        SdkState.activeLink?.sendData(LinkType.AIRLINK_RC, datas)
    }

    private fun sendSky(datas: ByteArray) {
        SdkState.activeLink?.sendData(LinkType.AIRLINK_SKY, datas)
    }

    // 查询当前 DAPI
    private fun queryKey() {
        state = State.READ_KEY
        sendRc("AT^DAPI?\r\n".toByteArray(Charsets.UTF_8))
    }

    private fun setDaprEnabled(open: Boolean) {
        if (open) {
            sendRc("AT^DAPR=1\r\n".toByteArray(Charsets.UTF_8))
        } else {
            sendRc("AT^DAPR=0\r\n".toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Example: "^DIPANI: 0,1" gives " 0,1", then "1", then 1. Without a comma, "^DIPANI: 2" gives
     * 2. A non-number gives null, and the caller skips that line.
     */
    private fun parseDipaniFlag(response: String): Int? =
        response.substringAfter("^DIPANI:").substringAfterLast(',').trim().toIntOrNull()

    private fun handleResponse(response: String) {
        // The reply's value is not used: any ^DAPI line seen while querying starts the reset to
        // the default key.
        if (state == State.READ_KEY && response.contains("^DAPI:")) {
            val start = response.indexOf("^DAPI:") + "^DAPI:".length
            val end = response.indexOf("\r\n\r\n", start)
            startKeyReset()
            return
        }

        if (state == State.RESET_KEY && response.contains("OK")) {
            setDaprEnabled(true)
            state = State.CHECK_CONNECT
            return
        }

        if (state == State.CHECK_CONNECT && response.contains("^DIPANI:")) {
            // 取前缀后最后一个逗号字段作为状态值
            val flag = parseDipaniFlag(response) ?: return
            // A flag of 0 leaves the state at CHECK_CONNECT, which then waits for the next ^DIPANI
            // line.
            if (flag >= 1) {
                setDaprEnabled(false)
                state = State.SAVE_KEY
                key = CodecUtils.randomDigits(16)
                respFlag = true
                sendKeyFrame(key)
                mHandler.postDelayed(checkConnectRunnable, 3000L)
            }
            return
        }

        // Success depends only on a ^DIPANI flag of 1 or more; it does not check that the SKY
        // acknowledgement came first.
        if (state == State.SAVE_KEY && response.contains("^DIPANI:")) {
            val flag = parseDipaniFlag(response) ?: return
            if (flag >= 1) {
                // 通知配对成功
                setDaprEnabled(true)
                state = State.SUCCESS
                mHandler.removeCallbacks(timeoutRunnable)
                mHandler.removeCallbacks(checkConnectRunnable)
                keyCall.complete()
            }
        }
    }

    /**
     * The action byte is at index m and the two status bytes are at m+2 and m+3. A frame shorter
     * than m+4 bytes makes this throw out of onReceive.
     */
    private fun handleSkyFrame(datas: ByteArray) {
        val action = datas[ConnectionDefaults.magicBytesA.size]
        if (action == 0xc2.toByte()) {
            val realdata = ByteArray(2)
            val index = 2
            System.arraycopy(
                datas, ConnectionDefaults.magicBytesA.size + index, realdata, 0, realdata.size
            )
            // Stops the resends and writes the new key on the RC side; the state stays SAVE_KEY.
            if (realdata[0] == 'O'.code.toByte() && realdata[1] == 'K'.code.toByte()) {
                respFlag = false
                applyKey(key)
            }
        } else if (action == 0xD1.toByte()) {
            val realdata = ByteArray(2)
            val index = 2
            System.arraycopy(
                datas, ConnectionDefaults.magicBytesA.size + index, realdata, 0, realdata.size
            )
        }
    }
}
