/*
 * Lists the upgrade handshake steps in order, each with the command it sends and tests that sort
 * the device's reply. isOk defaults to true and isError to false; steps override them to match
 * exact replies or, through matchesBootReply, the version reply pattern.
 */
package com.galbedex.rcsdk.firmware

import java.util.regex.Pattern

enum class UpdateStep(val code: Int, val command: String) {
    NO(0, ""),
    VER(1, "AT+VER -?\r\n") {
        override fun isOk(txt: String): Boolean {
            // Rewriting -b1 to -b0 lets a version reply with either boot flag count as ok.
            return matchesBootReply(txt.replace("-b1", "-b0"), 0)
        }
    },
    UPDATE_VER1(1, "AT+VER -?\r\n") {
        override fun isOk(txt: String): Boolean {
            return matchesBootReply(txt.replace("-b1", "-b0"), 0)
        }
    },
    UPDATE_BOOT(2, "AT+VER -b1\r\n") {
        override fun isOk(txt: String): Boolean {
            return "AT+KEY\r" == txt
        }
    },
    UPDATE_KEY(3, "AT+VER -k123456\r\n") {
        override fun isOk(txt: String): Boolean {
            return "AT+OK\r" == txt
        }
    },
    UPDATE_WAIT(4, ""),
    UPDATE_VER2(5, "AT+VER -?\r\n") {
        // In the second version check, -b0 is the failure and -b1 the success.
        override fun isError(txt: String): Boolean {
            return matchesBootReply(txt, 0)
        }

        override fun isOk(txt: String): Boolean {
            return matchesBootReply(txt, 1)
        }
    },
    UPDATE_SEND(6, "AT+UPDATA -f") {
        override fun isError(txt: String): Boolean {
            return txt.contains("AT+ERR -n")
        }

        override fun isOk(txt: String): Boolean {
            return txt.contains("AT+OK -n")
        }
    };

    open fun isError(txt: String): Boolean {
        return false
    }

    open fun isOk(txt: String): Boolean {
        return true
    }

    /**
     * Drops the AT+OK prefix and every CR, then requires the rest to be exactly -b<i> -h<text>
     * -v<text>; for example, AT+OK -b1 -hX -v3\r matches with i = 1.
     */
    fun matchesBootReply(txt: String, i: Int): Boolean {
        if (txt.startsWith("AT+OK -b")) {
            val pattern = Pattern.compile("-b" + i + " -h(.*) -v(.*)")
            val s = txt.substring("AT+OK ".length)
            return pattern.matcher(s.replace("\r", "")).matches()
        }
        return false
    }
}
