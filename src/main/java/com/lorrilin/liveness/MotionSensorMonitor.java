/*
 * Measures device motion with the linear acceleration sensor, or with the accelerometer when that
 * sensor is absent, removing gravity by a low-pass filter. One shared instance is created on the
 * first getInstance. start resets the sums and registers for events, and stop unregisters and
 * clears active. Every event updates linearAcceleration, but its magnitude is added to
 * accumulatedMotion and sampleCount only while active is set.
 */
package com.lorrilin.liveness;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MotionSensorMonitor implements SensorEventListener {
    /**
     * Built from the first caller's Context; later calls return the same instance.
     */
    public static MotionSensorMonitor INSTANCE;
    public final SensorManager sensorManager;
    public final Sensor motionSensor;
    public final AtomicBoolean active;
    public float[] gravity = new float[3];
    /**
     * 1 means no motion sensor was found; analyze3D treats 3 as no motion detected.
     */
    public int sensorStatus;
    public int sampleCount;
    public float accumulatedMotion;
    public float[] linearAcceleration = new float[3];

    public MotionSensorMonitor(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.motionSensor = findMotionSensor();
        this.active = new AtomicBoolean();
        if (this.motionSensor == null) {
            this.sensorStatus = 1;
        }
    }

    public static MotionSensorMonitor getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new MotionSensorMonitor(context);
        }
        return INSTANCE;
    }

    public final void start() {
        this.gravity = new float[3];
        this.accumulatedMotion = 0.0f;
        this.sampleCount = 0;
        this.sensorManager.registerListener(this, this.motionSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }


    public final void stop() {
        this.sensorManager.unregisterListener(this);
        this.active.compareAndSet(true, false);
    }


    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Low-pass filter: gravity keeps 80% of its old value and takes about 20% of each reading,
        // and subtracting it leaves the fast-changing part; g 0 with a reading of 10 gives g 2 and
        // acceleration 8.
        if (this.motionSensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float[] g = this.gravity;
            float[] values = event.values;
            g[0] = (g[0] * 0.8f) + (values[0] * 0.19999999f);
            g[1] = (g[1] * 0.8f) + (values[1] * 0.19999999f);
            g[2] = (g[2] * 0.8f) + (values[2] * 0.19999999f);
            this.linearAcceleration = new float[]{values[0] - g[0], values[1] - g[1], values[2] - g[2]};
        } else if (this.motionSensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            // This sensor type already excludes gravity, so its values are used directly.
            this.linearAcceleration = event.values;
        }
        // The filter runs even while inactive, so gravity has already settled when measuring
        // begins.
        if (!this.active.get()) {
            return;
        }
        float x = this.linearAcceleration[0];
        float y = this.linearAcceleration[1];
        float z = this.linearAcceleration[2];
        // Adds the vector length; for example, (3, 4, 0) adds 5.
        this.accumulatedMotion = (float) (this.accumulatedMotion + Math.sqrt((x * x) + (y * y) + (z * z)));
        this.sampleCount++;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public final Sensor findMotionSensor() {
        Sensor sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        if (sensor == null) {
            sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        return sensor;
    }
}
