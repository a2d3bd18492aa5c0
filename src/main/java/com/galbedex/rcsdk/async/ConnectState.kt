/*
 * Holds a CommManager key's last connect outcome; NONE is set after a disconnect.
 */
package com.galbedex.rcsdk.async

enum class ConnectState {
    SUCCESS,
    FAIL,
    NONE
}
