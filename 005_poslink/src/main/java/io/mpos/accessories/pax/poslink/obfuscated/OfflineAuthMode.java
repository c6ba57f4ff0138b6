/*
 * Defines five offline authorization modes, each paired with a fixed digit code from "0" to "4".
 */
package io.mpos.accessories.pax.poslink.obfuscated;

public enum OfflineAuthMode {
        DISALLOW("0"),
        AUTOMATIC_OFFLINE("1"),
        AUTOMATIC_ONLINE("2"),
        AUTOMATIC_BOTH("3"),
        ALLOW_BOTH("4");

        private final String code;

        OfflineAuthMode(String code) {
            this.code = code;
        }

        /**
         * Returns the digit string from the constant's declaration, not its name or ordinal; for
         * example, AUTOMATIC_BOTH gives "3".
         */
        public final String getCode() {
            return code;
        }
    }
