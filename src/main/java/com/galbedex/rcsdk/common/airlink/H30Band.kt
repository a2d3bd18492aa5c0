/*
 * H30 band choices: Band1D4G, Band2D4G, BandMain2D4G, or UNKNOWN.
 */
package com.galbedex.rcsdk.common.airlink

enum class H30Band {
    Band1D4G,
    Band2D4G,
    BandMain2D4G,
    UNKNOWN
}
