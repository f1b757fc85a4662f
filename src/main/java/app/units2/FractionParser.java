/*
 * parse first keeps the leading run of digits, spaces, hyphens, slashes and dots, then trims it,
 * so trailing text such as a unit is dropped. If the prefix contains a space, or failing that a
 * hyphen, it is split into a whole number plus a ratio. Otherwise the whole prefix goes to
 * parseRatio, which divides numerator by denominator. A string with no numeric prefix ends up as
 * parseDouble("") and throws NumberFormatException.
 */
package app.units2;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Objects;

/**
 * Parses the numeric prefix of a string as a number, a ratio like "3/4" or a mixed number like "1 1/2" or "1-1/2".
 */
public class FractionParser {

    public static double parse(@NonNull String numericPart) {
        String number = numericPrefix(numericPart);
        // The space is tried before the hyphen. "1 1/2" splits on the space into 1 + 0.5 = 1.5,
        // and "1-1/2" has no space, so it splits on the hyphen to the same 1.5.
        for (String spaceSubstitute : Arrays.asList(" ", "-")) {
            if (!number.contains(spaceSubstitute)) continue;
            // split drops trailing empty strings, so "3-" gives the single part "3". "-3" gives an
            // empty first part, which parseDouble rejects. Two spaces in "1  1/2" give three parts
            // and throw.
            String[] parts = number.split(spaceSubstitute);
            if (0 == parts.length || parts.length > 2)
                throw new NumberFormatException("Unrecognized fractional literal: [" + number + "]");

            String part0 = Objects.requireNonNull(parts[0]);
            if (1 == parts.length) return Double.parseDouble(part0);
            String part1 = Objects.requireNonNull(parts[1]);
            return Double.parseDouble(part0) + parseRatio(part1);
        }
        return parseRatio(number);
    }

    public static double parseRatio(@NonNull String ratio) {
        // "3/4" gives 0.75. "3/0" gives Infinity through double division.
        String[] parts = ratio.split("/");
        if (0 < parts.length) {
            String part0 = Objects.requireNonNull(parts[0]);
            switch (parts.length) {
            case 1:
                return Double.parseDouble(part0);
            case 2:
                String part1 = Objects.requireNonNull(parts[1]);
                return Double.parseDouble(part0) / Double.parseDouble(part1);
            }
        }
        throw new NumberFormatException("Unrecognized fractional literal: [" + ratio + "]");
    }

    @NonNull
    private static String numericPrefix(@NonNull String s) {
        int i = 0, len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            if (Character.isDigit(c) || ' ' == c || '-' == c || '/' == c || '.' == c) {
                i++;
            } else break;
        }
        // Trimming matters for input like "1/2 cup". The prefix "1/2 " would otherwise contain a
        // space and be passed whole to parseDouble, which throws.
        return s.substring(0, i).trim();
    }

}
