/*
 * Abstract holder of an authentication reference token and a national code. Both are set once in
 * the constructor and only read afterwards.
 */
package com.telvotec.enrollment;

public abstract class AuthIdentity {
    private final String authenticationReferenceToken;
    private final String nationalCode;

    public AuthIdentity(String authenticationReferenceToken, String nationalCode) {
        this.authenticationReferenceToken = authenticationReferenceToken;
        this.nationalCode = nationalCode;
    }

    public String getAuthenticationReferenceToken() {
        return authenticationReferenceToken;
    }

    public String getNationalCode() {
        return nationalCode;
    }
}
