/*
 * Shows a camera's preview on this SurfaceView. bindCamera and surfaceCreated may arrive in either
 * order; whichever comes second, with both a camera and a ready surface, starts the preview
 * rotated to the current screen rotation. surfaceDestroyed only stops the preview; opening and
 * releasing the camera stay with the caller.
 */
package main.com.mapzone_utils_camera.wiget;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 相机预览：绑定相机后在surface上显示预览，并按屏幕方向旋转预览
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;
    private int cameraId;
    /**
     * True between surfaceCreated and surfaceDestroyed; bindCamera starts a preview only while it
     * is true.
     */
    private boolean surfaceReady = false;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * @param camera 为null时解除绑定
     */
    public void bindCamera(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
        if (camera != null && surfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setDisplayOrientation(getDisplayOrientation());
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Combines the sensor's mounting angle with the screen rotation, and mirrors the result for
     * front cameras. A back camera mounted at 90 degrees on a screen at ROTATION_90 gives (90 - 90
     * + 360) % 360 = 0. A front camera mounted at 270 with no screen rotation gives (360 - 270) %
     * 360 = 90. A context that is not an Activity counts as 0 degrees of rotation.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        if (getContext() instanceof Activity) {
            switch (((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
