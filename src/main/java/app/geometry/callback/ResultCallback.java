package app.geometry.callback;

import app.geometry.SensorSample;

/**
 * Receives one SensorSample as the result of an operation.
 */
public interface ResultCallback {
    void onResult(SensorSample sensorEvent);
}
