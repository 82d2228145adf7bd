/*
 * Immutable pair of signed strings, one labelled as including the national code and one without.
 * Both are public fields and are also exposed through getters.
 */
package com.ixnolin.faceet.eid.business.models;

public class SignResult {

    public final String signedTextWithNationalCode;

    public final String signedText;

    public SignResult(String signedTextWithNationalCode, String signedText) {
        this.signedTextWithNationalCode = signedTextWithNationalCode;
        this.signedText = signedText;
    }

    public String getSignedText() {
        return signedText;
    }

    public String getSignedTextWithNationalCode() {
        return signedTextWithNationalCode;
    }

}
