/*
 * Holds a command name and its string arguments, which are returned exactly as stored.
 */
package com.galbedex.rcsdk.async

import java.util.Arrays

class ParsedResponse(private val cmd: String, private val args: Array<String>) {
    fun cmd() = cmd

    fun args() = args

    override fun toString(): String {
        return "SDKCmd(cmd='$cmd', args=${Arrays.toString(args)})"
    }
}
