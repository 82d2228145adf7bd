package com.telvotec.enrollment;

import androidx.annotation.NonNull;

public final class BirthPlace {
    public final int id;
    public final String name;

    public BirthPlace(String name, int code) {
        this.id = code;
        this.name = name;
    }

    @NonNull
    @Override
    public final String toString() {
        return name;
    }
}
