/*
 * Enumerates the components an upgrade can target, with UNKNOWN listed first.
 */
package com.galbedex.rcsdk.common.upgrade

/**
 * Updatable components.
 */
enum class ComponentType {
    UNKNOWN,
    G12AIRLINK,
    GR03_MCU,
    GR03_SOC,
    YL20_SOC,
    TR01_SOC,
    TR01_AP,
    TR01_DEV,
    RC,
    S10
}
