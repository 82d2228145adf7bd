/*
 * Enumerates place kinds; each constant keeps the Android string resource id of its label, to be
 * resolved to text through a Context.
 */
package com.telvotec.enrollment;

import com.ixnolin.faceet.eid.R;

/**
 * Place types with their label string resources.
 **/
public enum PlaceType {
    HOME(R.string.home),
    OFFICE(R.string.office),
    TEMPORARY(R.string.temporary),
    CENTRAL_OFFICE(R.string.central_office),
    FACTORY(R.string.factory),
    WORKSHOP(R.string.workshop);
    public final int labelRes;
    PlaceType(int labelRes) {
        this.labelRes = labelRes;
    }
}
