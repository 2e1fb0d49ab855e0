/*
 * Measures an object's height with the rear camera preview and the device's tilt sensors. The user
 * sights the base and then the top, and the height comes from two law-of-sines steps using the two
 * averaged tilt angles, a slope angle and the stored camera height. Filtered accelerometer and
 * magnetometer readings feed updateOrientation, which keeps a rolling list of recent pitch
 * (portrait) or roll (landscape) values; averageAngle trims and averages that list on each tap.
 * measureStep tracks which sighting the next tap records, and calculateHeight sets it back to
 * zero. The camera is opened in onResume and released in onPause, while sensor listeners live from
 * onCreate to onDestroy.
 */
package com.calvira.dradavo.treeheight.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calvira.R;
import com.calvira.dradavo.base.MzTryActivity;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.utils.measure.CameraHelper;
import com.calvira.dradavo.utils.measure.HelpDialog;
import com.calvira.dradavo.utils.measure.PermissionUtils;
import com.calvira.dradavo.utils.measure.SharedPrefs;
import com.calvira.dradavo.treeheight.view.SGGSensitiveView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives both preview-surface callbacks and sensor callbacks on itself; both kinds of callback
 * are registered with this instance.
 */
public class SGMeasureActivity extends MzTryActivity implements SurfaceHolder.Callback, SensorEventListener {
    private Context appContext;
    private Camera camera;
    private CameraHelper cameraHelper;
    private SensorManager sensorManager;
    private SurfaceHolder surfaceHolder;
    private HelpDialog helpDialog;
    private SGGSensitiveView crossView;
    private RadioGroup radioGroup;
    private SurfaceView surfaceView;
    private TextView cameraHeightView, slopeView, topMsgView, msgView;
    private LinearLayout msgLayout;
    /**
     * Low-pass weight kept from the previous reading, so each new reading contributes 0.2, e.g. an
     * old 0 and a new 9.8 give 1.96. It also sets the final height factor 1 - 0.08 = 0.92.
     */
    private float smoothing = 0.8f;
    /**
     * measureStep is 0 while waiting for the bottom sighting and 1 while waiting for the top;
     * sampleSize caps the rolling sample list at 20 entries.
     */
    private int measureStep = 0, sampleSize = 20;
    /**
     * Buffers reused on every sensor event: gravity and geomagnetic hold filtered readings, the
     * two matrices receive getRotationMatrix output, and orientation receives azimuth, pitch and
     * roll in radians.
     */
    private float[] inclinationMatrix = new float[16],
            rotationMatrix = new float[9],
            gravity = new float[3],
            geomagnetic = new float[3],
            orientation = new float[3];
    /**
     * Newest sample sits at index 0 and the oldest at the end; values are radians taken straight
     * from orientation.
     */
    private List<Float> samples = new ArrayList<>(sampleSize);
    /**
     * x/y/zValue are the rounded filtered accelerations, the angles are in degrees, and
     * cameraHeight is in metres.
     */
    private double xValue, yValue, zValue, topAngle, bottomAngle,
            slopeAngle = 0, cameraHeight = 1.7, treeHeight, pitchAngle, rollAngle;// 倾斜角角度
    private String showNoteFlag = "1";// 是否已不显示测量说明


    /**
     * Bound as a click handler, so it takes the clicked View; it reopens the measurement
     * instructions.
     */
    public void helpMetod(View v) {
        helpDialog.showHelp(appContext);
    }

    /**
     * 初始化数据对象、打开说明书对话框
     */
    protected void initData() {
        cameraHelper = CameraHelper.getInstance();
        helpDialog = new HelpDialog();

        // 从SharedPreferences中取出是否已记录说明书显示条件，如果没记录“1”，则显示
        showNoteFlag = SharedPrefs.getString(appContext, "SHARE_ISSHOW_NOTE");
        // A missing stored flag also counts as not "1", so the instructions appear until the flag
        // is saved as "1".
        if (!"1".equals(showNoteFlag)) {
            helpDialog.showHelp(appContext);

        }

        // Listeners registered here are only removed in onDestroy, so readings keep arriving while
        // the activity is paused.
        registerSensors();

        // 从SharedPreferences中取出设置的相机高度，如果没设置，则设置为默认值1.7米
        String height = TextUtils.isEmpty(SharedPrefs.getString(appContext, "SHARE_CAMERA_HEIGHT")) ? "1.7"
                : SharedPrefs.getString(appContext, "SHARE_CAMERA_HEIGHT");
        cameraHeight = Double.valueOf(height);
        // Relies on initView having run first, since these views are looked up there.
        cameraHeightView.setText("身高 " + height + "m");
        msgView.setText(Html.fromHtml("请将靶心对准物体  <font color='#3C9DFB'>底部</font>  按下"));

    }

