package com.galbedex.rcsdk.async

import java.util.Arrays

/**
 * A plain class, so equality is by identity; toString prints args by content.
 */
class ParsedResponse(val cmd: String, val args: Array<String>) {
    override fun toString(): String {
        return "SDKCmd(cmd='$cmd', args=${Arrays.toString(args)})"
    }
}
