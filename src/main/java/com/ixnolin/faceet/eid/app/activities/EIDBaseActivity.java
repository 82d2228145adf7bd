package com.ixnolin.faceet.eid.app.activities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;

public abstract class EIDBaseActivity extends AppCompatActivity {

    /**
     * What the host gives an eID screen: its token, the mobile number to offer and the service type.
     */
    public static final class Configuration implements Parcelable {
        public final String token;
        public final String defaultMobileNumber;
        public final String serviceType;

        public Configuration(String token, String defaultMobileNumber, String serviceType) {
            this.token = token;
            this.defaultMobileNumber = defaultMobileNumber;
            this.serviceType = serviceType;
        }

        private Configuration(Parcel in) {
            this(in.readString(), in.readString(), in.readString());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(token);
            dest.writeString(defaultMobileNumber);
            dest.writeString(serviceType);
        }

        public static final Creator<Configuration> CREATOR = new Creator<Configuration>() {
            @Override
            public Configuration createFromParcel(Parcel in) {
                return new Configuration(in);
            }

            @Override
            public Configuration[] newArray(int size) {
                return new Configuration[size];
            }
        };
    }
}
