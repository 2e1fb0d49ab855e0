/*
 * Pairs a sensor sample with the heading in degrees computed from it; both are fixed at
 * construction.
 */
package app.geometry;

/**
 * 传感器读数及其由读数算出的方位角（度）
 */
public class SensorReading {

    private final SensorSample event;
    private final float heading;

    public SensorReading(SensorSample event, float heading) {
        this.event = event;
        this.heading = heading;
    }

    public SensorSample getEvent() {
        return event;
    }

    public float getHeading() {
        return heading;
    }
}
