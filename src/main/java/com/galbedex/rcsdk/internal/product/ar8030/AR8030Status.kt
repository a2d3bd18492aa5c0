package com.galbedex.rcsdk.internal.product.ar8030

/** Link status per slot (1 or 2: linked) and the module's MAC. */
class AR8030Status(val link_status_state: IntArray, val mac: String?)
