/*
 * Enumerates twelve CVM modes, each holding an int code from 1 to 12 in declaration order.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

public enum CvmMode {
    ALL(1),
    NO_CVM_AND_ONLINE_PIN_DISABLED(2),
    ONLINE_PIN_DISABLED(3),
    NO_CVM_DISABLED(4),
    ONLY_SIGNATURE(5),
    ONLY_NO_CVM(6),
    SIGNATURE_DISABLED(7),
    ONLY_NO_CVM_AND_SIGNATURE(8),
    UNATTENDED_SIGNATURE_DISABLED(9),
    UNATTENDED_SIGNATURE_AND_NO_CVM_DISABLED(10),
    UNATTENDED_ONLY_ONLINE_PIN(11),
    UNATTENDED_SIGNATURE_AND_ONLINE_PIN_DISABLED(12);

    private final int code;

    CvmMode(int code) {
        this.code = code;
    }

    /**
     * Converts the stored int to decimal text with no zero padding, so ALL gives "1" and the last
     * constant gives "12".
     */
    public final String getCodeText() {
        return String.valueOf(code);
    }
}
