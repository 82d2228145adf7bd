/*
 * Mutable holder for a 2D-to-2D match result: whether authentication passed, and a reference token
 * for that authentication.
 */
package com.ixnolin.faceet.business.models.network;

public final class Match2D2DResponseDto {

    /**
     * Defaults to false until the setter runs, and the token field stays null until its setter
     * runs.
     */
    private boolean authenticated;

    private String authenticationReferenceToken;

    public String getAuthenticationReferenceToken() {
        return authenticationReferenceToken;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void setAuthenticationReferenceToken(String authenticationReferenceToken) {
        this.authenticationReferenceToken = authenticationReferenceToken;
    }
}
