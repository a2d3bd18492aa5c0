/*
 * Mutable IP and gateway pair. The public properties read and write the private constructor
 * values, and the data class equals and hashCode use those same values.
 */
package com.galbedex.rcsdk.aicamera

data class NetConfig(
    private var ip: String = "192.168.144.108",
    private var gateway: String = "192.168.144.11",
) {
    var ipAddress: String
        get() = ip
        set(value) {
            ip = value
        }

    var gatewayAddress: String
        get() = gateway
        set(value) {
            gateway = value
        }

    override fun toString(): String {
        return "T31CoreNetConfig(ip=$ip, gateway=$gateway)"
    }
}
