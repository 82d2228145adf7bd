/*
 * 2D mode uses one zone from 0.15 to 0.40. Other modes use seven zones, each 0.10 wide, covering
 * 0.15 to 0.85. Each call builds new arrays, so callers may change them.
 */
package com.lorrilin.liveness;

import com.ixnolin.faceet.core.business.models.Mode;

/**
 * Face area ranges for each step/phase e.g. 0.3-0.4 means from 30% to 40%
 */
public abstract class StepZones {
    public static float[][] zonesFor(Mode mode) {
        if (mode == Mode.MODE_2D)
            return new float[][]{
                    {0.15f, 0.40f}
            };
        else
            return new float[][]{
                    {0.15f, 0.25f},
                    {0.25f, 0.35f},
                    {0.35f, 0.45f},
                    {0.45f, 0.55f},
                    {0.55f, 0.65f},
                    {0.65f, 0.75f},
                    {0.75f, 0.85f}
            };
    }
}
