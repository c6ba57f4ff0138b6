/*
 * String helpers for the protocol layer: emptiness and lenient int parsing, counting
 * non-overlapping occurrences, converting between hex text and bytes, and replacing a first
 * occurrence.
 */
package com.pax.posproto.utils;

public class PaxStringUtil {
    /**
     * Lowercase digit table indexed by a nibble value from 0 to 15. bytes2hexStr uses it to build
     * its output.
     */
    public static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * Returns 0 for any text Integer.parseInt rejects, null included, so a real "0" and bad input
     * give the same result.
     */
    public static int parseInt(String src) {
        int num;
        try {
            num = Integer.parseInt(src);
        } catch (NumberFormatException e) {
            num = 0;
        }
        return num;
    }

    /**
     * Counts non-overlapping matches because index jumps past each match; "aaaa" with rule "aa"
     * gives 2, not 3. Returns 0 when either argument is null or only whitespace.
     */
    public static int getCount(String content, String rule) {
        if (content == null || rule == null || "".equals(content.trim()) || "".equals(rule.trim())) {
            return 0;
        }

        int count = 0;
        int index = 0;
        while ((index = content.indexOf(rule, index)) != -1) {
            index = index + rule.length();
            count++;
        }
        return count;
    }

    /**
     * Removes spaces, turns each hex pair into a byte, then decodes the bytes as UTF-8. For
     * example, "48 69" becomes bytes 0x48 0x69, giving "Hi". Sizing by length / 2 drops an odd
     * trailing digit, and a non-hex pair returns null.
     */
    public static String hexStringToString(String s) {
        if (s == null || s.equals("")) {
            return null;
        }
        s = s.replace(" ", "");
        byte[] baKeyword = new byte[s.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(
                        s.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        try {
            // If decoding throws, s still holds the space-stripped hex input, and that is what
            // gets returned.
            s = new String(baKeyword, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;

    }

    /**
     * Left-pads odd-length input, so "abc" becomes "0abc" and gives bytes 0x0a 0xbc. A non-hex
     * character throws NumberFormatException.
     */
    public static byte[] hexStr2bytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        char[] c = hex.toCharArray();
        byte[] b = new byte[c.length / 2];

        for (int i = 0; i < b.length; i++) {
            int pos = i * 2;
            b[i] = (byte) (Integer.parseInt(String.valueOf(new char[]{c[pos], c[pos + 1]}), 16));
        }
        return b;
    }

    /**
     * Emits two lowercase digits per byte, high nibble first. Masking with 15 after the shift
     * discards the sign-extension bits, so (byte) 0xF0 gives "f0". An empty array returns null
     * rather than "".
     */
    public static String bytes2hexStr(byte[] b) {
        if (b.length == 0) {
            return null;
        } else {
            char[] digest_char = new char[b.length * 2];

            for (int i = 0; i < b.length; ++i) {
                digest_char[i * 2] = HEX_DIGITS[b[i] >>> 4 & 15];
                digest_char[i * 2 + 1] = HEX_DIGITS[b[i] & 15];
            }

            return new String(digest_char);
        }
    }

    /**
     * Replaces only the first occurrence of target, unlike String.replace. For example, src
     * "a-b-c" with target "-" and replacement "+" gives "a+b-c". When target is absent, src is
     * returned unchanged.
     */
    public static String replace(String src, CharSequence target, CharSequence replacement) {
        String tgt = target.toString();
        String rep = replacement.toString();
        int index = src.indexOf(tgt);
        if (index == -1) {
            return src;
        }

        if (index + tgt.length() > src.length()) {
            return src;
        }
        StringBuilder d = new StringBuilder();
        String pre = src.substring(0, index);
        String post = src.substring(index + tgt.length());

        d.append(pre).append(rep).append(post);

        return d.toString();
    }
}
