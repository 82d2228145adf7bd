/*
 * States of a progress row, from LOADING to OK or NOT_OK.
 */
package com.ixnolin.faceet.core.app.custom_views;

public enum ProgressStatus {
    OK,
    LOADING,
    PENDING,
    NOT_OK
}
