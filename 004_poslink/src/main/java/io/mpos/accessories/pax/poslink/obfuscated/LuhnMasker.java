/*
 * Hides card-number-like digits inside free text by overwriting them with '#'. maskLuhnNumbers
 * splits the input into maximal runs of consecutive digits and passes each run's bounds to
 * maskLuhnRange. maskLuhnRange masks 13 to 19 digit spans that begin with 2 to 6 and pass the Luhn
 * checksum. Non-digit characters and digit runs shorter than 13 are returned unchanged.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import java.util.HashSet;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;

public final class LuhnMasker {
    @NotNull
    public static final LuhnMasker INSTANCE;
    // First digits that a masked card number may start with
    public static final HashSet luhnCandidateDigits;

    static {
        INSTANCE = new LuhnMasker();
        // The set holds Character objects, so contains(chars[i]) matches after the char is
        // autoboxed.
        luhnCandidateDigits = new HashSet(CollectionsKt.mutableListOf(new Character[]{'2', '3', '4', '5', '6'}));
    }

    public static String maskLuhnNumbers(final String input) {
        final char[] charArray = input.toCharArray();
        int runStart = -1;
        final int length = input.length();
        int i = 0;
        while (i < length) {
            if (Character.isDigit(charArray[i])) {
                if (runStart == -1) {
                    runStart = i;
                }
            } else if (runStart != -1) {
                maskLuhnRange(charArray, runStart, i);
                runStart = -1;
            }
            ++i;
        }
        // A digit run that reaches the end of the input is never closed by a non-digit, so it is
        // flushed here.
        if (runStart != -1) {
            maskLuhnRange(charArray, runStart, input.length());
        }
        return new String(charArray);
    }

    // Replaces digit sequences of 13 to 19 characters that pass the Luhn check with '#'
    public static void maskLuhnRange(final char[] chars, final int start, final int end) {
        int i = start;
        // Start positions stop at end - 13 so that at least 13 digits remain after each one.
        for (; i <= end - 13; i++) {
            if (luhnCandidateDigits.contains(chars[i])) {
                // Lengths are tried from the longest (19, or fewer if the run is shorter) down to
                // 13. A valid 19-digit span is therefore masked whole, not as a shorter prefix.
                for (int candidateLength = RangesKt.coerceAtMost(19, end - i); 12 < candidateLength; candidateLength--) {
                    int checksum = 0;
                    for (int position = 0; position < candidateLength; position++) {
                        // Walks from the rightmost digit, where position 0 is the check digit;
                        // subtracting 48 turns '0'..'9' into 0..9. Example: "4111111111111111"
                        // gives 8 + 7×2 + 8×1 = 30, which is divisible by 10, so it is masked.
                        int digit = chars[i + candidateLength - position - 1] - 48;
                        if ((position & 0x1) == 0x1) {
                            digit *= 2;
                        }
                        // A doubled digit above 9 is reduced to the sum of its digits; for
                        // example, 7 becomes 14, and 14 - 9 = 5.
                        if (digit > 9) {
                            digit -= 9;
                        }
                        checksum += digit;
                    }
                    if (checksum % 10 == 0) {
                        ArraysKt.fill(chars, '#', i, i + candidateLength);
                        // Jumps to the last masked character so that the loop's i++ resumes right
                        // after the span. Masked spans never overlap.
                        i += candidateLength - 1;
                        break;
                    }
                }
            }
        }
    }
}
