/*
 * Drives a CameraController, an OrientationSensor and a CameraViewApi through four states: idle,
 * processing (captured picture shown), saving (recording started) and preview (recorded file
 * shown). applyState records each state, passes it to the view and performs that state's camera
 * and view work. Sensor and controller events arrive through the implemented callbacks. onResume
 * starts the sensor, opens and configures the camera if needed, then goes idle, and onPause stops
 * the sensor and releases the camera. Results go to the MzCameraView.CameraListener given to
 * setListener, and savePicture hands it the picture bytes or video path on a background thread.
 */
package app.camera.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.camera.config.CameraConfig;
import app.camera.core.CameraController;
import app.camera.core.OrientationSensor;

import com.lorvetec.camera.view.CameraViewApi;
import com.lorvetec.camera.view.MzCameraView;
import com.calvira.dradavo.error.SafeTask;

public class CameraPresenter implements OrientationSensor.OrientationCallback, CameraController.CameraListener {

    private Context context;
    private CameraViewApi view;
    private CameraController camera;
    private OrientationSensor orientation;

    public CameraPresenter(Context context, final CameraViewApi view) {
        this.context = context;
        this.view = view;
        camera = new CameraController();
        orientation = new OrientationSensor(context);
       
        // No rotation is delivered here, since the sensor has no display until onResume calls
        // start.
        orientation.setCallback(this);
        //摄像头回调
        camera.setListener(this);

    }


    //回调状态
    private int state = -1;
    /**
     * These values are passed unchanged to view.setState, so the view must use the same numbering.
     */
    private static final int STATE_IDELE = 0;
    private static final int STATE_PROCESSING = 1;
    private static final int STATE_SAVING = 2;
    private static final int STATE_PREVIEW = 3;

    /**
     * In processing or preview, back discards the current result and returns to idle; otherwise
     * the listener is told to stop. It always returns true, so the caller treats the press as
     * handled.
     */
    public boolean onBackPressed() {
        if (state != STATE_PROCESSING && state != STATE_PREVIEW) {
            if (listener != null) {
                listener.onRecordStopped();
            }
        } else {
            cancelCapture();
        }
        return true;
    }


    //取消预览照片
    public void cancelCapture() {
        //如果是编辑，重新刷新预览
        if (state == STATE_PREVIEW) {
            view.startPreview();
            // The recorded file is deleted only when leaving the preview state, while the picture
            // is cleared in every state.
            camera.deleteOutputFile();
        }
        camera.clearPicture();
        applyState(STATE_IDELE, null);
    }


    public void onPause() {
        orientation.stop();
        camera.stopPreview();
        camera.release();
    }

    public void onResume() {
        // context must be an Activity, because it is cast here and in other methods.
        orientation.start((Activity) context);
        if (!camera.isOpen()) {
            camera.open();
            Point sureViewSize = view.getCameraViewSize();
            camera.configurePreview(sureViewSize.x, sureViewSize.y);
            // Opening, preview configuration from the view's current size, and the picture
            // callback happen only when the camera was closed.
            view.setPictureCallback(camera);
        }
        view.setMaxZoomRatio(camera.getMaxZoom());
        applyState(STATE_IDELE, null);
    }


    /**
     * Runs on every switch to idle, not from a lifecycle event: it restarts the preview, and
     * resetting the sensor makes the motion detector treat the device as moving, so a centre focus
     * follows once the device settles.
     */
    public void onStop() {
        camera.startPreview(context);
        orientation.reset();
    }


    public void toggleRecording() {
        if (view.isRecording()) {
            // When the view is recording, stopRecording gets true and the save callback, whose
            // onSaved moves to preview when the path is non-empty, and the camera id -1 is passed
            // to the view.
            camera.stopRecording(true, pictureSaveListener);
            view.setCameraId(-1);
            applyState(STATE_IDELE, null);
        } else {
            camera.stopRecording(false, pictureSaveListener);
            view.setCameraId(0);
        }
    }

