/*
 * Two-value enum that separates a CASHLESS device from a SMARTPHONE.
 */
package com.ixnolin.faceet.eid.business.models;

public enum DeviceType {
    CASHLESS, SMARTPHONE
}
