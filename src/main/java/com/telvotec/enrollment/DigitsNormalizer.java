package com.telvotec.enrollment;

/**
 * Writes Persian (U+06F0..U+06F9) and Arabic-Indic (U+0660..U+0669) digits as Latin digits.
 */
public final class DigitsNormalizer {

    private DigitsNormalizer() {
    }

    public static String normalize(String text) {
        // Null stays null. Other characters pass through unchanged, so the length never changes.
        if (text == null) return null;
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Both ranges run 0 to 9 in order, so the offset from the range start is the digit:
            // U+06F5 becomes '5'.
            if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + (c - '\u06F0'));
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + (c - '\u0660'));
            builder.append(c);
        }
        return builder.toString();
    }
}
