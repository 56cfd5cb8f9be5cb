/*
 * Checks CompactCount.format against a table, pairing n[i] with s[i], then its refusal of
 * negatives and the comma grouping of exact.
 */
package com.nortefen.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CompactCountTest {
    @Test
    void formatClimbsTheUnitLadderTruncatingTenths() {
        // Tenths are cut, not rounded, and shown only below 10 of a unit: 1_999 gives 1.9k,
        // 8_399_999 gives 8.3M, 10_000 gives 10k, and Long.MAX_VALUE (about 9.22e18) gives 9.2E.
        long[] n = {0, 999, 1_000, 1_999, 9_999, 10_000, 999_999, 1_000_000, 8_399_999, 123_456_789,
                999_999_999_999_999_999L, 1_000_000_000_000_000_000L, Long.MAX_VALUE};
        String[] s = {"0", "999", "1.0k", "1.9k", "9.9k", "10k", "999k", "1.0M", "8.3M", "123M",
                "999P", "1.0E", "9.2E"};
        for (int i = 0; i < n.length; i++) assertEquals(s[i], CompactCount.format(n[i]), "format(" + n[i] + ")");
        assertThrows(IllegalArgumentException.class, () -> CompactCount.format(-1));
        assertEquals("9,223,372,036,854,775,807", CompactCount.exact(Long.MAX_VALUE));
    }
}
