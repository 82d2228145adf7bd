/*
 * Six address categories, used as the type of a CustomerRegisterAddress.
 */
package com.ixnolin.faceet.eid.business.models.network;

public enum AddressType {
    HOME, OFFICE, TEMPORARY, CENTRAL_OFFICE, FACTORY, WORKSHOP
}
