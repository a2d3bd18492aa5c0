/*
 * Image flip choices: none, horizontal, vertical, both, or UNKNOWN.
 */
package com.galbedex.rcsdk.common.payload

enum class FlipMode {
    None,
    Horizontal,
    Vertical,
    Horizontal_And_Vertical,
    UNKNOWN
}