    //去拍照
    public boolean startRecording() {
        // takePicture returns false when no picture is taken, and the bitmap is shown through
        // runOnUiThread so applyState runs on the UI thread.
        if (camera.takePicture(context,new CameraController.PhotoCallback() {
            @Override
            public void onPictureReady(byte[] data, final Bitmap bitmap,boolean isFront) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyState(STATE_PROCESSING, bitmap);
                    }
                });
            }
        })) {
            return true;
        }
        return false;
    }


    public void onSaveClick() {
        if (listener == null) {
            return;
        }
        // Recording into the listener's output path starts only if the permissions are already
        // granted; otherwise they are only requested, and the save button must be pressed again.
        if (checkPermissions((Activity) view.getContext())) {
            applyState(STATE_SAVING, listener.getOutputPath());
        }
    }


    private CameraController.SaveCallback pictureSaveListener = new CameraController.SaveCallback() {
        @Override
        public void onSaved(String outputPath, Bitmap bitmap) {
            if (!TextUtils.isEmpty(outputPath)) {
                applyState(STATE_PREVIEW, outputPath);
            }
        }
    };

    /**
     * extra must match the state: a Bitmap for processing and a String path for saving and
     * preview, or the cast fails. The state is stored before the view is told and before the
     * switch runs.
     */
    public void applyState(int newState, Object extra) {
        state = newState;
        view.setState(newState);
        switch (state) {
            case STATE_IDELE:
                onStop();
                break;
            //预览
            case STATE_PROCESSING:
                Bitmap bitmap = (Bitmap) extra;
                view.showBitmap(bitmap);
                break;
            //开始录像
            case STATE_SAVING:
                String file = (String) extra;
                view.getCameraViewSize();
                view.stopPreview();
                // Recording is started with a fixed 1080 by 1920 size, not the view's size.
                Point previewSize = new Point(1080, 1920);
                camera.startRecording(file, previewSize);
                view.takePicture();
                break;
            //保存
            case STATE_PREVIEW:
                view.saveFile((String) extra);
                break;
        }
    }


    //设备移动
    @Override
    public void onDeviceMoved() {
        // Only in the idle state does movement refocus at the screen centre: a 1081 by 1920
        // display gives integer halves, 540 and 960.
        if (state == STATE_IDELE) {
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            float width = metrics.widthPixels / 2;
            float height = metrics.heightPixels / 2;
            camera.focusAt(context,width, height, new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (success) {
                        view.setZoom(2);
                    } else {
                        view.setZoom(3);
                    }
                }
            });
            view.focusAt(width, height);
        }
    }


    public void releaseCamera() {
        camera.reset();
        orientation.stop();
    }

    /**
     * On success, motion detection is locked for 1500 ms, so onDeviceMoved cannot refocus during
     * that time.
     */
    public void zoomOut(int step) {
        view.setZoom(1);
        if (camera.zoomTo(step)) {
            orientation.setLockUntil(System.currentTimeMillis() + 1500);
        } else {
            Toast.makeText(context, "当前相机不支持变焦", Toast.LENGTH_LONG).show();
        }
    }

    public Size getPreviewSize() {
        return camera.getVideoSize();
    }

    /**
     * Works like zoomOut but calls zoomBy, with the same 1500 ms lock on success.
     */
    public void zoomIn(int step) {
        view.setZoom(1);
        if (camera.zoomBy(step)) {
            orientation.setLockUntil(System.currentTimeMillis() + 1500);
        } else {
            Toast.makeText(context, "当前相机不支持变焦", Toast.LENGTH_LONG).show();
        }
    }

    public Size getPictureSize() {
        return camera.getPictureSize();
    }


    //旋转角度改变
    @Override
    public void onRotationChanged(int rotation) {
        // Receives the display rotation in degrees from the sensor and uses it as the camera's
        // display orientation.
        camera.setDisplayOrientation(rotation);
    }

    public void setPictureSize(Size size) {
        camera.configureSizes(size);
    }

    private MzCameraView.CameraListener listener;

    public void setListener(MzCameraView.CameraListener listener) {
        this.listener = listener;
    }

    //图片角度改变
    @Override
    public void onOrientationChanged(int rotation) {
        //设置拍照图片的角度
        camera.setRotation(rotation);
    }

    public void setPreviewSurface(SurfaceView surfaceView) {
        camera.attachSurface(surfaceView);
    }

    public void onTouchFocus(float x, float y) {
        view.focusAt(x, y);
        // The 5000 ms lock stops onDeviceMoved from replacing the touched focus point with a
        // centre focus.
        orientation.setLockUntil(System.currentTimeMillis() + 5000);
        camera.focusAt(context,x, y, new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (success) {
                    view.setZoom(2);
                } else {
                    view.setZoom(3);
                }
            }
        });
    }

    @Override
    public void onCapture() {
        if (listener != null) {
            listener.onPreviewReady();
        }
    }

    @Override
    public void onZoomChanged(float zoom, int delta, int scaleFactor) {
        view.drawFocusIndicator(zoom, delta, scaleFactor);
    }


    /**
     * The storage permissions that savePicture asks for when write access is missing.
     */
    private static String[] PERMISSIONS = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};


    public void savePicture(Context context) {

        // Above API 22 without write permission, savePicture only asks for it and returns, so it
        // must be called again after it is granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            int canWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (canWrite != PackageManager.PERMISSION_GRANTED) { // 没有写的权限，去申请写的权限
                ActivityCompat.requestPermissions((Activity) context, PERMISSIONS, 13432);
                return;
            }
        }


        if (((CameraConfig) null).showPreview) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && context instanceof Activity) {

                Activity activity = (Activity) context;
                if (!Environment.isExternalStorageManager()) {
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                    intent.setData(uri);
                    activity.startActivity(intent);
                    return;
                }

            }

        }


        final ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The message says photo in the processing state and video in any other state.
        progress.setMessage("正在保存" + (state == STATE_PROCESSING ? "照片" : "视频") + "，请稍候……");
        progress.show();
        progress.getWindow().setDimAmount(0);


        // state is read when the task runs, not when it is queued. Processing clears the picture
        // before handing its bytes to the listener and stops when that fails, preview passes the
        // output path and then stops, and any other state does nothing. finally dismisses the
        // dialog on every path, including the early return.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new SafeTask(context) {
            @Override
            public void performTask(final Context context) throws Exception {
                try {
                    if (listener == null) {
                        return;
                    }
                    // 拍照 生成圖片
                    if (state == STATE_PROCESSING) {
                        byte[] bytes = camera.getPictureData();
                        camera.clearPicture();
                        boolean success = listener.onPictureTaken(bytes);
                        if (!success) {
                            listener.onRecordStopped();
                        }
                    } else if (state == STATE_PREVIEW) {
                        String outputPath = camera.getOutputPath();
                        listener.onVideoRecorded(outputPath);
                        listener.onRecordStopped();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    progress.dismiss();
                }
            }
        });
    }


    /**
     * On API 23 and above, every missing permission triggers a request for both, and the result is
     * false if any is missing; on older versions it is always true.
     */
    private boolean checkPermissions(Activity activity) {
        // Android 6.0 动态权限检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            boolean hasPermissions = true;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, permissions, 200);
                    hasPermissions = false;
                }
            }
            return hasPermissions;
        }
        return true;
    }


    @Override
    public void onPreviewSizeChanged(Size previewSize) {
        // Passes the controller's new preview size to the view so the surface can be resized.
        view.setSurfaceViewSize(previewSize);
    }
}
