package com.pax.poscomm.utils;

import android.support.annotation.Keep;

import java.util.Arrays;
import java.util.Base64;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks).
 */
@Keep
public class BASE64Encoder {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Encodes len bytes from offset; a negative len throws IllegalArgumentException.
     */
    public static String encode(byte[] data, int offset, int len) {
        return encode(Arrays.copyOfRange(data, offset, offset + len));
    }
}
