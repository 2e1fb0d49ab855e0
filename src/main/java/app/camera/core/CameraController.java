/*
 * Drives one legacy android.hardware.Camera for both photos and video. A caller opens the camera,
 * sizes it with configurePreview or configureSizes, and attaches a SurfaceView to start the
 * preview. It then captures with takePicture or with startRecording and stopRecording, and finally
 * calls release. Photo capture is asynchronous: PictureTakenCallback stores the JPEG in
 * pictureData, and DecodeTask fills previewBitmap on a pool thread before calling the
 * PhotoCallback. The previewing flag and the two rotation values are shared by the preview, sizing
 * and rotation methods, and rotation changes and preview start synchronize on this object. Several
 * methods dereference camera without a null check, so open must come first.
 */
package app.camera.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.camera.config.CameraConfig;
import app.camera.CameraHelper;

import com.draderio.layer.config.DataRow;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.core.EventDispatcher;
import main.com.mapzone_utils_camera.core.listener.DataListener;
import main.com.mapzone_utils_camera.camera.util.FileUtils;

@SuppressWarnings("deprecation")
public class CameraController {

    public interface PhotoCallback {
        void onPictureReady(byte[] data, final Bitmap bmp, boolean isPortraitMode);
    }

    public interface SaveCallback {
        void onSaved(String imagePathResult, Bitmap imageBmp);
    }

    public interface CameraListener {
        void onZoomChanged(float ratio, int zoom, int maxZoom);
        void onCapture();
        void onPreviewSizeChanged(Camera.Size size);
    }

    /**
     * Stays -1 when no back-facing camera is reported. cameraId is the value open passes to
     * Camera.open.
     */
    private int backCameraId = -1;
    private int cameraId = -1;
    private Camera camera;
    /**
     * Package-private so PictureTakenCallback can fire onCapture.
     */
    CameraListener listener;
    private boolean zoomSupported = false;
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Cached maximum zoom multiplier, with -1 meaning not yet computed. zoomTo scales the ratio it
     * reports by this field, so getMaxZoom must have run first for that ratio to reflect the
     * device's zoom table.
     */
    private float zoomRatio = -1;
    /**
     * displayRotation is the screen rotation used for preview display orientation and the video
     * orientation hint. deviceRotation feeds the JPEG rotation parameter through computeRotation.
     */
    private int displayRotation = 0;
    private int deviceRotation = 0;
    /**
     * Written by PictureTakenCallback and DecodeTask, the latter on a pool thread. clearPicture
     * drops the data and recycles the bitmap.
     */
    byte[] pictureData;
    Bitmap previewBitmap;
    /**
     * True from startPreview until stopPreview or prepareForRecording. It decides whether rotation
     * setters touch the camera and whether the sizing methods restart the preview.
     */
    private boolean previewing = false;
    private SurfaceView surfaceView;
    private MediaRecorder recorder;
    private boolean recording;
    private String outputPath;
    /**
     * Recorded by configurePreview. getSampleSize divides by them, so configurePreview must run
     * before a captured photo is decoded, otherwise the division is by zero.
     */
    private int previewWidth;
    private int previewHeight;
    private Camera.Size videoSize;

    /**
     * Only chooses the camera id. The camera itself is not opened until open is called.
     */
    public CameraController() {
        findBackCamera();
        cameraId = backCameraId;
    }

