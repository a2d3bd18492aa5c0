package com.galbedex.rcsdk.common.payload

/**
 * The two "a.b.c" version strings the AI camera reports.
 */
data class AIVersion(val version1: String, val version2: String)
