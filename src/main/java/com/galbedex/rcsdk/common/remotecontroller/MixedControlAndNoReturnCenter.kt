/*
 * Two flags: ch1 and ch2 mixed control, and ch3 no return to center.
 */
package com.galbedex.rcsdk.common.remotecontroller

data class MixedControlAndNoReturnCenter(val ch1ch2MixedControl: Boolean, val ch3NoReturnCenter: Boolean)
