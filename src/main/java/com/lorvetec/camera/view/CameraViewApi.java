/*
 * Contract through which CameraPresenter drives the camera screen: it reports preview size,
 * toggles preview, shows focus and zoom feedback, marks recording state and switches between
 * capture and confirmation states.
 */
package com.lorvetec.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;

import app.camera.core.CameraController;

/**
 * 相机界面：CameraPresenter 通过它驱动预览、对焦、缩放和拍照/录像结果的显示。
 */
public interface CameraViewApi {

    Context getContext();

    /** 预览区域大小（像素） */
    Point getCameraViewSize();

    void setPictureCallback(CameraController camera);

    void setMaxZoomRatio(float maxZoom);

    /**
     * In MzCameraView this reflects the last setCameraId, takePicture or saveFile call.
     */
    boolean isRecording();

    /** 0 开始录像，-1 停止录像 */
    void setCameraId(int cameraId);

    void setState(int state);

    void showBitmap(Bitmap bitmap);

    void startPreview();

    void stopPreview();

    void takePicture();

    void saveFile(String path);

    /** 对焦状态：1 对焦中，2 对焦成功，3 对焦失败 */
    void setZoom(int focusState);

    void focusAt(float x, float y);

    /**
     * MzCameraView uses only the zoom value and ignores the other two arguments.
     */
    void drawFocusIndicator(float zoom, int delta, int scaleFactor);

    void setSurfaceViewSize(Camera.Size previewSize);
}
