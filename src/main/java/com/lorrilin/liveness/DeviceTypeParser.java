/*
 * Maps the exact strings CASHLESS to 1 and SMARTPHONE to 2. Null throws NullPointerException, and
 * any other string, including a lowercase one, throws IllegalArgumentException.
 */
package com.lorrilin.liveness;

public abstract class DeviceTypeParser {
    public static int parseDeviceType(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        } else if (name.equals("CASHLESS")) {
            return 1;
        } else {
            if (name.equals("SMARTPHONE")) {
                return 2;
            }
            throw new IllegalArgumentException("No enum constant com.ixnolin.faceet.core.business.models.DeviceType." + name);
        }
    }
}
