package com.ixnolin.faceet.eid.app.activities;

import android.content.Intent;

import com.ixnolin.faceet.eid.R;

/**
 * eID authentication: card scan, card information and face recognition (eid_authenticate_navigation_graph).
 */
public class EIDAuthenticateActivity extends EIDBaseActivity {
    public static final String IS_AUTHENTICATED = "IS_AUTHENTICATED";
    public static final String AUTHENTICATION_REFERENCE_TOKEN = "AUTHENTICATION_REFERENCE_TOKEN";

    @Override
    public int getNavigationGraphId() {
        return R.navigation.eid_authenticate_navigation_graph;
    }

    /**
     * Ends the screen with RESULT_OK and the outcome of face recognition.
     */
    public void finishAuthentication(boolean isAuthenticated, String referenceToken) {
        Intent intent = new Intent();
        intent.putExtra(IS_AUTHENTICATED, isAuthenticated);
        intent.putExtra(AUTHENTICATION_REFERENCE_TOKEN, referenceToken);
        setResult(RESULT_OK, intent);
        finish();
    }
}
