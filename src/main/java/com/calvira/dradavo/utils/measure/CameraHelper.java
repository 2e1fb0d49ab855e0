package com.calvira.dradavo.utils.measure;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * 测量工具的相机：打开后置相机、按界面方向配置预览
 */
public class CameraHelper {
    private static CameraHelper instance;

    private CameraHelper() {
    }

    public static synchronized CameraHelper getInstance() {
        if (instance == null) {
            instance = new CameraHelper();
        }
        return instance;
    }

    /**
     * 打开后置相机，失败(无相机或被占用)时返回 null
     */
    public Camera openCamera() {
        try {
            return Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 竖屏时预览旋转 90°，预览尺寸取与界面宽高比最接近的一个
     */
    public void configureCamera(Context context, Camera camera, SurfaceView surfaceView) {
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        camera.setDisplayOrientation(portrait ? 90 : 0);
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        int width = surfaceView.getWidth();
        int height = surfaceView.getHeight();
        if (sizes != null && !sizes.isEmpty() && width > 0 && height > 0) {
            double target = portrait ? (double) height / width : (double) width / height;
            Camera.Size best = sizes.get(0);
            for (Camera.Size size : sizes) {
                if (Math.abs((double) size.width / size.height - target) < Math.abs((double) best.width / best.height - target)) {
                    best = size;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
        }
    }

    public void startPreview(Context context, Camera camera, SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止预览并释放相机，camera 为 null 时不做任何事
     */
    public void releaseCamera(Camera camera) {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.release();
    }
}
