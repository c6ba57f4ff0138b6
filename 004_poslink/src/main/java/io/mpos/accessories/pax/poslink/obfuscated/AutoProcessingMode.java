/*
 * Enumerates five processing modes, each holding a fixed one-digit text code from "0" to "4",
 * which getValue returns unchanged.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

public enum AutoProcessingMode {
    DISALLOW("0"),
    AUTOMATIC_OFFLINE("1"),
    AUTOMATIC_ONLINE("2"),
    AUTOMATIC_BOTH("3"),
    ALLOW_BOTH("4");

    private final String value;

    AutoProcessingMode(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
