package com.ixnolin.faceet.core.business.models;

/**
 * Represent mode of liveness check
 */
public enum Mode {
    MODE_2D,
    MODE_3D
}
