/*
 * Callback that receives one SensorReading together with an int index.
 */
package app.geometry.callback;

import app.geometry.SensorReading;

public interface IndexedCallback {
    void onIndexed(int index, SensorReading reading);
}
