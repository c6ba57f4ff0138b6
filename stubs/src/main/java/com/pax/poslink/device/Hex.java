/*
 * Stand-in helper of the terminal stand-in: hex and BCD conversions of its card data.
 */
package com.pax.poslink.device;

import java.nio.charset.StandardCharsets;

final class Hex {

    private Hex() {
    }

    static String of(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    static byte[] bytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    static String ascii(String text) {
        return of(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Digits right-aligned in n BCD digits (left zero-filled). */
    static String numeric(String digits, int n) {
        StringBuilder sb = new StringBuilder(digits);
        while (sb.length() < n) {
            sb.insert(0, '0');
        }
        return sb.substring(sb.length() - n);
    }

    /** Digits packed as compressed numeric, padded with F to whole bytes. */
    static String compressed(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }

    static boolean digits(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }
}
