/*
 * Immutable base for request bodies that carry a national code and an authentication reference
 * token; the class is open so request types can extend it with their own fields.
 */
package com.telvotec.enrollment;

/**
 * Fields every eID request that acts for an authenticated person carries.
 */
public class BaseRequestDto {
    private final String nationalCode;
    private final String authenticationReferenceToken;

    public BaseRequestDto(String nationalCode, String authenticationReferenceToken) {
        this.nationalCode = nationalCode;
        this.authenticationReferenceToken = authenticationReferenceToken;
    }

    public String getNationalCode() {
        return nationalCode;
    }

    public String getAuthenticationReferenceToken() {
        return authenticationReferenceToken;
    }
}
