/*
 * Writes and reads the power default settings for the sky or RC side as seven ordered arguments:
 * min, max, is_auto as 1/0, auto_init, auto_reset, manu_init and manu_reset. decode expects the
 * same seven after a leading status argument.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.PowerDefValue

class PowerDefValueCodec(private val remote: Boolean) : MessageCodec<PowerDefValue> {
    override fun encode(value: PowerDefValue?): ByteArray {
        if(value == null) return ByteArray(0)
        var commandName = if(remote){
            "CMD_AIRLINK_SKY_SET_POWER_DEF_VALUE"
        }else{
            "CMD_AIRLINK_RC_SET_POWER_DEF_VALUE"
        }
        // A value that matches PowerDefValue.RESET field by field is sent as seven "255" arguments
        // instead of its own fields. The reset marker on the wire therefore stays fixed whatever
        // numbers RESET holds.
        if((value.min ==  PowerDefValue.RESET.min && value.max == PowerDefValue.RESET.max
                && value.is_auto == PowerDefValue.RESET.is_auto && value.auto_init == PowerDefValue.RESET.auto_init
                && value.auto_reset == PowerDefValue.RESET.auto_reset&& value.manu_init== PowerDefValue.RESET.manu_init
                && value.manu_reset == PowerDefValue.RESET.manu_reset)){
            return CommandBuilder.encode(commandName, "255", "255", "255","255","255", "255","255")
        }
        else {
            return CommandBuilder.encode(
                commandName,
                "${value.min}",
                "${value.max}",
                "${value.is_auto.run { if (this) 1 else 0 }}",
                "${value.auto_init}",
                "${value.auto_reset}",
                "${value.manu_init}",
                "${value.manu_reset}"
            )
        }
    }

    override fun getRequest(): ByteArray {
        var commandName = if(remote){
            "CMD_AIRLINK_SKY_GET_POWER_DEF_VALUE"
        }else{
            "CMD_AIRLINK_RC_GET_POWER_DEF_VALUE"
        }
        return CommandBuilder.encode(commandName)
    }

    override fun decode(bytes: ByteArray): PowerDefValue {
        val parse = CommandBuilder.parse(bytes)
        val fields = parse.args()
        // Argument 0 acts as a status: any value other than 1, including a non-numeric one,
        // returns the default of all -1 with is_auto false.
        val first = fields[0].toIntOrNull() ?: -1
        if(first != 1){
            return PowerDefValue(-1,-1 ,  false ,-1 ,-1 , -1 , -1)
        }
        // Each numeric field falls back to -1 when it does not parse, so one bad argument does not
        // fail the decode. Elvis binds tighter than ==, so is_auto is true only when argument 3
        // parses to 1. A reply with fewer than eight arguments still throws on indexing.
        var powerDefValue = PowerDefValue(
            fields[1].toIntOrNull() ?: -1 ,
            fields[2].toIntOrNull() ?: -1,
            fields[3].toIntOrNull() ?: 0 == 1,

            fields[4].toIntOrNull() ?: -1,
            fields[5].toIntOrNull() ?: -1,
            fields[6].toIntOrNull() ?: -1,
            fields[7].toIntOrNull() ?: -1
        )
        return powerDefValue
    }
}
