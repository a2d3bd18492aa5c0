package com.galbedex.rcsdk.async

/**
 * Hosts, ports, device paths and frame constants of the links. Hosts default to loopback and can
 * be set with the system property rcsdk.host.NAME, ports with rcsdk.port.NAME and device paths
 * with rcsdk.dev.NAME (NAME as in the member, e.g. rcsdk.dev.hsPort2).
 */
object ConnectionDefaults {
    private fun host(name: String): String = System.getProperty("rcsdk.host.$name", "127.0.0.1")
    private fun port(name: String, def: Int): Int = Integer.getInteger("rcsdk.port.$name", def)
    private fun dev(name: String, def: String): String = System.getProperty("rcsdk.dev.$name", def)

    /** Header of the binary RC frames the SDK sends: header, command, length, payload, XOR. */
    val magicBytesA: ByteArray get() = byteArrayOf(0x55, 0xAA.toByte(), 0x52, 0x43)

    /** Header of the frequency-list frames, laid out like magicBytesA frames. */
    val magicBytesB: ByteArray get() = byteArrayOf(0x55, 0xAA.toByte(), 0x46, 0x51)

    /**
     * Header the RC frame decoder looks for in the RC's replies. The decoded frames are read at
     * magicBytesA offsets, so the replies carry the same header.
     */
    val magicBytesC: ByteArray get() = byteArrayOf(0x55, 0xAA.toByte(), 0x52, 0x43)

    /** States of the RC frame decoder: looking for the header, then the type, then the length. */
    val headerState = 0
    val typeState = 10
    val lengthState = 20

    /** Range of the absolute RC signal value mapped to 100..0 % (H16). */
    val h16SignalMin = 40
    val h16SignalMax = 100

    /** Range of the absolute RC signal value mapped to 100..0 % (H20). */
    val h20SignalMin = 96
    val h20SignalMax = 130

    // air-link module, TCP AT port
    val airLinkRcHost get() = host("airLinkRcHost")
    val airLinkSkyHost get() = host("airLinkSkyHost")
    val port5051 get() = port("port5051", 5051)

    // H20: RC AT channel hostA66B:rcPort, air module hostA101C:port5051C
    val hostA66B get() = host("hostA66B")
    val hostA101C get() = host("hostA101C")
    val port5051C get() = port("port5051C", 5051)

    // G-series UDP channels: RC MCU, GR03 and TR01 sky AT ports
    fun rcHost() = host("rcHost")
    fun rcPort() = port("rcPort", 5060)
    fun gr03Host() = host("gr03Host")
    fun gr03Port() = port("gr03Port", 5061)
    fun tr01Host() = host("tr01Host")
    fun tr01Port() = port("tr01Port", 5062)

    // H12Pro UDP: bind port C, sky at hostC:portE, air-link RC at hostB:portD
    fun getRemoteHostB() = host("remoteHostB")
    fun getRemoteHostC() = host("remoteHostC")
    fun getRemotePortC() = port("remotePortC", 5063)
    fun getRemotePortD() = port("remotePortD", 5064)
    fun getRemotePortE() = port("remotePortE", 5065)

    // serial ports of the RC
    fun getHsPort0() = dev("hsPort0", "/dev/ttyHS0")
    fun getHsPort1() = dev("hsPort1", "/dev/ttyHS1")
    fun getHsPort2() = dev("hsPort2", "/dev/ttyHS2")
    fun getHsPort0B() = dev("hsPort0B", "/dev/ttyHS0")
    val msmPort1B get() = dev("msmPort1B", "/dev/ttyMSM1")
    val msmPort2B get() = dev("msmPort2B", "/dev/ttyMSM2")
    fun getHsBaud0() = 115200
    fun getHsBaud1() = 921600
    fun getBaud57600() = 57600
    fun getBaud115200D() = 115200
    val baud115200B = 115200
    val baud115200C = 115200

    // H16 local sockets
    val uart3AppName get() = dev("uart3AppName", "rcsdk_uart3")
    val uart3EndpointName get() = dev("uart3EndpointName", "uart3")
    val uart0AppName get() = dev("uart0AppName", "uart0")

    /** Login of the H20/H30 AT channels (AT+AUTH=A,B). */
    val passwordA = System.getProperty("rcsdk.passwordA", "admin")
    val passwordB = System.getProperty("rcsdk.passwordB", "admin")

    /** Pairing key written by AT^DAPI on H30. */
    val aesKeyDefault = System.getProperty("rcsdk.aesKey", "00000000000000000000000000000000")

    // remote file names of a sky upgrade
    val upgradePkgName = "update.pkg"
    val updateZipName = "update.zip"

    class SdkConfig(val ar8030HelperSocketPort: Int?)

    /** The AR8030 helper's socket port, when rcsdk.port.ar8030Helper is set. */
    fun sdkConfig(): SdkConfig? = Integer.getInteger("rcsdk.port.ar8030Helper")?.let { SdkConfig(it) }
}
