package com.ixnolin.faceet.eid.app.activities;

/**
 * The side of the national card that the scanner is asked for.
 */
public enum CardSide {
    FRONT,
    REAR
}
