package com.telvotec.enrollment;

import androidx.annotation.NonNull;

public final class BirthPlace {
    public final int code;
    public final String name;

    public BirthPlace(String name, int code) {
        this.code = code;
        this.name = name;
    }

    @NonNull
    @Override
    public final String toString() {
        return name;
    }
}
