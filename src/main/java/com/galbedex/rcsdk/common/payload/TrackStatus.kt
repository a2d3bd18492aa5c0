/*
 * Tracking state in AI camera target reports: Tracking or Stop.
 */
package com.galbedex.rcsdk.common.payload

enum class TrackStatus {
    Tracking,
    Stop
}
