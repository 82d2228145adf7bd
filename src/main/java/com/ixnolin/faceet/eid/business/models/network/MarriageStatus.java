/*
 * Two-state marital status carried by the customer registration request.
 */
package com.ixnolin.faceet.eid.business.models.network;

public enum MarriageStatus {
    SINGLE, MARRIED
}
