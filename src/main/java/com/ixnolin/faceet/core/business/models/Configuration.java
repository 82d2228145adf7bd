/*
 * Immutable holder for the values a liveness session is configured with, which Android can pass
 * between components as a Parcel. Instances come from one of the two public constructors. On the
 * receiving side, ConfigurationCreator builds them through the package-private Parcel constructor,
 * which must read the five strings in exactly the order writeToParcel writes them.
 */
package com.ixnolin.faceet.core.business.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Configuration model class
 */
public final class Configuration implements Parcelable {
    /**
     * Required by the Parcelable contract: Android reads this static field to rebuild instances,
     * and it hands the work to ConfigurationCreator.
     */
    public static final Creator<Configuration> CREATOR = new ConfigurationCreator();
    private final String license;
    private final String serviceType;
    private final String commissionToken;
    private final String ssn;
    private final String serialNumber;

    /**
     * Reads in the order ssn, serialNumber, license, commissionToken, serviceType. All five fields
     * are strings, so reordering this or writeToParcel alone would silently swap values between
     * fields.
     */
    Configuration(Parcel parcel) {
        ssn = parcel.readString();
        serialNumber = parcel.readString();
        license = parcel.readString();
        commissionToken = parcel.readString();
        serviceType = parcel.readString();
    }

    public Configuration(String nationalCode, String license,
                         String commissionToken, String serviceType) {
        this.ssn = nationalCode;
        // Without a serial number the field is set to an empty string rather than left null.
        serialNumber = "";
        this.license = license;
        this.commissionToken = commissionToken;
        this.serviceType = serviceType;
    }

    public Configuration(String nationalCode, String serialNumber,
                         String license, String commissionToken, String serviceType) {
        this.ssn = nationalCode;
        this.serialNumber = serialNumber;
        this.license = license;
        this.commissionToken = commissionToken;
        this.serviceType = serviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCommissionToken() {
        return commissionToken;
    }

    public String getLicense() {
        return license;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getSsn() {
        return ssn;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssn);
        dest.writeString(serialNumber);
        dest.writeString(license);
        dest.writeString(commissionToken);
        dest.writeString(serviceType);
    }

    public enum Locale {
        FA,
        EN
    }
}
