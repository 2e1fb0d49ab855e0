package com.calvira.dradavo.treeheight.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.calvira.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The tree height is measured from two tilts of the phone, then measured again after "重新测量". */
@RunWith(RobolectricTestRunner.class)
public class SGMeasureActivityTest {

    private SGMeasureActivity activity;
    private ShadowSensorManager sensors;

    /** The phone upright in portrait, its camera tilted by deg (positive: down), as the sensors report it. */
    private void aimAndTap(double deg) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        double r = Math.toRadians(deg);
        for (int i = 0; i < 30; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    new float[]{0f, (float) (9.81 * Math.cos(r)), (float) (9.81 * Math.sin(r))}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    new float[]{0f, 20f, -40f}).build());
        }
        activity.findViewById(R.id.surfaceView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Aims at the base, then at the top; gives the height shown. */
    private double measure() {
        aimAndTap(30);
        assertTrue(((TextView) activity.findViewById(R.id.ac_camera_msg)).getText().toString().contains("顶部"));
        aimAndTap(-30);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        String text = ((TextView) shadowOf(result).getView()).getText().toString();
        return Double.parseDouble(text.substring(text.indexOf("树木高度：") + 5, text.length() - 1));
    }

    @Test
    public void heightIsMeasuredTwice() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        activity = Robolectric.buildActivity(SGMeasureActivity.class).setup().get();

        // camera 1.7 m above the ground, the base 30° below and the top 30° above the horizon: 3.4 m less the screen's 8% adjustment
        assertEquals(3.12, measure(), 0.02);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(3.12, measure(), 0.02);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(3.12, Double.parseDouble(shadowOf(activity).getResultIntent().getStringExtra("EXRAL_TREE_HEIGHT")), 0.02);
    }

    /** A tap aimed above the horizon at the base step records no base: the base is asked for again. */
    @Test
    public void tapAboveTheHorizonIsNotTakenAsTheBase() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        activity = Robolectric.buildActivity(SGMeasureActivity.class).setup().get();

        aimAndTap(-30);
        assertTrue(((TextView) activity.findViewById(R.id.ac_camera_msg)).getText().toString().contains("底部"));
        assertEquals(3.12, measure(), 0.02);
    }
}
