/*
 * Province code and display name. The constructor takes the name before the code, and toString
 * returns only the name.
 */
package com.telvotec.enrollment;

import androidx.annotation.NonNull;

public final class Province {
    public final int id;
    public final String name;

    public Province(String name, int code) {
        this.id = code;
        this.name = name;
    }

    @NonNull
    @Override
    public final String toString() {
        return name;
    }
}
