package com.galbedex.rcsdk.async

object VersionParser {

    /**
     * 从数字字符串提取版本号（仅返回整数部分）
     */
    fun parseVersion(version: String?): Int {
        // Uses the text before the first space and then before the first '.', e.g. "12 beta" and
        // "12.3" give 12; null or non-numeric text gives 0.
        return try {
            version!!.split(" ")[0].substringBefore('.').toInt()
        } catch (e: Exception) {
            0
        }
    }
}