    /**
     * 初始化UI对象
     */
    protected void initView() {
        radioGroup = (RadioGroup) findViewById(R.id.ac_main_radio_group);
        cameraHeightView = (TextView) findViewById(R.id.ac_camera_height);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        crossView = (SGGSensitiveView) findViewById(R.id.ac_cross_view);
        TextView text = (TextView) findViewById(R.id.ac_text_view);
        slopeView = (TextView) findViewById(R.id.ac_camera_slope);
        topMsgView = (TextView) findViewById(R.id.ac_camera_top_msg);
        msgView = (TextView) findViewById(R.id.ac_camera_msg);
        msgLayout = (LinearLayout) findViewById(R.id.ac_msg_layout);
        surfaceHolder = surfaceView.getHolder();
        // Lets surfaceCreated and surfaceChanged start the preview once the surface exists.
        surfaceHolder.addCallback(this);
    }

    @Override
    public void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
        super.onActivityResult_try(requestCode, resultCode, data);
        // The request code is not checked, so any OK result is read as a slope, as the angle
        // screen started by helpListener returns.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data == null ? null : data.getExtras();
            if (helpDialog.isShowing()) {
                helpDialog.dismiss();
            }
            // The slope arrives as an int extra and becomes 0 when absent.
            slopeAngle = bundle.getInt("EXRAL_TREE_ANGLE", 0);
            slopeView.setText("坡度 " + slopeAngle + "°");
            Toast.makeText(this, "已设置坡度值：" + slopeAngle + "°", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 点击返回监听
     *
     * @param v
     */
    public void onBack(View v) {
        this.finish();
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.sg_activity_camera);
        appContext = this;

        // Runs before the camera is opened in onResume; initView must then precede initData, which
        // writes to the views it finds.
        requestCameraPermission();

        // 初始化UI控件
        initView();
        // 初始化数据
        initData();
        // 设置监听事件
        setupListeners();
    }

    @Override
    protected void onDestroy_try() throws Exception {
        // 停止使用相机并释放资源。
        if (camera != null) {
            cameraHelper.releaseCamera(camera);
        }
        camera = null;

        // 关闭传感器
        sensorManager.unregisterListener(this);
        super.onDestroy_try();
    }