    /**
     * JPEG rotation for the current device rotation. Back camera with device rotation 270: (270 +
     * 90) % 360 = 0. Front camera with sensor orientation 270 and device rotation 90: 360 % 360 =
     * 0.
     */
    private int computeRotation(int deviceRotation) {
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + deviceRotation) % 360;
        } else {
            result = (deviceRotation + 90) % 360;
        }
        return result;
    }

    /**
     * Downsampling factor for decoding the captured JPEG, taken as the smaller of two integer
     * divisions and floored at 1. Example: preview 1080x1920 gives expected 1920x1080, and a
     * picture width of 4000 gives 4000/1920 = 2 and 4000/1080 = 3, so the factor is 2.
     */
    final int getSampleSize() {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size pictureSize = parameters.getPictureSize();

        int expectedWidth, expectedHeight;
        expectedWidth = Math.max(previewHeight, previewWidth);
        expectedHeight = Math.min(previewHeight, previewWidth);

        int inSampleSize;
        int wInSampleSize = pictureSize.width / expectedWidth;
        int hInSampleSize = pictureSize.width / expectedHeight;
        inSampleSize = Math.min(wInSampleSize, hInSampleSize);
        inSampleSize = Math.max(1, inSampleSize);

        return inSampleSize;
    }

    /**
     * Scans every camera. When more than one faces back, the value from the last one scanned is
     * kept.
     */
    private void findBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = info.facing;
            }
        }
    }

    /**
     * Picture sizes offered to the user, largest area first, limited to between 2,000,000 pixels
     * and CameraHelper.maxPixels. For example, 1600x1200 (1,920,000) is dropped. The list is empty
     * when no supported size falls in range.
     */
    private List<Camera.Size> getPictureSizes() {
        List<Camera.Size> pictureSizes = new ArrayList<Camera.Size>();
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        // Sorts the list from Parameters in place, in descending order of area.
        Collections.sort(supportedPictureSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                int lhsSize = lhs.width * lhs.height;
                int rhsSize = rhs.width * rhs.height;
                return rhsSize - lhsSize;
            }
        });

        for (Camera.Size size : supportedPictureSizes) {
            int size_ = size.width * size.height;
            if (size_ <= CameraHelper.maxPixels && size_ >= 2000000) {
                pictureSizes.add(size);
            }
        }

        return pictureSizes;
    }

    /**
     * Preview sizes of at least 250,000 pixels: 640x480 (307,200) is kept and 352x288 (101,376) is
     * dropped.
     */
    private List<Camera.Size> getPreviewSizes() {
        List<Camera.Size> maxMegaPixelSizes = new ArrayList<Camera.Size>();
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size size : previewSizes) {
            int overMegaPixels = size.width * size.height;
            if (overMegaPixels >= 250000) {
                maxMegaPixelSizes.add(size);
            }
        }

        // Falls back to every supported preview size when none reaches the threshold, so the
        // pickers never get an empty list from this step.
        return maxMegaPixelSizes.isEmpty() ? previewSizes : maxMegaPixelSizes;
    }

    /**
     * Detaches the surface and clears previewing. Does nothing when the camera is closed.
     */
    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
            try {
                camera.setPreviewDisplay(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            previewing = false;
        }
    }

    public Camera.Size getPictureSize() {
        Camera.Parameters parameters = camera.getParameters();
        return parameters.getPictureSize();
    }

    /**
     * The last zoom ratio is in hundredths. For a table ending at 400, zoomRatio becomes 4 and the
     * method returns 5. Without zoom support zoomRatio is 0 and it returns 1. The value is
     * computed once and cached.
     */
    public float getMaxZoom() {
        if (zoomRatio == -1) {
            List<Integer> ratios = getZoomRatios();
            zoomRatio = ratios == null ? 0 : (ratios.get(ratios.size() - 1) / 100f);
        }
        float ratio = zoomRatio + 1;
        return ratio;
    }

    public byte[] getPictureData() {
        return pictureData;
    }

    /**
     * Wraps a picture size for display in a size picker, keeping the original Camera.Size for
     * comparison.
     */
    public static class SizeItem {
        public final Camera.Size size;
        public int  width;
        public int  height;

        public SizeItem(Camera.Size size) {
            this.size = size;
            this.width = size.width;
            this.height = size.height;
        }

        public boolean matches(Camera.Size size) {
            return this.size.equals(size);
        }

        @Override
        public String toString() {
            // Area is shown in units of ten thousand pixels: 1920x1080 = 2,073,600 gives
            // "1920x1080  207万".
            String wh = Integer.toString(width) + "x" + Integer.toString(height);
            String overMega = Long.toString(Math.round(width * height / 10000.0)) + "万";
            return wh + "  " + overMega;
        }
    }

    /**
     * Returns an empty list when the camera is not open.
     */
    public List<SizeItem> getSizeItems() {
        List<SizeItem> items = new ArrayList<>();
        if (camera != null) {
            List<Camera.Size> cameraSizes = getPictureSizes();
            for (Camera.Size size : cameraSizes) {
                items.add(new SizeItem(size));
            }
        }
        return items;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public Camera.Size getVideoSize() {
        return videoSize;
    }

    public boolean isOpen() {
        return camera != null;
    }

    /**
     * Returns true when smooth zoom is not supported.
     */
    public boolean hasNoSmoothZoom() {
        Camera.Parameters parameters = camera.getParameters();
        return !parameters.isSmoothZoomSupported();
    }

    /**
     * Releases any open camera first, so calling open again does not hold two instances. Camera
     * info and zoom support are refreshed for the rotation and zoom methods.
     */
    public void open() {
        release();
        camera = Camera.open(cameraId);
        Camera.getCameraInfo(cameraId, cameraInfo);
        zoomSupported = camera.getParameters().isZoomSupported();
    }

    public void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Degrees to rotate the JPEG upright, from its EXIF orientation tag. Reading EXIF from a
     * stream needs API 24 or later; below that, or on a read error, it returns 0.
     */
    int readExifRotation(byte[] data) {
        int rotation = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                InputStream inputStream = new ByteArrayInputStream(data);
                ExifInterface exif = new ExifInterface(inputStream);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {                    // 默认是ExifInterface.ORIENTATION_NORMAL，所以不处理
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return rotation;
    }

    /**
     * Preview display orientation. Back camera with sensor orientation 90: screen rotation 0 gives
     * 90, and rotation 90 gives 0. Front camera with orientation 270 and rotation 90: (270 + 90) %
     * 360 = 0, and the mirror step keeps it 0.
     */
    private int computeDisplayOrientation(int displayRotation) {
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + displayRotation) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {
            result = (cameraInfo.orientation - displayRotation + 360) % 360;
        }
        return result;
    }

    /**
     * Clamps the requested step into 0..maxZoom. With maxZoom 60, a request of 70 becomes 60 and
     * -5 becomes 0. The listener is told before the parameters are applied. With zoomRatio 4, zoom
     * 30 of 60 reports 1 + 30 * 4 / 60 = 3.
     */
    public boolean zoomTo(int zoom) {
        boolean success = false;
        if (zoomSupported) {
            Camera.Parameters parameters = camera.getParameters();
            int maxZoom = parameters.getMaxZoom();
            zoom = Math.max(Math.min(maxZoom, zoom), 0);
            try {
                parameters.setZoom(zoom);
                if (listener != null) {
                    float zoomRatio = 1 + zoom * this.zoomRatio / maxZoom;
                    listener.onZoomChanged(zoomRatio, zoom, maxZoom);
                }
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                success = true;
            }
        }
        return success;
    }

    /**
     * The rotation is stored even when not previewing, so the next startPreview or
     * configurePreview applies it.
     */
    public void setRotation(int r) {
        this.deviceRotation = r;
        synchronized (this) {
            if (previewing) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setRotation(computeRotation(deviceRotation));
                camera.setParameters(parameters);
            }
        }
    }

    public void setListener(CameraListener listener) {
        this.listener = listener;
    }

    /**
     * Null when zoom is unsupported. The values are percentages, where 100 means 1x.
     */
    public List<Integer> getZoomRatios() {
        Camera.Parameters parameters = camera.getParameters();
        List<Integer> ratios = null;
        if (parameters.isZoomSupported()) {
            ratios = parameters.getZoomRatios();
        }
        return ratios;
    }

    /**
     * Stores the surface, then starts the preview. startPreview does nothing if the camera is not
     * open yet.
     */
    public void attachSurface(SurfaceView view) {
        surfaceView = view;
        startPreview(view.getContext());
    }

    /**
     * Relative zoom step. A negative factor zooms out, and zoomTo clamps the result.
     */
    public boolean zoomBy(int factor) {
        Camera.Parameters parameters = camera.getParameters();
        int zoom = parameters.getZoom();
        return zoomTo(zoom + factor);
    }

    /**
     * Rotation and display orientation are applied before the preview starts. A failure to set the
     * preview display is only printed, and startPreview is still called.
     */
    public void startPreview(Context context) {
        if (camera == null || surfaceView == null) {
            return;
        }
        synchronized (this) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(computeRotation(deviceRotation));
            camera.setParameters(parameters);
            camera.setDisplayOrientation(computeDisplayOrientation(displayRotation));

            try {
                camera.setPreviewDisplay(surfaceView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * Releases the camera before stopping an active recording. The recording is stopped with
     * delete set, so its output file is removed.
     */
    public void reset() {
        release();
        if (recording) {
            stopRecording(true, null);
        }
    }

    /**
     * Deletes whatever outputPath was set by the last startRecording. A failure is only logged.
     */
    public void deleteOutputFile() {
        boolean result = FileUtils.deleteFile(outputPath);
        if (!result) {
            Log.e("TAG", "删除文件失败！");
        }
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * Opens the camera if needed and uses continuous video focus when supported. Unlocking lets
     * MediaRecorder take the camera through setCamera. Clearing previewing keeps setRotation from
     * calling setParameters on the unlocked camera.
     */
    private void prepareForRecording(Camera.Size videoSize) {
        if (camera == null) {
            open();
        }
        Camera.Parameters params = camera.getParameters();
        List<String> FocusModes = params.getSupportedFocusModes();
        if (FocusModes.contains("continuous-video")) {
            params.setFocusMode("continuous-video");
        }
        camera.setParameters(params);
        previewing = false;
        camera.unlock();
    }

    /**
     * Chooses the saved picture size for the given view size, then the preview size whose aspect
     * is closest to that picture, and applies both with JPEG output at quality 100. It needs an
     * open camera and returns the chosen preview size.
     */
    public Camera.Size configurePreview(int width, int height) {
        if (previewing) {
            camera.stopPreview();
        }

        // Kept for getSampleSize, which uses them when decoding the capture.
        previewWidth = width;
        previewHeight = height;
        List<Camera.Size> sizes = getPictureSizes();
        // The preview size follows the picture's aspect, not the view's, so the preview frames
        // what the saved photo will contain.
        Camera.Size pictureSize = CameraHelper.chooseSavedSize(sizes, width, height);
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> psizes = getPreviewSizes();
        Camera.Size previewSize = CameraHelper.pickClosestAspect(psizes, pictureSize.width, pictureSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        if (listener != null) {
            listener.onPreviewSizeChanged(previewSize);
        }
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setJpegQuality(100);
        parameters.setRotation(computeRotation(deviceRotation));
        // applyFocusMode reads and sets its own Parameters object, so it runs after the local
        // parameters are applied.
        camera.setParameters(parameters);
        applyFocusMode(true);
        // The preview was stopped directly on the camera rather than through stopPreview, so
        // previewing is still true here and the preview restarts.
        if (previewing) {
            camera.startPreview();
        }
        return previewSize;
    }

    /**
     * Like setRotation, the value is stored first and applied at once only while previewing.
     */
    public void setDisplayOrientation(int rotation) {
        this.displayRotation = rotation;
        synchronized (this) {
            if (previewing) {
                int orientation = computeDisplayOrientation(rotation);
                camera.setDisplayOrientation(orientation);
            }
        }
    }

    /**
     * Returns false when the camera is closed, the registered DataListener intercepts, or
     * dispatchPrepare returns true. Otherwise it requests a JPEG capture and returns true, and the
     * result arrives later through PictureTakenCallback and DecodeTask.
     */
    public boolean takePicture(Context context, PhotoCallback callback) {
        if (camera == null) {
            return false;
        }
        DataListener dataListener = EventDispatcher.getInstance().getDataListener();
        if (dataListener != null) {
            boolean intercept = dataListener.intercept(context);
            if (intercept) {
                return false;
            }
        }

        // Any exception here is swallowed and capture goes on. For example, a context that is not
        // an Activity fails the cast and is ignored.
        try {
            String tableName = "";
            String sGuid = "";
            // Passes the cached feature's table name and mzguid to the dispatcher, or empty
            // strings when there is no CameraActivity or no cached feature.
            if (context instanceof CameraActivity) {
                CameraActivity activity = (CameraActivity) context;
                DataRow dr = activity.getCachedFeature();
                if (dr != null) {
                    tableName = dr.getTableName();
                    sGuid = dr.getString("mzguid");
                }
            }

            Activity activity = (Activity) context;
            boolean dispatchResult = EventDispatcher.getInstance().dispatchPrepare(tableName, sGuid, activity);
            if (dispatchResult) return false;
        } catch (Exception e) {
        }

        // Copies the current SensorDirection setting into takePictureInfo at capture time.
        String value = MapSettings.getInstanceNoContext().getStoredString("SensorDirection");
        MapSettings.getInstanceNoContext().saveString("takePictureInfo", value);

        PictureTakenCallback ptc = new PictureTakenCallback(this, callback);
        // No shutter or raw callbacks are passed, only the JPEG callback.
        camera.takePicture(null, null, ptc);
        return true;
    }

    /**
     * Applies a picture size the user picked, saving it through CameraHelper first, and chooses a
     * preview size with the closest aspect. It returns null when the camera is closed. Unlike
     * configurePreview, it leaves format, quality, rotation and focus as they are.
     */
    public Camera.Size configureSizes(Camera.Size targetSize) {
        if (camera == null) {
            return null;
        }
        if (previewing) {
            camera.stopPreview();
        }
        Camera.Parameters parameters = camera.getParameters();
        CameraHelper.saveSize(targetSize);
        List<Camera.Size> sizes = getPreviewSizes();
        Camera.Size previewSize = CameraHelper.pickClosestAspect(sizes, targetSize.width, targetSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        if (listener != null) {
            listener.onPreviewSizeChanged(previewSize);
        }
        parameters.setPictureSize(targetSize.width, targetSize.height);
        camera.setParameters(parameters);
        if (previewing) {
            camera.startPreview();
        }
        return previewSize;
    }

    public void clearPicture() {
        pictureData = null;
        if (previewBitmap != null) {
            previewBitmap.recycle();
            System.gc();
        }
    }

    /**
     * Focus preference: continuous picture when requested and supported, then fixed, then
     * infinity, otherwise the first supported mode. Returns false only when the camera is closed.
     */
    private boolean applyFocusMode(boolean continuous) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> currentFocusModes = parameters.getSupportedFocusModes();

            if (continuous && currentFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (currentFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            } else if (currentFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            } else {
                parameters.setFocusMode(currentFocusModes.get(0));
            }
            camera.setParameters(parameters);
            return true;
        }
        return false;
    }

    /**
     * Tap to focus, which works only while previewing. The tap becomes a 300-unit square in the
     * camera's -1000..1000 area space.
     */
    public void focusAt(Context context, float x, float y, Camera.AutoFocusCallback callback) {
        if (camera != null && previewing) {
            Camera.Parameters parameters = camera.getParameters();
            Rect touchRect = toFocusRect(x, y, 1f, context);
            camera.cancelAutoFocus();
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                // Area weights run from 1 to 1000.
                focusAreas.add(new Camera.Area(touchRect, 800));
                parameters.setFocusAreas(focusAreas);
                try {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.setParameters(parameters);
                    camera.autoFocus(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without focus area support the callback is told success at once and autofocus is
                // not run.
                callback.onAutoFocus(true, camera);
            }
        }
    }

    /**
     * Maps screen pixels to camera area coordinates. On a 1080-pixel-wide screen, x = 540 gives
     * centerX = 0, so left = clamp(-150) = -150 and right = 150.
     */
    private static Rect toFocusRect(float x, float y, float focusArea, Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        int centerX = (int) (x / metrics.widthPixels * 2000 - 1000);
        int centerY = (int) (y / metrics.heightPixels * 2000 - 1000);

        int areaSize = Float.valueOf(300 * focusArea).intValue();
        int surfaceWidth = 2000;
        int surfaceHeight = 2000;

        int left = clamp(centerX - areaSize / 2, -surfaceWidth / 2, surfaceWidth / 2);
        int top = clamp(centerY - areaSize / 2, -surfaceHeight / 2, surfaceHeight / 2);
        RectF rect = new RectF(left, top, left + areaSize, top + areaSize);
        return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right),
            Math.round(rect.bottom));
    }

    /**
     * Starts an MPEG-4 recording (H.264 video, AAC audio) to outputPath. It returns immediately
     * when already recording. The recording flag becomes true only if prepare and start both
     * succeed.
     */
    public void startRecording(String outputPath, android.graphics.Point displaySize) {
        camera.setPreviewCallback(null);        // 清除预览监听
        if (recording) return;
        this.outputPath = outputPath;
        // Copies the current SensorDirection setting into takeVideoInfo when recording starts.
        String value = MapSettings.getInstanceNoContext().getStoredString("SensorDirection");
        MapSettings.getInstanceNoContext().saveString("takeVideoInfo", value);

        // The quality level comes from CameraConfig.videoQuality.
        CamcorderProfile profile = CamcorderProfile.get(CameraConfig.videoQuality);
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
        videoSize = CameraHelper.pickSize(sizes, displaySize);
        MzLog.logInfo("视频尺寸：videoSize = " + videoSize.width + " x " + videoSize.height);
        prepareForRecording(videoSize);
        if (recorder == null) {
            recorder = new MediaRecorder();
        } else {
            recorder.reset();
        }
        // MediaRecorder requires this order: camera and sources, then output format, then
        // encoders, then output file, size and rates, and then prepare. Breaking it throws
        // IllegalStateException.
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The parent directory must exist before the output file is set and prepare creates it.
        ensureParentDir(outputPath);
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        // videoSize is overwritten with the profile's frame size, so getVideoSize reports what the
        // recorder actually writes.
        videoSize.width = profile.videoFrameWidth;
        videoSize.height = profile.videoFrameHeight;
        // A positive CameraConfig value overrides the profile's bit rate. Zero or less keeps the
        // profile value.
        if (CameraConfig.videoBitRate > 0) {
            recorder.setVideoEncodingBitRate(CameraConfig.videoBitRate);
        } else {
            recorder.setVideoEncodingBitRate(profile.videoBitRate);
        }
        if (CameraConfig.videoFrameRate > 0) {
            recorder.setVideoFrameRate(CameraConfig.videoFrameRate);
        } else {
            recorder.setVideoFrameRate(profile.videoFrameRate);
        }
        // The orientation hint uses the same value as the preview's display orientation.
        recorder.setOrientationHint(computeDisplayOrientation(displayRotation));
        recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
        // On any failure recording stays false. An IllegalStateException also locks the camera
        // back from the recorder.
        try {
            recorder.prepare();
            recorder.start();
            recording = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            camera.lock();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException te) {
            te.printStackTrace();
        }
    }

    /**
     * Creates missing parent directories of the output path.
     */
    private void ensureParentDir(String path) {
        File file = new File(path);
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
    }

    /**
     * Does nothing unless a recording is active. It stops and releases the recorder and stops the
     * preview. With delete set it removes the file and reports a null path; otherwise it reports
     * outputPath. The bitmap passed to the callback is always null.
     */
    public void stopRecording(boolean delete, SaveCallback callback) {
        if (!recording) return;
        if (recorder != null) {
            recorder.setOnErrorListener(null);
            recorder.setOnInfoListener(null);
            recorder.setPreviewDisplay(null);
            try {
                // MediaRecorder.stop throws a RuntimeException when no data was recorded, for
                // example when stop follows start too quickly.
                recorder.stop();
            } catch (RuntimeException e) {          // could get an exception if no data recorded
                e.printStackTrace();
                recorder = null;
                recorder = new MediaRecorder();
            } finally {
                // Always clears the recorder and the recording flag, so a later startRecording
                // builds a new recorder.
                if (recorder != null) recorder.release();
                recorder = null;
                recording = false;
            }

            // The preview stays stopped after recording, and previewing is false.
            stopPreview();
            if (delete) {
                deleteOutputFile();
                if (callback != null) {
                    callback.onSaved(null, null);
                }
            } else {
                if (callback != null) {
                    callback.onSaved(outputPath, null);
                }
            }
        }
    }

    /**
     * Limits x to min..max: clamp(1200, -1000, 1000) = 1000 and clamp(-1150, -1000, 1000) = -1000.
     */
    private static int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

}
