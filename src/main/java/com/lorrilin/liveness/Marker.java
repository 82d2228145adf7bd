/*
 * Empty interface; implementers provide no methods.
 */
package com.lorrilin.liveness;

public interface Marker {
}
