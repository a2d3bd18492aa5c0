/*
 * Reply of get_band_info: the auto flag and the band code.
 */
package com.galbedex.rcsdk.internal.product.ar8030

class AR8030BandInfo(val isAutoMode: Boolean, val band: Int)
