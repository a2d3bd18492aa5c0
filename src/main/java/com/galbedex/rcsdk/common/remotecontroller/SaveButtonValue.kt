package com.galbedex.rcsdk.common.remotecontroller

/**
 * One flag per RC key, key1 to key8.
 */
class SaveButtonValue {
    var key1: Boolean = false
    var key2: Boolean = false
    var key3: Boolean = false
    var key4: Boolean = false
    var key5: Boolean = false
    var key6: Boolean = false
    var key7: Boolean = false
    var key8: Boolean = false
}
