/*
 * Checks the meter's ordering: "abc" scores 3 × 4 + 10 = 22, Weak and red, while
 * "Correct-Horse-Battery-42" hits the 60 length cap plus 4 kinds × 10 for 100, Strong and green,
 * so label and colour differ.
 */
package com.privalio.gpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordUtilTest {

    @Test
    void strengthGrowsWithLengthAndVarietyUpTo100() {
        assertEquals(0, PasswordUtil.scoreStrength(""));
        int weak = PasswordUtil.scoreStrength("abc");
        int strong = PasswordUtil.scoreStrength("Correct-Horse-Battery-42");
        assertTrue(weak > 0 && strong > weak && strong <= 100, weak + " / " + strong);
        assertNotEquals(PasswordUtil.strengthLabel(weak), PasswordUtil.strengthLabel(strong));
        assertNotEquals(PasswordUtil.strengthColor(weak), PasswordUtil.strengthColor(strong));
    }
}
