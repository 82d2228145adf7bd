package com.telvotec.enrollment;

/**
 * A city of the country divisions (its code, its province's code, its name); the sibling of BirthPlace.
 */
public final class BirthDate {
    public final int id;
    public final int provinceId;
    public final String name;

    public BirthDate(int id, int provinceId, String name) {
        this.id = id;
        this.provinceId = provinceId;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
