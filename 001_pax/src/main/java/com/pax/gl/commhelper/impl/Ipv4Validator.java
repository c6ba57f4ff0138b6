package com.pax.gl.commhelper.impl;

/**
 * Checks for a dotted-quad IPv4 literal: exactly four decimal parts of one to three digits, each
 * 0..255, such as "192.168.0.1".
 */
class Ipv4Validator {

    private static final Ipv4Validator INSTANCE = new Ipv4Validator();

    private Ipv4Validator() {
    }

    static Ipv4Validator getInstance() {
        return INSTANCE;
    }

    boolean isIpv4(String ip) {
        if (ip == null) {
            return false;
        }
        // -1 keeps trailing empty parts, so "1.2.3.4." has five parts and is refused.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
