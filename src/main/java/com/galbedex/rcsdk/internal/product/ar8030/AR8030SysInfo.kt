package com.galbedex.rcsdk.internal.product.ar8030

/** compile_time reads "MM/dd/yyyy HH:mm:ss" (see AirLinkController.parseCompileDate). */
class AR8030SysInfo(
    val uptime: String,
    val compile_time: String,
    val soft_ver: String,
    val hardware_ver: String,
    val firmware_ver: String
)
