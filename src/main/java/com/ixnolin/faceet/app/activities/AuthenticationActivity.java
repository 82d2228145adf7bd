package com.ixnolin.faceet.app.activities;

import android.content.Intent;
import android.graphics.Bitmap;

import com.ixnolin.faceet.core.app.activities.FaceetBaseActivity;
import com.ixnolin.faceet.core.business.exceptions.BaseException;
import com.ixnolin.faceet.faceet.R;

/**
 * <p>
 * Authentication activity class
 * <p>
 * This class handles logic to run Authentication activity
 */
public final class AuthenticationActivity extends FaceetBaseActivity {

    /**
     * keys to send error code & error message to calling activity in case of failure
     */
    public static final String ERROR_CODE = "ERROR_CODE";
    /**
     * Under these keys, failures carry the error code and message.
     */
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";

    /**
     * keys to send authentication result data to calling activity in {method onActivityResult}. Must be used in onActivityResult method
     */
    public static final String IS_AUTHENTICATED = "IS_AUTHENTICATED";
    /**
     * This token is sent next to IS_AUTHENTICATED, and may be null.
     */
    public static final String AUTHENTICATION_REFERENCE_TOKEN = "AUTHENTICATION_REFERENCE_TOKEN";

    /**
     * Shared with FaceetSDK and LivenessListener. It is non-null only between a picture start and
     * the result or error that clears it. While it is set, authentication goes by picture instead
     * of by ssn.
     */
    public static Bitmap resizedImage = null;

    @Override
    public int getNavigationGraphId() {
        return R.navigation.authentication_navigation_graph;
    }

    /**
     * nav destination id for action between {class UserGuideFragment} & {class VideoRecorderFragment}
     */
    @Override
    public int getGuideNavigationId() {
        return R.id.action_userGuideFragment_to_VideoRecorderFragment;
    }

    /**
     * nav destination id for action between {class VideoRecorderFragment} & {class AuthenticationAnalyzerFragment}
     */
    @Override
    public int getVideoRecordedFinishedNavigationId() {
        return R.id.action_VideoRecorderFragment_to_authenticationAnalyzerFragment;
    }

    /**
     * nav destination id for action between {class AuthenticationAnalyzerFragment} & {class FailureResultFragment}
     */
    @Override
    public int getFailureResultNavigationId() {
        return R.id.action_authenticationAnalyzerFragment_to_failureResultFragment;
    }

    /**
     * nav destination id for action between {class AuthenticationAnalyzerFragment} & {class SuccessResultFragment}
     */
    @Override
    public int getSuccessResultNavigationId() {
        return R.id.action_authenticationAnalyzerFragment_to_successResultFragment;
    }

    /**
     * nav destination id for action between {class AuthenticationFailureResultFragment} & {class VideoRecorderFragment}
     */
    @Override
    public int getRetryNavigationId() {
        return R.id.action_authenticationFailureResultFragment_to_VideoRecorderFragment;
    }

    @Override
    public void sendError(String errorCode, BaseException baseException) {
        // The picture is cleared before reporting. A later ssn start, which never sets the field,
        // then cannot pick up this stale image.
        resizedImage = null;
        super.sendError(errorCode, baseException);
    }

    /**
     * send authentication result data to the calling activity
     */
    @Override
    public void sendResult(boolean isAuthenticated, String authenticationReferenceToken) {
        // Cleared for the same reason as in sendError.
        resizedImage = null;
        Intent intent = new Intent();
        intent.putExtra(IS_AUTHENTICATED, isAuthenticated);
        intent.putExtra(AUTHENTICATION_REFERENCE_TOKEN, authenticationReferenceToken);
        // RESULT_OK is sent even when isAuthenticated is false. Callers must read
        // IS_AUTHENTICATED, not only the result code.
        setResult(RESULT_OK, intent);
        finish();
    }
}
