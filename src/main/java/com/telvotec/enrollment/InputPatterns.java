/*
 * Regular expressions and an email check for validating text input.
 */
package com.telvotec.enrollment;

import android.util.Patterns;

import java.util.regex.Pattern;

public abstract class InputPatterns {

    /**
     * Anchored, so the whole string must be one or more characters from the Arabic block or
     * whitespace.
     */
    public static final Pattern ARABIC_TEXT_PATTERN = Pattern.compile("^(\\p{InArabic}|\\s)+$");

    /**
     * Not anchored: with find() a single Latin letter anywhere passes, while matches() requires
     * the entire string to be letters and whitespace.
     */
    public static final Pattern LATIN_TEXT_PATTERN = Pattern.compile("[a-zA-Z\\s]+");

    public static final Pattern SAFE_TEXT_PATTERN = Pattern.compile("^[^^<>%$@#&*()!{}':;`]*$");

    public static boolean isValidEmail(String email) {
        // Uses the platform email pattern and requires it to match the whole string; a null email
        // makes matcher throw NullPointerException.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
