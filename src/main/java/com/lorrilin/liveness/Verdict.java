/*
 * A two-valued outcome, either bad or good.
 */
package com.lorrilin.liveness;

public enum Verdict {
    BAD,
    GOOD
}
