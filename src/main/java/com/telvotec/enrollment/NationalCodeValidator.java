package com.telvotec.enrollment;

/**
 * Iranian national code (code melli): ten digits whose last one is the check digit of the first nine.
 */
public final class NationalCodeValidator {

    private NationalCodeValidator() {
    }

    public static boolean isValid(String code) {
        if (code == null || !code.matches("\\d{10}") || code.matches("(\\d)\\1{9}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += (code.charAt(i) - '0') * (10 - i);
        }
        int remainder = sum % 11;
        int check = code.charAt(9) - '0';
        return remainder < 2 ? check == remainder : check == 11 - remainder;
    }
}