    @Override
    protected void onPause_try() throws Exception {
        // 停止使用相机并释放资源。
        if (camera != null) {
            cameraHelper.releaseCamera(camera);
        }
        // Clearing the field lets onResume open a fresh camera on return.
        camera = null;
        super.onPause_try();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
        // Any half-finished measurement is dropped, so each resume starts again at the bottom
        // sighting.
        resetMeasure();

        // 当为空时重新初始化相机
        if (camera == null) {
            // Opening only when null pairs with onPause, which releases the camera and clears the
            // field.
            camera = cameraHelper.openCamera();
            // 配置相机
            if (camera != null && surfaceHolder != null) {
                // If the surface is not ready yet, surfaceCreated repeats this configuration and
                // starts the preview.
                cameraHelper.configureCamera(this, camera, surfaceView);

                // 设置surfaceHolder
                cameraHelper.startPreview(this, camera, surfaceHolder);
            }
        }
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        new ImmediateTask(context) {
            @Override
            public void performTask(Context context) throws Exception {
                // 低通滤波提高传感器灵敏度
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // With weight 0.8, a steady 9.8 reading starting from zero reaches about 7.75
                    // after seven events.
                    gravity[0] = smoothing * gravity[0] + (1 - smoothing) * event.values[0];
                    gravity[1] = smoothing * gravity[1] + (1 - smoothing) * event.values[1];
                    gravity[2] = smoothing * gravity[2] + (1 - smoothing) * event.values[2];
                    // Only accelerometer events refresh x/y/zValue and the tilt warning.
                    updateValues(gravity);
                }

                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    geomagnetic[0] = smoothing * geomagnetic[0] + (1 - smoothing) * event.values[0];
                    geomagnetic[1] = smoothing * geomagnetic[1] + (1 - smoothing) * event.values[1];
                    geomagnetic[2] = smoothing * geomagnetic[2] + (1 - smoothing) * event.values[2];
                }
                // Runs for events of either sensor, so samples accumulate at the combined rate of
                // both.
                updateOrientation();
            }
        };
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, int i, int i1, int i2) {
        new ImmediateTask(context) {
            @Override
            public void performTask(Context context) throws Exception {
                if (camera != null) {
                    // 重新配置之前，停止预览。
                    camera.stopPreview();

                    // 重新配置相机
                    cameraHelper.configureCamera(appContext, camera, surfaceView);
                    cameraHelper.startPreview(SGMeasureActivity.this, camera, holder);
                }
            }
        };
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        new ImmediateTask(context) {
            @Override
            public void performTask(Context context) throws Exception {
                if (camera != null) {
                    cameraHelper.configureCamera(appContext, camera, surfaceView);
                    cameraHelper.startPreview(SGMeasureActivity.this, camera, holder);
                }
            }
        };
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // 停止使用相机并释放资源。
        cameraHelper.releaseCamera(camera);
    }

    /**
     * 点击触碰监听，在不同的面分别记录角度，满足要求后开始计算计算
     *
     * @param v
     */
    public void touchMethod(View v) {
        new ImmediateTask(context) {
            @Override
            public void performTask(Context context) throws Exception {

                // Hiding and then showing leaves the message layout visible after every tap.
                msgLayout.setVisibility(View.GONE);
                msgLayout.setVisibility(View.VISIBLE);
                // 第二次点击计算，并弹出计算结果
                if (measureStep == 0) {
                    recordBottomAngle();
                    // recordBottomAngle has already warned the user, so the step stays 0 and the
                    // next tap retries the bottom.
                    if (zValue <= 0) {
                        return;
                    }
                    msgView.setText(Html.fromHtml("请将靶心对准物体  <font color='#3C9DFB'>顶部</font>  按下"));
                    // Pre-increment followed by assignment leaves measureStep at 1.
                    measureStep = ++measureStep;// step+1
                } else {
                    recordTopAngle();
                    // A top sighting needs negative z; otherwise the step stays 1 and the next tap
                    // retries the top.
                    if (zValue >= 0) {
                        return;
                    }
                    calculateHeight();
                }
            }
        };
    }


    /**
     * 计算list中数据平均值并返回
     */
    private double averageAngle() {
        // One-element arrays let the anonymous task body write values the method reads afterwards,
        // since captured locals cannot be reassigned.
        final double[] sum = {0};
        final double[] angle = {0};
        new ImmediateTask(context) {
            @Override
            public void performTask(Context context) throws Exception {
                //移除最后两项
                samples.remove(samples.size() - 1);
                samples.remove(samples.size() - 1);
                //移除最前两项
                samples.remove(0);
                samples.remove(0);

                for (Float angle : samples) {
                    sum[0] += angle;
                }
                // The mean in radians becomes absolute degrees, e.g. a mean of -0.5 gives 28.65.
                angle[0] = Math.abs(Math.toDegrees(sum[0] / samples.size()));

                if (isPortrait()) {
                    // Portrait adds twice the sideways acceleration, e.g. an xValue of 1.0 adds
                    // 2.0 degrees.
                    angle[0] += Math.abs((xValue / 5) * 10);
                }
            }
        };
        return round(angle[0]);
    }

    /**
     * 注册传感器
     */
    private void registerSensors() {
        // 注册传感器
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Both sensors use the normal rate; getRotationMatrix needs readings from each.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * 计算屏幕是否为竖屏
     *
     * @return
     */
    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 重置测量相关数据
     */
    private void resetMeasure() {
        // topAngle and slopeAngle are left as they are; topAngle is overwritten at the next top
        // sighting.
        measureStep = 0;
        treeHeight = 0;
        bottomAngle = 0;
        zValue = 0;
    }

    /**
     * 设置监听事件
     */
    private void setupListeners() {
        // 打开说明条件监听 测量坡度条件监听
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int arg1) {
                // Level ground clears the slope. Any other choice opens the slope options, which
                // lead either to the angle screen or to on-device measurement.
                if (arg1 == R.id.ac_main_radio_leval) {
                    slopeAngle = 0.0;
                    slopeView.setText("坡度 0°");
                } else {
                    helpDialog.showSlopeOptions(appContext, helpListener);
                }
            }
        });

        // 设置相机高度
        cameraHeightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDialog.showHeightInput(appContext, new HelpDialog.OnInputListener() {
                    @Override
                    public void onInput(Object... params) {
                        String height = (String) params[0];
                        // The saved text comes from the double, so an input of "2" is stored as
                        // "2.0" while the label shows "2".
                        cameraHeight = Double.valueOf(height);
                        SharedPrefs.putString(appContext, "SHARE_CAMERA_HEIGHT", cameraHeight + "");// 相机高度保存到SharedPreferences中
                        cameraHeightView.setText("身高 " + height + "m");
                    }
                });
            }
        });
    }

    /**
     * 计算树木高度
     */
    public void calculateHeight() {
        msgView.setText(Html.fromHtml("请将靶心对准物体  <font color='#3C9DFB'>底部</font>  按下"));
        // The step is reset before the height check, so even a failed calculation restarts at the
        // bottom sighting.
        measureStep = 0;
        if (cameraHeight <= 0) {
            Toast.makeText(this, "计算失败，相机高度参数设置错误！", Toast.LENGTH_LONG).show();
            return;
        }

        // 求树高 根据三角形定理：a / Sin(∠A) = b / Sin(∠B)
        treeHeight = (cameraHeight
                / Math.sin(Math.toRadians(90.0 - bottomAngle + slopeAngle))
                * Math.sin(Math.toRadians(90.0 - slopeAngle))
                / Math.sin(Math.toRadians(topAngle))
                * Math.sin(Math.toRadians(180.0 - topAngle - bottomAngle)));

        // 误差调整
        treeHeight = round(treeHeight * (1 - smoothing * 0.1));

        // 输出信息提示
        String message = "上倾角：" + (180.0 - topAngle)
                + "°\n下倾角：" + bottomAngle
                + "°\n坡度角：" + slopeAngle
                + "°\n相机高度：" + cameraHeight
                + "m\n树木高度：" + treeHeight + "m";
        helpDialog.showResult(this, message, onOkClickListener);
    }

    /**
     * 更新角度并记录在list中
     */
    public void updateOrientation() {
        // The boolean result is ignored, so when no rotation can be computed the matrix from the
        // previous call stays in use.
        SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);
        SensorManager.getOrientation(rotationMatrix, orientation);
        // The azimuth is computed and discarded; only pitch and roll are used.
        Math.abs(round(Math.toDegrees(orientation[0])));// 方位角
        pitchAngle = Math.abs(round(Math.toDegrees(orientation[1])));// 屏幕旋转上下的角度
        rollAngle = Math.abs(round(Math.toDegrees(orientation[2])));// 屏幕左右旋转的角度

        //计算角度平均
        if (isPortrait()) {
            // Inserting at index 0 and dropping the last entry keeps the 20 most recent values,
            // newest first.
            if (samples.size() < sampleSize) {
                samples.add(0, orientation[1]);
            } else {
                samples.remove(samples.size() - 1);
                samples.add(0, orientation[1]);
            }

            // A positive z means the screen faces partly upward, so the crosshair shows the pitch;
            // otherwise it shows 180 minus the pitch.
            if (zValue > 0) {
                crossView.setAngleAndValue(-xValue * 10, (int) pitchAngle);
            } else {
                crossView.setAngleAndValue(-xValue * 10, (int) (180 - pitchAngle));
            }

            // Keeps an open angle dialog in step with the live reading.
            if (this.helpDialog.isAngleDialogShowing()) {
                this.helpDialog.setAngle((int) pitchAngle);
            }
        } else {
            // Landscape samples roll instead of pitch, with the same cap of 20.
            if (samples.size() < sampleSize) {
                samples.add(0, orientation[2]);
            } else {
                samples.remove(samples.size() - 1);
                samples.add(0, orientation[2]);
            }

            crossView.setAngleAndValue(yValue * 10, (int) rollAngle);
            if (this.helpDialog.isAngleDialogShowing()) {
                this.helpDialog.setAngle((int) rollAngle);
            }
        }
    }

    public void requestCameraPermission() {
        // The grant or denial is handled in onRequestPermissionsResult through PermissionUtils.
        PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.CAMERA});
    }


    /**
     * 记录底部角度
     */
    public void recordBottomAngle() {
        new ImmediateTask(context) {
            @Override
            public void performTask(Context context) throws Exception {
                // 底部角度应该大于0
                if (zValue > 0) {
                    bottomAngle = averageAngle();
                } else {
                    Toast.makeText(appContext, "请保持相机高度高度树木底部", Toast.LENGTH_SHORT).show();
                }
            }
        };

    }

    /**
     * 记录顶部角度
     */
    public void recordTopAngle() {
        new ImmediateTask(context) {
            @Override
            public void performTask(Context context) throws Exception {
                // 顶部角度应该小于0
                if (zValue < 0) {
                    if (isPortrait()) {
                        topAngle = averageAngle();
                    } else {
                        // In landscape the averaged roll is replaced by its supplement, e.g. 70
                        // becomes 110.
                        topAngle = 180 - averageAngle();
                    }
                } else {
                    Toast.makeText(appContext, "请保持相机高度低于树木顶部", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * 更新XYZ三个方向上偏移量相关的数值
     *
     * @param values 滤波后的加速度值
     */
    private void updateValues(float[] values) {
        // Rounding to two decimals keeps the ±3 checks and the crosshair values steady against
        // tiny jitter.
        xValue = round(values[0]);
        yValue = round(values[1]);
        zValue = round(values[2]);

        if (isPortrait()) {
            // A sideways acceleration beyond 3 in either direction shows the level warning;
            // portrait checks x and landscape checks y.
            if (xValue < -3.0 || xValue > 3.0) {
                topMsgView.setVisibility(View.VISIBLE);
            } else {
                topMsgView.setVisibility(View.GONE);
            }
        } else {
            if (yValue < -3.0 || yValue > 3.0) {
                topMsgView.setVisibility(View.VISIBLE);
            } else {
                topMsgView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 精确两个小数点
     *
     * @param d
     * @return
     */
    private double round(double d) {
        try {
            BigDecimal bg = new BigDecimal(d);
            // Mode 4 is ROUND_HALF_UP at two decimals. BigDecimal(double) takes the exact binary
            // value, so 2.675 becomes 2.67 while 1.23456 becomes 1.23. NaN or infinity throws in
            // the constructor, is logged, and d is returned unrounded.
            d = bg.setScale(2, 4).doubleValue();
        } catch (Exception e) {
            Log.e("SKLOG_ERROR", e.getMessage());
        }

        return d;
    }


    private HelpDialog.OnActionListener helpListener = new HelpDialog.OnActionListener() {

        @Override
        public void onOpenAngleActivity() {
            Intent intent = new Intent(appContext, SGAngleActivity.class);
            // The chosen slope comes back through onActivityResult_try.
            startActivityForResult(intent, 0x2003);// 0x2003请求码，表明是此请求返回的结果
        }

        @Override
        public void onMeasureWithDevice() {
            helpDialog.showSlopeMeasure(appContext, setSlopeListener);
        }
    };

    /**
     * Stores the trimmed average as the slope, while the label and toast show the live pitch
     * truncated to an int.
     */
    private View.OnClickListener setSlopeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new ImmediateTask(context) {
                @Override
                public void performTask(Context context) throws Exception {
                    slopeAngle = averageAngle();
                    slopeView.setText("坡度 " + (int) pitchAngle + "°");
                    Toast.makeText(appContext, "已设置坡度值" + (int) pitchAngle + "°", Toast.LENGTH_SHORT).show();
                }
            };
        }
    };

    private View.OnClickListener onOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The height goes back as a string extra, such as "2.09", on the intent that started
            // this activity.
            SGMeasureActivity.this.setResult(RESULT_OK,
                    getIntent().putExtra("EXRAL_TREE_HEIGHT", treeHeight + ""));
            // Clears the step and angles before finishing, in line with onResume's reset.
            resetMeasure();
            SGMeasureActivity.this.finish();
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
}
