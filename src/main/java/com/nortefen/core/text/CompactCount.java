package com.nortefen.core.text;

import java.util.Locale;

/**
 * Formats large counts with a unit suffix. The suffix ladder extends all the way to Java's {@code long} range.
 */
public final class CompactCount {
    private CompactCount() {}

    private static final String UNITS = "kMGTPE";

    /** 0–999 plain, one decimal when under 10 of a unit (`8.3M`), otherwise whole units (`123k`). */
    public static String format(long n) {
        if (n < 0)
            throw new IllegalArgumentException("counts are never negative: " + n);
        if (n < 1000)
            return Long.toString(n);

        // Starts at one thousand; each loop step moves up a unit, so divisor is always a power of
        // 1000 and equals one of the chosen unit.
        long divisor = 1000; // 1 in the next unit
        int unit = 0;
        // Stops at the last suffix, so huge values stay in exa units rather than running past the
        // ladder; divisor peaks at 10^18, within long range.
        while (unit < UNITS.length() - 1 && n / divisor >= 1000) {
            divisor *= 1000;
            unit++;
        }

        long whole = n / divisor;
        char suffix = UNITS.charAt(unit);

        // Tenths truncate rather than round: 8_399_999 gives whole 8, remainder 399_999,
        // divisor/10 100_000, so "8.3M".
        if (whole < 10) {
            long remainder = n % divisor;
            long tenths = remainder / (divisor / 10);

            return whole + "." + tenths + suffix;
        }
        return whole + String.valueOf(suffix);
    }

    /** The full value with grouping separators, like `12,345,678`. */
    public static String exact(long n) {
        return String.format(Locale.ROOT, "%,d", n);
    }
}
