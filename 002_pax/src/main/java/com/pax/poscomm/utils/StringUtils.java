/*
 * Small string helpers for emptiness, digit-only checks and counting non-overlapping occurrences
 * of a substring.
 */
package com.pax.poscomm.utils;

import android.support.annotation.Keep;

@Keep
public class StringUtils {

    // Check a string is empty or not
    public static boolean isEmpty(String s) {
        if (s == null || s.length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNumStr(String s) {
        boolean b = false;
        if (!isEmpty(s)) {
            // The pattern allows only ASCII digits, so "-1" and "1.5" give false; null or empty
            // input also gives false.
            b = s.matches("^[0-9]*$");
        }
        return b;
    }

    public static int count(String str, String key) {
        int length = str.length();
        // Counts by removed length: "abab" with "ab" gives (4 - 0) / 2 = 2. An empty key divides
        // by zero and throws ArithmeticException.
        return (length - str.replace(key, "").length()) / key.length();
    }

    public static int getCount(String input, String keyword) {
        if (input == null || keyword == null ||
                "".equals(input) || "".equals(keyword)) {
            return 0;
        }

        int count = 0;
        // index to continue searching from
        int fromIndex = 0;
        // index of keyword in source text
        int indexAt;

        // Each search resumes after the previous match, so "aaa" with "aa" counts 1, not 2.
        while ((indexAt = input.indexOf(keyword, fromIndex)) != -1) {
            fromIndex = indexAt + keyword.length();
            count++;
        }

        return count;
    }
}
