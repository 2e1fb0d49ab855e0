/*
 * Holds camera and video settings as public static mutable fields shared by the whole process, so
 * a change made anywhere is seen by every later reader. CameraController.startRecording reads
 * videoQuality, videoBitRate and videoFrameRate when it configures the recorder.
 */
package app.camera.config;

import android.graphics.Bitmap;

/**
 * 描述：摄像头配置。
 */
public class CameraConfig {

    /**
     * 照片Bitmap格式。
     */
    public static Bitmap.CompressFormat pictureFormat = Bitmap.CompressFormat.JPEG;

    public static int jpegQuality = 100;

    public static int rotation = 0;

    public static int maxFileSize = 12000000;

    public static int delaySeconds = 0;

    public static int countdownSeconds = 0;

    public static int timerMode = 0;

    public static boolean autoSave = false;

    /**
     * 录像使用的 CamcorderProfile 质量等级。
     */
    public static int videoQuality = 5;

    /**
     * 视频码率，不大于 0 时使用 CamcorderProfile 的码率。
     */
    public static int videoBitRate = 0;

    /**
     * 视频帧率，不大于 0 时使用 CamcorderProfile 的帧率。
     */
    public static int videoFrameRate = 0;

    public static int maxRetries = 8;

    public static boolean showPreview = true;

}
