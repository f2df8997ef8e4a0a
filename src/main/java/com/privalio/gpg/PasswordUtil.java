package com.privalio.gpg;

import java.awt.Color;

/** Password strength scoring for the live meter of the Encrypt dialog. */
public final class PasswordUtil {

    private PasswordUtil() {}

    /**
     * Scores from 0 to 100: up to 60 for length (4 per character) and 10 for each kind of
     * character used (lower case, upper case, digits, others). An empty password scores 0.
     */
    public static int scoreStrength(String password) {
        if (password == null || password.isEmpty()) return 0;
        boolean lower = false, upper = false, digit = false, other = false;
        for (char ch : password.toCharArray()) {
            // The else-if chain counts each character toward one kind only, so anything that is
            // not a cased letter or a digit counts as "other".
            if (Character.isLowerCase(ch)) lower = true;
            else if (Character.isUpperCase(ch)) upper = true;
            else if (Character.isDigit(ch)) digit = true;
            else other = true;
        }
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        // Length stops counting at 15 characters, so the top score is 60 + 4 × 10 = 100. For
        // example, "abc" scores 12 + 10 = 22.
        return Math.min(60, password.length() * 4) + kinds * 10;
    }

    /** Red for weak through orange and yellow to green for strong. */
    public static Color strengthColor(int score) {
        if (score < 40) return new Color(0xEF, 0x44, 0x44);
        if (score < 60) return new Color(0xF9, 0x73, 0x16);
        if (score < 80) return new Color(0xEA, 0xB3, 0x08);
        return new Color(0x10, 0xB9, 0x81);
    }

    /**
     * Uses the same bands as strengthColor, so the label and colour agree. Change both together.
     */
    public static String strengthLabel(int score) {
        if (score < 40) return "Weak";
        if (score < 60) return "Fair";
        if (score < 80) return "Good";
        return "Strong";
    }
}
