/*
 * Checks IPv4 text syntax only; nothing is resolved or contacted.
 */
package com.galbedex.rcsdk.async

object IpValidator {
    /** Dotted IPv4 address: four decimal parts 0..255. */
    fun isValid(ip: String): Boolean {
        val parts = ip.split(".")
        return parts.size == 4 && parts.all { p ->
            p.isNotEmpty() && p.length <= 3 && p.all { it in '0'..'9' } && p.toInt() <= 255
        }
    }
}
