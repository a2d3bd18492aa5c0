/*
 * Four connection phases: idle, connecting, connected, or failed.
 */
package com.galbedex.rcsdk.link

enum class ConnectState {
    NONE,
    CONNECTING,
    CONNECTED,
    CONNECTFAIL
}
