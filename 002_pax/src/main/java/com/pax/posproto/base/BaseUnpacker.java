package com.pax.posproto.base;

import java.util.regex.Pattern;

/**
 * Field access in separator-delimited commands.
 */
public class BaseUnpacker {

    /**
     * Returns n fields from the index-th (0-based) of src split by sep, joined again by sep;
     * empty when src has no such field.
     */
    public static String elementAt(String src, String sep, int index, int n) {
        String[] fields = src.split(Pattern.quote(sep), -1);
        if (index < 0 || index >= fields.length || n < 1) {
            return "";
        }
        StringBuilder sb = new StringBuilder(fields[index]);
        for (int i = index + 1; i < Math.min(fields.length, index + n); i++) {
            sb.append(sep).append(fields[i]);
        }
        return sb.toString();
    }
}
