/*
 * Turns accelerometer readings into three kinds of events for one OrientationCallback: the display
 * rotation in degrees, a device orientation snapped to a multiple of 90, and a device-moved signal
 * once the device settles after moving. start registers the inner listener and reports the current
 * display rotation, stop unregisters it and drops the display, and reset clears the snapped
 * orientation and primes the motion detector. The inner listener shares lockUntil with the outer
 * class, so both setLockUntil callers and the listener's own two-second lock suppress motion
 * detection until that time.
 */
package app.camera.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationSensor {
    private final Sensor accelerometer;
    private final SensorManager sensorManager;
    private OrientationListener listener;
    private OrientationCallback callback;

    private Display display;
    // 锁定结束时间，在此之前不检测设备移动
    private long lockUntil;

    /**
     * Maps the Surface.ROTATION_* constants to degrees, so display.getRotation() becomes 0, 90,
     * 180 or 270 before it reaches onRotationChanged.
     */
    private static SparseIntArray rotationMap;
    private boolean listening = false;

    public OrientationSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer the listener stays null, so start and stop return early and
        // reset skips the listener.
        if (accelerometer != null) {
            listener = new OrientationListener();
        }
        rotationMap = new SparseIntArray();
        rotationMap.put(Surface.ROTATION_0, 0);
        rotationMap.put(Surface.ROTATION_90, 90);
        rotationMap.put(Surface.ROTATION_180, 180);
        rotationMap.put(Surface.ROTATION_270, 270);
    }

    private void notifyDeviceMoved() {
        OrientationCallback cb = callback;
        if (cb != null) {
            cb.onDeviceMoved();
        }
    }

    public void reset() {
        // Setting the snapped orientation back to -1 makes updateRotation report the next reading
        // even if the angle is unchanged.
        lastRotation = -1;
        lockUntil = 0;
        if (listener != null) {
            listener.reset();
        }
    }

    public void setCallback(OrientationCallback callback) {
        this.callback = callback;
        // display is only set between start and stop, so a callback set before start gets its
        // first rotation from start instead.
        if (display != null) {
            notifyRotationChanged(rotationMap.get(display.getRotation()));
        }
    }

    public void start(Activity activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        if (accelerometer == null) {
            return;
        }
        // The listening flag keeps repeated start calls from registering the listener twice.
        if (!listening) {
            sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            listening = true;
        }
        // 初始化方向
        notifyRotationChanged(rotationMap.get(display.getRotation()));
    }

    public void stop() {
        if (accelerometer == null) {
            return;
        }
        if (listening) {
            sensorManager.unregisterListener(listener);
            listening = false;
        }
        display = null;
    }

    // 锁定期间忽略设备移动检测
    public void setLockUntil(long lockUntil) {
        this.lockUntil = lockUntil;
    }

    public interface OrientationCallback {
        void onDeviceMoved();

        void onRotationChanged(int rotation);

        void onOrientationChanged(int rotation);
    }

    private int lastRotation = -1;

    void notifyRotationChanged(int rotation) {
        OrientationCallback cb = callback;
        if (cb != null) {
            cb.onRotationChanged(rotation);
        }
    }

    class OrientationListener implements SensorEventListener {
        /**
         * Rounds to the nearest quarter turn by adding 45 and truncating: 300 gives 345 and then
         * 270, and 350 gives 395 % 360 = 35 and then 0.
         */
        public void updateRotation(int rotation) {
            // 取整到最接近的90度
            rotation = (rotation + 45) % 360;
            rotation = (rotation / 90) * 90;
            if (OrientationSensor.this.lastRotation != rotation) {
                OrientationSensor.this.lastRotation = rotation;
                if (callback != null) {
                    callback.onOrientationChanged(rotation);
                }
            }
        }

        /**
         * Holds the raw degree reading so that only changed angles reach updateRotation, while the
         * outer lastRotation holds the snapped value.
         */
        private int lastRotation = -1;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // sensor output change when device rotates，calculate orientation from these values
            float x = -event.values[0];
            float y = -event.values[1];
            float z = -event.values[2];
            float magnitude = x * x + y * y;
            // don't trust the angle if the magnitude is small compared to the z value
            int rotation = -1;
            // The test is x² + y² ≥ z²/4, so the angle is used only when the device is tilted more
            // than about 26.6 degrees from flat.
            if (magnitude * 4 >= z * z) {
                // 弧度转角度
                float angle = (float) Math.atan2(-y, x) * 57.29578f;
                // Held upright in portrait, y is about -9.8 and x is 0, so atan2 gives 90 degrees
                // and the orientation is 0.
                int orientation = 90 - Math.round(angle);
                // normalize to 0 - 359 range
                while (orientation >= 360) {
                    orientation -= 360;
                }
                while (orientation < 0) {
                    orientation += 360;
                }
                rotation = orientation;
            }
            if (rotation != -1 && rotation != lastRotation) {
                lastRotation = rotation;
                updateRotation(rotation);
            }

            // 锁定期间不检测设备移动
            if (lockUntil > 0 && System.currentTimeMillis() < lockUntil) {
                return;
            }
            lockUntil = 0;

            // Changes are measured against the previous sample, but samples during a lock return
            // before the last values are stored, so the first sample after a lock is compared with
            // pre-lock values.
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            float dz = Math.abs(z - lastZ);
            double magnitude2 = Math.sqrt(dx * dx + dy * dy + dz * dz);

            // threshold is in m/s², the accelerometer's unit, so a change of more than 0.25
            // between samples counts as movement.
            if (magnitude2 > threshold) {
                // 变化超过阈值，视为移动中
                state = 1;
                moving = true;
            } else {
                // stableSince is stamped only on the first quiet sample after movement or at
                // startup (state 0), so it marks where the quiet stretch began.
                if (state != 2) {
                    // 更新稳定开始时间
                    stableSince = System.currentTimeMillis();
                    state = 2;
                }
                // 如果移动后稳定保持超过500ms，触发回调
                if (moving && (System.currentTimeMillis() - stableSince) > 500) {
                    moving = false;
                    notifyDeviceMoved();
                    // 在lockUntil之前不再检测设备移动
                    setLockUntil(System.currentTimeMillis() + 2000);
                }
            }
            lastX = x;
            lastY = y;
            lastZ = z;
        }

        /**
         * state is 0 before any sample, 1 while moving and 2 while stable.
         */
        private float threshold = 0.25f;
        private int state = 0;
        private long stableSince = 0;
        private boolean moving = false;
        private float lastX = 0;
        private float lastY = 0;
        private float lastZ = 0;

        public void reset() {
            lastRotation = -1;
            lastX = 0;
            lastY = 0;
            lastZ = 0;
            state = 1;
            moving = true;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
