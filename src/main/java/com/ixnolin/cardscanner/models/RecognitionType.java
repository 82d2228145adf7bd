/*
 * Kinds of detected region, keyed by integer ids.
 */
package com.ixnolin.cardscanner.models;

public enum RecognitionType {

    OTHER(0), NUMBER(1);

    private final int id;

    RecognitionType(int id) {
        this.id = id;
    }

    /**
     * Maps an id back to its constant; ids other than 0 and 1 throw.
     */
    public static RecognitionType valueOf(int id) {
        switch (id) {
            case 0:
                return OTHER;
            case 1:
                return NUMBER;
            default:
                throw new IllegalArgumentException("Type with given id was not found.");
        }
    }

}
