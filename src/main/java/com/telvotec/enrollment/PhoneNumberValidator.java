/*
 * Checks and normalizes phone numbers toward the 11-digit local form that starts with 0.
 */
package com.telvotec.enrollment;

import android.text.TextUtils;

public abstract class PhoneNumberValidator {

    /**
     * For example, "09121234567" passes, while "9121234567" (10 digits) and "+989121234567" fail.
     */
    public static boolean isValid(String phoneNumber) {
        return phoneNumber != null
                && phoneNumber.length() == 11
                && phoneNumber.startsWith("0")
                && TextUtils.isDigitsOnly(phoneNumber);
    }

    public static String normalize(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return phoneNumber;
        }
        // These lines leave native_format as "98": "0098" loses its "00", and there is no "+" to
        // remove.
        String countryCode = "98";
        String internationalCountryCode = "00" + countryCode;
        internationalCountryCode = internationalCountryCode.replace("00", "");
        String native_format = internationalCountryCode.replace("+", "");

        // Spaces, parentheses and hyphens go first, so "+98 (912) 123-4567" becomes
        // "+989121234567", then "9121234567", then "09121234567".
        phoneNumber = phoneNumber.replaceAll("[ ()-]", "");

        if (phoneNumber.startsWith("00" + native_format)) {
            phoneNumber = phoneNumber.replaceFirst("00" + native_format, "");
        } else if (phoneNumber.startsWith("+" + native_format)) {
            phoneNumber = phoneNumber.replaceFirst("\\+" + native_format, "");
        }

        // Any result starting with 9 gets a leading 0, whether or not a country prefix was
        // stripped.
        if (phoneNumber.startsWith("9")) {
            phoneNumber = "0" + phoneNumber;
        }

        return phoneNumber;
    }
}
