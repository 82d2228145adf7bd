package com.telvotec.enrollment;

/**
 * A city of the country divisions (its code, its province's code, its name); the sibling of Province.
 */
public final class City {
    public final int id;
    public final int provinceId;
    public final String name;

    public City(int id, int provinceId, String name) {
        this.id = id;
        this.provinceId = provinceId;
        this.name = name;
    }

    /**
     * Wherever a City is shown as text, only its name appears.
     */
    @Override
    public String toString() {
        return name;
    }
}
