/*
 * Serializes a command and its arguments as a JSON object with keys "cmd" and "args", and parses
 * such bytes back into a ParsedResponse. Text is converted with the platform default charset in
 * both directions.
 */
package com.galbedex.rcsdk.async

import org.json.JSONArray
import org.json.JSONObject

object CommandBuilder {
    private const val cmdKey = "cmd"
    private const val argsKey = "args"

    fun encodeCommand(cmd: ParsedResponse): ByteArray {
        val root = JSONObject()
        root.put(cmdKey, cmd.cmd())

        // The "args" key is omitted when there are no arguments; parse treats a missing key as an
        // empty array, so both forms round-trip.
        if (cmd.args().isNotEmpty()) {
            val argsArray = JSONArray()
            for (arg in cmd.args()) {
                argsArray.put(arg)
            }
            root.put(argsKey, argsArray)
        }
        return root.toString().toByteArray()
    }

    fun encode(cmd: String, vararg args: String): ByteArray {
        return encodeCommand(ParsedResponse(cmd, args.toList().toTypedArray()))
    }

    fun parse(byteArray: ByteArray): ParsedResponse {
        return try {
            val json = JSONObject(String(byteArray))
            val cmd = json.getString(cmdKey)
            var args: Array<String> = emptyArray()
            if (json.has(argsKey)) {
                val argsArray = json.getJSONArray(argsKey)
                args = Array(argsArray.length()) { i -> argsArray.getString(i) }
            }
            ParsedResponse(cmd, args)
        } catch (e: Exception) {
            ParsedResponse("", emptyArray())
        }
    }
}
