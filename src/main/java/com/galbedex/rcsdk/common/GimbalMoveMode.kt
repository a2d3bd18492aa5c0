package com.galbedex.rcsdk.common

/**
 * Speed mode of the RC-button gimbal control. C10 only passes it through; the tree names no
 * constant.
 */
enum class GimbalMoveMode
