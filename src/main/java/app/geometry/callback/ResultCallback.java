package app.geometry.callback;

import app.geometry.SensorEvent2;

/**
 * Receives one SensorEvent2 as the result of an operation.
 */
public interface ResultCallback {
    void onResult(SensorEvent2 sensorEvent);
}
