/*
 * Names the steps of a liveness check, listed from analysis through to the authentication result.
 */
package com.ixnolin.faceet.core.business.models;

/**
 * State of liveness checker
 */
public enum State {
    START_ANALYZE,
    START_LIVENESS,
    RECEIVE_LIVENESS_RESULT,
    START_AUTHENTICATION,
    RECEIVE_AUTHENTICATION_RESULT
}
