/*
 * Pairs each pin pad mode with its fixed posLinkType string code.
 */
package io.mpos.accessories.pax.poslink.api.model

enum class PosLinkPinPadType(val posLinkType: String) {
    Normal("0"),
    AccessibilityMode("2"),
}
