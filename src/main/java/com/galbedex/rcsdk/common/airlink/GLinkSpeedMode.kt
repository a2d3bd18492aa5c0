package com.galbedex.rcsdk.common.airlink

/**
 * Link speed mode; AirLinkController reads 1 as UPLOAD, 2 as DOWNLOAD and anything else as NORMAL.
 */
enum class GLinkSpeedMode(val value: Int) {
    NORMAL(0),
    UPLOAD(1),
    DOWNLOAD(2);

    companion object {
        fun find(value: Int): GLinkSpeedMode = entries.firstOrNull { it.value == value } ?: NORMAL
    }
}
