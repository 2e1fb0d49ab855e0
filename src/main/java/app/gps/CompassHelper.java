/*
 * A process-wide singleton that turns rotation-vector sensor events into a compass heading and
 * forwards it to registered listeners. The sensor is registered when a listener is added while
 * unregistered, and released when the last listener is removed. The listener list and the
 * registration flag are guarded by the instance lock. Each event is converted using shared scratch
 * arrays, wrapped in a SensorSample, and delivered outside the lock to a snapshot of the
 * listeners.
 */
package app.gps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import app.geometry.SensorSample;

/**
 * 罗盘：由方向传感器算出方位角（0~360度，正北为0），分发给监听者
 */
public class CompassHelper implements SensorEventListener {

    public interface HeadingListener {
        void onHeadingChanged(float heading, SensorSample event);
    }

    private static CompassHelper instance;

    private final SensorManager sensorManager;
    private final List<HeadingListener> listeners = new ArrayList<>();
    /**
     * Scratch buffers reused for every event instead of allocating new arrays each time.
     */
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    private boolean registered;

    public static synchronized CompassHelper getInstance(Context context) {
        if (instance == null) {
            // Uses the application context when there is one, so the singleton does not hold on to
            // a shorter-lived context.
            instance = new CompassHelper(context.getApplicationContext() == null ? context : context.getApplicationContext());
        }
        return instance;
    }

    private CompassHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public synchronized void addListener(HeadingListener listener) {
        // A listener that is already present is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Registration is retried on every add while unregistered; if there is no rotation-vector
        // sensor or registration fails, registered stays false.
        if (!registered && sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (sensor != null) {
                registered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    public synchronized void removeListener(HeadingListener listener) {
        listeners.remove(listener);
        // The sensor is released only when the last listener is gone.
        if (listeners.isEmpty() && registered) {
            sensorManager.unregisterListener(this);
            registered = false;
        }
    }

    /**
     * 由旋转矢量算出方位角（度）
     */
    static float toHeading(float[] rotationVector, float[] rotation, float[] orientation) {
        SensorManager.getRotationMatrixFromVector(rotation, rotationVector);
        SensorManager.getOrientation(rotation, orientation);
        // The azimuth comes back in radians from -π to π, which is -180 to 180 degrees. Adding 360
        // and taking the remainder maps it into 0 to 360; for example, -90 becomes 270.
        float degree = (float) Math.toDegrees(orientation[0]);
        return (degree + 360) % 360;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float heading = toHeading(event.values, rotation, orientation);
        // Falls back to the rotation-vector type when the event carries no sensor.
        SensorSample sensorEvent = new SensorSample(event.sensor == null ? Sensor.TYPE_ROTATION_VECTOR : event.sensor.getType(),
                event.accuracy, event.timestamp, event.values);
        List<HeadingListener> copy;
        synchronized (this) {
            // Dispatching over a snapshot lets listeners add or remove themselves during the
            // callback, and avoids calling out while holding the lock.
            copy = new ArrayList<>(listeners);
        }
        for (HeadingListener listener : copy) {
            listener.onHeadingChanged(heading, sensorEvent);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
