package com.pax.gl.commhelper.impl;

/**
 * Byte conversions used in logs and frame headers.
 */
class Convert {

    /**
     * Byte order of a multi-byte number.
     */
    enum EEndian {
        LITTLE_ENDIAN,
    }

    private static final Convert INSTANCE = new Convert();
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Convert() {
    }

    static Convert getInstance() {
        return INSTANCE;
    }

    /**
     * @return two hex digits per byte, for example {0x12, (byte) 0xAB} gives "12AB"; "" for null
     */
    String bcdToStr(byte[] b) {
        if (b == null) {
            return "";
        }
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            out[i * 2] = HEX[(b[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[b[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * @return the 4-byte int at b[offset..offset+3], least significant byte first
     */
    int intFromByteArray(byte[] b, int offset, EEndian endian) {
        int ret = 0;
        for (int i = 0; i < 4; i++) {
            ret = (ret << 8) | (b[offset + 3 - i] & 0xFF);
        }
        return ret;
    }
}
