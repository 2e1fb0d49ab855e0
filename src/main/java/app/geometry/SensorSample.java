/*
 * Holds one sensor reading (sensor type, accuracy, timestamp and per-axis values), all fixed at
 * construction.
 */
package app.geometry;

/**
 * 一次传感器读数：类型、精度、时间和各轴数值
 */
public class SensorSample {

    private final int sensorType;
    private final int accuracy;
    private final long timestamp;
    private final float[] values;

    public SensorSample(int sensorType, int accuracy, long timestamp, float[] values) {
        this.sensorType = sensorType;
        this.accuracy = accuracy;
        this.timestamp = timestamp;
        // Cloned so that later reuse of the caller's buffer does not change this sample; getValues
        // hands out this internal array.
        this.values = values.clone();
    }

    public int getSensorType() {
        return sensorType;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float[] getValues() {
        return values;
    }
}
