/*
 * Three states for a loaded resource: succeeded, still loading, or failed.
 */
package com.lorrilin.liveness;

public enum ResourceState {
    SUCCESS,
    LOADING,
    ERROR
}
