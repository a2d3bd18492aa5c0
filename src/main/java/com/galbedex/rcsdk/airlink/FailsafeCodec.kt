/*
 * Converts failsafe channel values between a LostSBUSValues and AT+SBUS text commands. decode
 * takes the outermost {...} block of the reply and reads a "Failsafe" JSON array into channels 1
 * to 16 in order. getRequest asks with "AT+SBUS -?". encode writes all 16 channels back in one
 * "AT+SBUS -s" line that ends in CRLF.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.LostSBUSValues
import org.json.JSONObject

class FailsafeCodec : MessageCodec<LostSBUSValues> {
    override fun decode(bytes: ByteArray): LostSBUSValues {
        val lostSBUSValues = LostSBUSValues()
        var j = String(bytes).trim()
        if (j.contains("{") && j.contains("}")) {
            // Drops everything before the first '{' and after the last '}', so "x{...}y" keeps
            // only "{...}".
            j = j.substring(j.indexOf("{"), j.lastIndexOf("}") + 1)
            try {
                val obj = JSONObject(j)
                if (obj.has("Failsafe")) {
                    val array = obj.getJSONArray("Failsafe")
                    // Setters run in channel order. If the array has fewer than 16 entries, getInt
                    // throws partway through, the catch swallows it, and the object is returned
                    // with only the channels read so far.
                    lostSBUSValues.setChan1(array.getInt(0))
                    lostSBUSValues.setChan2(array.getInt(1))
                    lostSBUSValues.setChan3(array.getInt(2))
                    lostSBUSValues.setChan4(array.getInt(3))
                    lostSBUSValues.setChan5(array.getInt(4))
                    lostSBUSValues.setChan6(array.getInt(5))
                    lostSBUSValues.setChan7(array.getInt(6))
                    lostSBUSValues.setChan8(array.getInt(7))
                    lostSBUSValues.setChan9(array.getInt(8))
                    lostSBUSValues.setChan10(array.getInt(9))
                    lostSBUSValues.setChan11(array.getInt(10))
                    lostSBUSValues.setChan12(array.getInt(11))
                    lostSBUSValues.setChan13(array.getInt(12))
                    lostSBUSValues.setChan14(array.getInt(13))
                    lostSBUSValues.setChan15(array.getInt(14))
                    lostSBUSValues.setChan16(array.getInt(15))
                    return lostSBUSValues
                }
            } catch (_: java.lang.Exception) {
            }
        }
        // Reached when the text has no braces, has no Failsafe key, or fails to parse. The result
        // is a fresh LostSBUSValues or a partly filled one.
        return lostSBUSValues
    }

    override fun getRequest() = "AT+SBUS -?\r\n".toByteArray()
    override fun encode(t: LostSBUSValues?): ByteArray {
        // A null argument becomes a default set with channels 1 to 4 at 1500 and channel 5 at
        // 1300. Channels 6 to 16 keep whatever LostSBUSValues starts with.
        val tmp = if(t==null){
            LostSBUSValues().apply {
                setChan1(1500)
                setChan2(1500)
                setChan3(1500)
                setChan4(1500)
                setChan5(1300)
            }
        }    else{t}
        // Values are joined with ", " inside the array, giving a line like AT+SBUS
        // -s{"Failsafe":[1500, 1500, ...]} followed by CRLF.
        val sb = StringBuilder()
        sb.append("AT+SBUS -s{\"Failsafe\":[")
        sb.append(tmp.getChan1()).append(", ")
        sb.append(tmp.getChan2()).append(", ")
        sb.append(tmp.getChan3()).append(", ")
        sb.append(tmp.getChan4()).append(", ")
        sb.append(tmp.getChan5()).append(", ")
        sb.append(tmp.getChan6()).append(", ")
        sb.append(tmp.getChan7()).append(", ")
        sb.append(tmp.getChan8()).append(", ")
        sb.append(tmp.getChan9()).append(", ")
        sb.append(tmp.getChan10()).append(", ")
        sb.append(tmp.getChan11()).append(", ")
        sb.append(tmp.getChan12()).append(", ")
        sb.append(tmp.getChan13()).append(", ")
        sb.append(tmp.getChan14()).append(", ")
        sb.append(tmp.getChan15()).append(", ")
        sb.append(tmp.getChan16())
        sb.append("]}\r\n")
        return sb.toString().toByteArray()
    }
}
