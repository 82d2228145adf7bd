/*
 * Rebuilds Configuration objects from a Parcel through its package-private constructor and
 * allocates correctly typed arrays for unmarshalling.
 */
package com.ixnolin.faceet.core.business.models;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConfigurationCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new Configuration(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Configuration[size];
    }
}
