/*
 * Runs a single back-camera capture session: onResume_try opens the camera, fits the zoom bar and
 * a stored or chosen picture size, and adds a CameraPreview, while onPause_try releases the camera
 * and sets the field back to null. A shutter tap goes through cameraOnClick to takePicture, which
 * sets the JPEG rotation from the orientation field kept current by OrientationListener.
 * pictureCallback then saves the file through PhotoUtil.savePhotoWithExif and swaps the live
 * preview for a rotated still. Photos pushed by confirm, take-again or leaving gather in
 * photoStack, which sendResult copies into one intent before the activity finishes.
 */
package main.com.mapzone_utils_camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvetec_utils_camera.R;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import main.com.mapzone_utils_camera.adapter.PictureSizeAdapter;
import main.com.mapzone_utils_camera.model.CameraSizeOption;
import main.com.mapzone_utils_camera.model.SelectionListener;
import main.com.mapzone_utils_camera.download.DialogSizer;
import main.com.mapzone_utils_camera.download.ExifHelper;
import main.com.mapzone_utils_camera.download.PhotoUtil;
import main.com.mapzone_utils_camera.image.BitmapLoader;
import main.com.mapzone_utils_camera.photo.activity.CameraBaseActivity;
import main.com.mapzone_utils_camera.photo.activity.MSinglePhotoShowActivity;
import main.com.mapzone_utils_camera.wiget.CameraPreview;
import main.com.mapzone_utils_camera.wiget.ResizableDialog;
import main.java.com.mz_map_adjunct.AdjunctRecord;

public class CameraOldActivity extends CameraBaseActivity implements
        Camera.OnZoomChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Faded in by hideCaptureControls after a shot and faded out again by showCaptureControls, so
     * it is visible only while a still is shown.
     */
    private LinearLayout bottomBar;
    /**
     * 所有拍照控制按钮，用于改变显示角度
     */
    private List<SelectionListener> captureButtons;

    /**
     * 拍照组件和拍照界面
     */
    private Camera camera;
    /**
     * A new instance is made and added to surfaceLayout in each onResume_try and removed again in
     * onPause_try.
     */
    private CameraPreview cameraPreview;
    /**
     * Hidden by pictureCallback so previewImage shows the still; restartPreview makes it visible
     * again.
     */
    private RelativeLayout surfaceLayout;

    /**
     * 拍照预览图
     */
    private ImageView previewImage;

    /**
     * Circular thumbnail of the newest stacked photo, set by showLastPhoto; a click opens the
     * photo viewer with request code 11.
     */
    private ImageView lastPhotoView;

    /**
     * Capture controls, faded in by showCaptureControls and out by hideCaptureControls.
     */
    private RelativeLayout controlLayout;

    /**
     * Popup with the picture size list; its adapter is built only on the first showPictureSizeMenu
     * call.
     */
    private ResizableDialog settingPopup;

    /**
     * 缩放条
     */
    private SeekBar zoomBar;
    /**
     * Hidden together with surfaceLayout after a shot and restored by restartPreview.
     */
    private View seekContainer;

    private int cameraCount;
    /**
     * Set to backCameraId in onResume_try, so it is -1 when no back-facing camera exists and the
     * preview is then never bound.
     */
    private int cameraId;
    /**
     * Path of the last saved shot, null until the first pictureCallback; deleteTempPhoto removes
     * the file at this path.
     */
    private String photoPath;

    /**
     * 后置摄像头ID
     */
    private int backCameraId = -1;

    /**
     * Created in initCameraInfo, enabled in onResume_try and disabled in onPause_try.
     */
    private OrientationListener orientationListener;

    /**
     * 摄像头方向监听
     *
     */
    private class OrientationListener extends
            android.view.OrientationEventListener {

        private OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The sensor reports ORIENTATION_UNKNOWN when the device lies flat; the stored value
            // is then left as it is.
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            int oldOrientation = CameraOldActivity.this.orientation;

            // The raw angle and the previous stored value both go to PhotoUtil.snapOrientation,
            // and its result replaces the field that takePicture and pictureCallback read.
            CameraOldActivity.this.orientation = PhotoUtil.snapOrientation(orientation,
                    CameraOldActivity.this.orientation);
            if (CameraOldActivity.this.orientation != oldOrientation) {
                // Buttons are updated only when the stored value changed; the angle sent to them
                // adds the display rotation to the device orientation.
                int degree = CameraOldActivity.this.orientation + PhotoUtil.getDisplayRotation(CameraOldActivity.this);
                // A sum of 180 or 540 is sent as 0 only for some earlier values, else the buttons
                // keep their angle. Example: old 270, new 180, display rotation 0 gives 180, and
                // 270 % 90 % 3 is 0, so 0 is sent; with the starting value -1, -1 % 90 % 3 is -1,
                // so the method returns.
                if (degree == 180 || degree == 540) {
                    if (oldOrientation == 90 || oldOrientation % 90 % 3 == 0) {
                        degree = 0;
                    } else {
                        return;
                    }
                }
                // 改变各个按钮的图标方向
                for (SelectionListener button : captureButtons) {
                    // Each button gets the same angle; the field has already been updated whether
                    // or not this loop runs.
                    button.onItemChecked(degree, true);
                }
            }
        }
    }

    /**
     * Starts at ORIENTATION_UNKNOWN (-1); applyRotation then uses rotation 0 for any capture taken
     * before the first sensor event.
     */
    private int orientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * 0:可以开始拍照；1:拍照中
     */
    private int captureState = 0;

    /**
     * 进入时设置预览大小
     */
    private boolean previewSizeSet = true;

    /**
     * Saves the clicked list position to preferences only for the camera_setting_list view, then
     * applies the clicked size in every case; picSizeIndex is not changed here.
     */
    private ItemClickListener settingItemListener = new ItemClickListener() {
        @Override
        public void onItemClickTry(AdapterView<?> parent, View view, final int position,
                                   long id) throws Exception {
            if (parent.getId() == R.id.camera_setting_list) {
                savePictureSizePosition(position);
            }
            PictureSizeAdapter adapter = (PictureSizeAdapter) parent.getAdapter();
            applyPictureSize(adapter.getItem(position));
        }
    };

    /**
     * Time of the last accepted click, used by cameraOnClick to drop taps that come within 130 ms.
     */
    private long lastClickTime = 0l;
    /**
     * Index picked by chooseBestPictureSize, -1 until it runs; showPictureSizeMenu checks it when
     * no position is saved.
     */
    private int picSizeIndex = -1;
    /**
     * Runs once per takePicture with the JPEG bytes, since takePicture passes null for the shutter
     * and raw callbacks.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera arg1) {
            hideCaptureControls();
            // The file path comes from photoFile, so photoFile must have been set before the shot
            // is taken.
            photoPath = photoFile.getPath();
            Location latlng = getLocation();
            PhotoUtil.savePhotoWithExif(data, photoPath, latlng, tableId, guid);

            // The EXIF rotation is read from the raw bytes, before decoding drops that metadata.
            int exifOrientation = ExifHelper.getExifRotation(data);
            // Decoding is sampled to the preview area size so the still does not load the
            // full-resolution image.
            Bitmap bitmap = PhotoUtil.decodeSampledBitmap(data, surfaceLayout.getWidth(), surfaceLayout.getHeight());
            // The angle reverses the device and display rotation, then adds the EXIF rotation.
            // Example: orientation 90, display 0, EXIF 90 gives (360 - 90) % 360 + 90 = 360;
            // orientation 0, display 0, EXIF 90 gives 0 + 90 = 90. The sum is not reduced again,
            // so it can reach 360 or more.
            bitmap = PhotoUtil.rotateBitmap(bitmap, (360 - (orientation + PhotoUtil.getDisplayRotation(CameraOldActivity.this))) % 360 + exifOrientation);
            previewImage.setImageBitmap(bitmap);
            PhotoUtil.fadeIn(previewImage);

            // Hiding the live preview and zoom controls leaves previewImage as the only thing
            // shown until restartPreview.
            surfaceLayout.setVisibility(View.GONE);
            seekContainer.setVisibility(View.GONE);
        }
    };

    /**
     * Photos accepted so far, newest on top; popped when the viewer reports a deletion and cloned
     * then cleared by sendResult.
     */
    Stack<CapturedPhoto> photoStack = new Stack<>();

    // 类加载时获取一次 MD5 摘要实例
    static {
        try {
            MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            // A failed lookup only prints the message, so class loading still completes.
            System.out.println(e.getMessage());
        }
    }

    /**
     * Returns -1 when nothing was saved; the value is a position in the height-sorted list from
     * getPictureSizeItems, not a size.
     */
    private int getSavedPictureSizePosition() {
        return PreferenceManager.getDefaultSharedPreferences(
                getBaseContext()).getInt("picture_size_position", -1);
    }

    /**
     * Shares its push-then-send-then-finish order with onKeyDown and onOptionsItemSelected.
     */
    private void initTitleBar() {
        View title_back = this.findViewById(R.id.camera_title_back);
        TextView headtitle = (TextView) this.findViewById(R.id.headtitle);
        headtitle.setText("照相机");
        title_back.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View arg0) {
                // The current photo joins the stack only when getCoordinates returns non-null.
                if (photoFile != null && photoFile.getCoordinates() != null) {
                    photoStack.push(photoFile);
                }
                // sendResult puts a copy of photoStack in the intent, then clears it.
                sendEmptyResult();
                CameraOldActivity.this.finish();
            }
        });
    }

    /**
     * Must run before initCaptureButtons, which looks up a view inside settingPopup that is
     * created here.
     */
    private void initViews() {
        surfaceLayout = (RelativeLayout) findViewById(R.id.surface_camera);
        controlLayout = (RelativeLayout) findViewById(R.id.control_camera);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar_show_adjunct_activity);

        previewImage = (ImageView) findViewById(R.id.take_picture_preview);
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        lastPhotoView = (ImageView) findViewById(R.id.take_picture_lastphoto);

        zoomBar = (SeekBar) findViewById(R.id.zoom_control);

        seekContainer = findViewById(R.id.camera_seek_container);
        zoomBar.setOnSeekBarChangeListener(this);

        settingPopup = new ResizableDialog(this);
        settingPopup.setLayoutRes(R.layout.camera_setting_popup);
        ListView pictureSizeList = (ListView) settingPopup.getContentView().findViewById(
                R.id.camera_setting_list);
        pictureSizeList.setOnItemClickListener(settingItemListener);
    }

    /**
     * 初始化照相机数量和方向监听
     */
    private void initCameraInfo() {
        // If several cameras face back, the loop keeps the last index; with none, backCameraId
        // stays -1.
        cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // The listener is only created here; it starts receiving events when onResume_try enables
        // it.
        orientationListener = new OrientationListener(this);
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = i;
            }
        }
    }

    /**
     * 初始化拍照界面按钮
     */
    private void initCaptureButtons() {
        // Each view is cast to SelectionListener, so every id listed must map to a view
        // implementing it.
        captureButtons = new ArrayList<SelectionListener>();

        SelectionListener capture_again = (SelectionListener) findViewById(R.id.take_picture_again);
        SelectionListener capture_cancel = (SelectionListener) findViewById(R.id.take_picture_back);
        SelectionListener capture_confirm = (SelectionListener) findViewById(R.id.take_picture_confirm);
        SelectionListener capture_retry = (SelectionListener) findViewById(R.id.take_picture_retry);
        SelectionListener capture_setting = (SelectionListener) settingPopup.getContentView().findViewById(
                R.id.rotate_setting_list);

        captureButtons.add(capture_again);
        captureButtons.add(capture_cancel);
        captureButtons.add(capture_confirm);
        captureButtons.add(capture_retry);
        captureButtons.add(capture_setting);

        // With takeMode 1 the take-again button is hidden, leaving confirm, retry and cancel after
        // a shot.
        if (takeMode == 1) {
            ((View) capture_again).setVisibility(View.GONE);
        }

    }

    /**
     * 拍照过程中按钮点击事件
     *
     * @param v
     */
    public void cameraOnClick(View v) {

        // Debounce: with a last accepted click at 1000 ms, a tap at 1100 ms (gap 100) is dropped
        // and lastClickTime stays 1000, while one at 1200 ms (gap 200) is accepted.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > 130) {
            lastClickTime = currentTime;
        } else {
            return;
        }

        if (v.getId() == R.id.take_picture) {
            // captureState stays 1 until a post-shot button resets it to 0, so further shutter
            // taps are ignored while a shot is pending or shown.
            if (captureState == 0) {
                captureState = 1;
                startCapture();
            }
        } else if (v.getId() == R.id.take_picture_again) {
            // The shown photo is kept, a new file name is made and the preview restarts for the
            // next shot.
            photoStack.push(photoFile);
            createPhotoFile2();
            showCaptureControls();
            captureState = 0;
        } else if (v.getId() == R.id.take_picture_back) {
            // Deletes the shown photo and finishes; the stack, minus this photo, is still sent as
            // the result.
            cancelAndFinish();
            showCaptureControls();
            captureState = 0;
        } else if (v.getId() == R.id.take_picture_confirm) {
            // Pushes the shown photo before sendEmptyResult, so it is part of the copied stack.
            photoStack.push(photoFile);
            sendEmptyResult();
            showCaptureControls();
            captureState = 0;
            finish();
        } else if (v.getId() == R.id.take_picture_retry) {
            // Discards the shown photo file and reuses the session for a new shot without stacking
            // anything.
            retakePicture();
            showCaptureControls();
            captureState = 0;
        } else if (v.getId() == R.id.camera_pic_size
                || v.getId() == R.id.camera_pic_size_iv) {
            // Either the label or its icon opens the menu, always anchored at the label view.
            showPictureSizeMenu(findViewById(R.id.camera_pic_size));
        }
    }

    /**
     * 重拍
     */
    private void retakePicture() {
        // Deletes the file at photoPath, then assigns a fresh photoFile and restarts the preview.
        deleteTempPhoto();
        createPhotoFile2();
    }

    /**
     * 开始拍照
     */
    private void startCapture() {
        takePicture(camera);
    }

    /**
     * 重新生成拍照文件名
     */
    public void createPhotoFile2() {
        // pictureDir is joined to the name with no separator added, so it must already end in one
        // for the file to land inside that directory.
        String photoName = generatePhotoName();
        photoFile = new CapturedPhoto(pictureDir + photoName
                + ".jpg");
        restartPreview();
    }

    /**
     * 重新开始拍摄预览
     */
    private void restartPreview() {
        // Requires an open camera, so it is valid only between onResume_try and onPause_try.
        if (surfaceLayout.getVisibility() == View.GONE) {
            surfaceLayout.setVisibility(View.VISIBLE);
            seekContainer.setVisibility(View.VISIBLE);
        }
        previewImage.setVisibility(View.GONE);
        cameraPreview.bindCamera(camera, cameraId);
        camera.startPreview();
    }

    /**
     * 缓慢的显示某个View
     *
     */
    public static void fadeIn(View view) {
        // Returns early when already visible, so a second call does not restart the 400 ms fade.
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        AlphaAnimation anma = new AlphaAnimation(0.0f, 1.0f);
        anma.setDuration(400L);
        view.startAnimation(anma);
    }

    /**
     * 缓慢的隐藏某个View
     *
     */
    public static void fadeOut(View view) {
        // The view is set to GONE right after the fade starts; the call does nothing when the view
        // is not visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        AlphaAnimation anma = new AlphaAnimation(1.0f, 0.0f);
        anma.setDuration(400L);
        view.startAnimation(anma);
        view.setVisibility(View.GONE);
    }

    /**
     * 取消操作，并删除拍摄的照片
     */
    private void cancelAndFinish() {
        // The file is deleted before the result is sent, so a receiver never gets this photo among
        // the stacked ones.
        deleteTempPhoto();
        sendEmptyResult();
        finish();
    }


    private void sendEmptyResult() {
        // Only the adjunct list is empty; the photo stack is still copied into the result by
        // sendResult.
        sendResult(new ArrayList<AdjunctRecord>());
    }

    /**
     * 删除当前临时照片
     */
    private boolean deleteTempPhoto() {
        // Returns true when no photo was taken or the file is already gone, otherwise the outcome
        // of File.delete.
        if (photoPath == null) {
            return true;
        }
        File tempFile = new File(photoPath);
        if (tempFile.exists()) {
            return tempFile.delete();
        }
        return true;
    }

    @Override
    protected void onActivityResult_try(int requestCode, int resultCode,
                                        Intent data) {
        // Request 11 comes from LastPhotoClickListener; an isdelete extra of true drops the top
        // photo and shows the next one, or hides the thumbnail when the stack becomes empty.
        if (requestCode == 11) {
            boolean deleted = data.getBooleanExtra("isdelete", false);
            if (deleted) {
                photoStack.pop();
                showLastPhoto(photoStack.isEmpty() ? null : photoStack.peek());
            }
        }
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        // readIntentExtras runs before initCaptureButtons, which reads takeMode.
        setContentView(R.layout.camera_main);
        initTitleBar();
        readIntentExtras();
        initViews();
        initCaptureButtons();
        initCameraInfo();
        // Replaces the stack made by the field initializer; nothing has been pushed by this point.
        photoStack = new Stack<CapturedPhoto>();

        surfaceLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // previewSizeSet lets the body run only on the first layout pass; it reads the
                // camera field, which onResume_try has opened by then.
                if (previewSizeSet) {
                    previewSizeSet = false;
                } else {
                    return;
                }
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size fitSize = null;
                List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
                fitSize = chooseCameraSize(previewSizes,
                        surfaceLayout.getMeasuredWidth(),
                        surfaceLayout.getMeasuredHeight());
                // When chooseCameraSize finds no fitting size, the camera keeps its default
                // preview size.
                if (fitSize == null) {
                    return;
                }
                parameters.setPreviewSize(fitSize.width, fitSize.height);
                camera.setParameters(parameters);
            }
        });
    }

    @Override
    protected void onDestroy_try() {
        // 连接过绑定服务
        if (busy) {
            // busy guards the unbind so unbindService runs only when the flag is set.
            unbindService(serviceConnection);
        }
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key behaves like the title bar back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (photoFile != null && photoFile.getCoordinates() != null) {
                photoStack.push(photoFile);
            }
            sendEmptyResult();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than home goes to the default handling; home behaves like the back key.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (photoFile != null && photoFile.getCoordinates() != null) {
            photoStack.push(photoFile);
        }
        sendEmptyResult();
        finish();
        return true;
    }

    @Override
    protected void onPause_try() {
        // Order matters: the zoom listener and preview are detached before release, and the field
        // is nulled so the next onResume_try opens a new camera.
        if (camera != null) {
            camera.setZoomChangeListener(null);
            if (cameraId > -1) {
                cameraPreview.bindCamera(null, cameraId);
            }
            camera.release();
            surfaceLayout.removeView(cameraPreview);
            camera = null;
        }
        // The listener is disabled even when no camera was open.
        orientationListener.disable();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Progress is used as the zoom index directly; the bar's maximum is getMaxZoom, so any
        // value the bar reports is valid. Needs an open camera.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setZoom(progress);
        camera.setParameters(parameters);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
    }

    @Override
    protected void onResume_try() {
        // Camera.open() with no id opens the first back-facing camera and returns null when the
        // device has none.
        camera = Camera.open();
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // A maximum zoom of 0 means zoom is unsupported, so the bar is hidden.
            if (parameters.getMaxZoom() > 0) {
                zoomBar.setVisibility(View.VISIBLE);
                zoomBar.setMax(parameters.getMaxZoom());
                // Setting the progress may call onProgressChanged, which is safe here because
                // camera is already assigned.
                zoomBar.setProgress(parameters.getZoom());
            } else {
                zoomBar.setVisibility(View.GONE);
            }
            camera.setZoomChangeListener(this);
            // 固定后置摄像头
            cameraId = backCameraId;
            cameraPreview = new CameraPreview(this);
            if (cameraId > -1) {
                cameraPreview.bindCamera(camera, cameraId);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            surfaceLayout.addView(cameraPreview, params);

            TextView pictureSizeLabel = (TextView) findViewById(R.id.camera_pic_size);
            Camera.Size pictureSize = parameters.getPictureSize();
            if (pictureSize != null) {
                pictureSizeLabel.setText(pictureSize.width + "x" + pictureSize.height);
            }
        }
        // Enabled before the null check, so orientation is tracked even when no camera opened.
        orientationListener.enable();
        if (camera == null) {
            return;
        }

        int savedSizeInt = getSavedPictureSizePosition();
        List<CameraSizeOption> items = getPictureSizeItems(camera);

        // No saved position: the best size is chosen, applied and stored. A saved position past
        // the end of the list falls back to the best size without storing it.
        if (savedSizeInt == -1 || camera == null) {
            picSizeIndex = chooseBestPictureSize(items);
            applyPictureSize(items.get(picSizeIndex));
            savePictureSizePosition(picSizeIndex);
        } else {
            if (savedSizeInt < items.size()) {
                applyPictureSize(items.get(savedSizeInt));
            } else {
                applyPictureSize(items.get(chooseBestPictureSize(items)));
            }
        }
    }

    /**
     * Sorts by height ascending and never returns 0; for 1920x1080 against 1280x720 it returns 1,
     * placing the 720 entry first.
     */
    class SizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size arg0, Camera.Size arg1) {
            return arg0.height >= arg1.height ? 1 : -1;
        }
    }

    public void showCaptureControls() {
        // Uses this class's fadeIn and fadeOut, while hideCaptureControls uses the PhotoUtil
        // versions.
        fadeIn(findViewById(R.id.camera_pic_size));
        fadeIn(controlLayout);
        fadeOut(bottomBar);
    }

    public void hideCaptureControls() {
        PhotoUtil.fadeOut(findViewById(R.id.camera_pic_size));
        PhotoUtil.fadeOut(controlLayout);
        PhotoUtil.fadeIn(bottomBar);
    }

    /**
     * With uniqueIndex 0 the name is pictureName, an underscore and a 14-digit timestamp to the
     * second; otherwise it is pictureName alone, the same on every call.
     */
    public String generatePhotoName() {
        String photoName = null;
        // 默认文件名
        if (uniqueIndex == 0) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
            photoName = pictureName + "_" + fmt.format(new Date());
        } // 自定义文件名
        else {
            photoName = pictureName;
        }
        return photoName;
    }

    /**
     * 拍摄按钮点击
     *
     * @param camera
     */
    public void takePicture(Camera camera) {
        // A null camera, as after onPause_try, makes this a no-op, so captureState stays 1.
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Rotation goes into the parameters before capture so the camera writes the JPEG
        // orientation from the current device angle.
        applyRotation(parameters, cameraId, orientation);
        camera.setParameters(parameters);
        camera.takePicture(null, null, pictureCallback);
    }

    private void savePictureSizePosition(int position) {
        // commit writes synchronously, so the position is stored before the next read.
        PreferenceManager
                .getDefaultSharedPreferences(getBaseContext())
                .edit()
                .putInt("picture_size_position", position).commit();
    }

    private List<CameraSizeOption> getPictureSizeItems(Camera camera) {
        Camera.Parameters parms = camera.getParameters();
        List<Camera.Size> pictures = parms.getSupportedPictureSizes();
        if (pictures != null) {
            // The list from getSupportedPictureSizes is sorted in place by height; the null check
            // guards only the sort.
            Collections.sort(pictures, new SizeComparator());
        }
        List<CameraSizeOption> sizeOptions = new ArrayList<CameraSizeOption>();
        for (int i = 0; i < pictures.size(); i++) {
            CameraSizeOption option = new CameraSizeOption(pictures.get(i));
            sizeOptions.add(option);
        }
        return sizeOptions;
    }

    /**
     * Picks the largest area up to 8,000,000 pixels, else the smallest area. Example: 4000x3000
     * (12,000,000), 3264x2448 (7,990,272) and 1920x1080 give 3264x2448; only 4000x3000 and
     * 4608x3456 give 4000x3000. Returns -1 for null or empty input and also stores the result in
     * picSizeIndex.
     */
    private int chooseBestPictureSize(List<CameraSizeOption> options) {
        picSizeIndex = -1;
        if (options == null || options.size() == 0) {
            return picSizeIndex;
        }

        Camera.Size tempSize = null;
        for (int i = 0; i < options.size(); i++) {
            Camera.Size option = options.get(i).getSize();
            if (option.width * option.height <= 8000000) {
                if (tempSize == null) {
                    tempSize = option;
                    picSizeIndex = i;
                } else if (option.width * option.height > tempSize.width
                        * tempSize.height) {
                    tempSize = option;
                    picSizeIndex = i;
                }
            }

        }
        if (tempSize != null) {
            return picSizeIndex;
        }
        tempSize = options.get(0).getSize();
        picSizeIndex = 0;
        for (int i = 1; i < options.size(); i++) {
            Camera.Size option = options.get(i).getSize();
            if (option.width * option.height < tempSize.width * tempSize.height) {
                tempSize = option;
                picSizeIndex = i;
            }
        }
        return picSizeIndex;
    }

    /**
     * Opens the single-photo viewer for lastPhoto with request code 11, handled in
     * onActivityResult_try.
     */
    private class LastPhotoClickListener extends ViewClickListener {
        @Override
        public void onClick_try(View v) {
            if (lastPhoto != null) {
                Intent intent = new Intent(CameraOldActivity.this,
                        MSinglePhotoShowActivity.class);
                intent.putExtra("lastphoto", lastPhoto);
                startActivityForResult(intent, 11);
            }

        }

    }

    private LastPhotoClickListener lastPhotoListener;

    /**
     * Photo behind the thumbnail, set by showLastPhoto whenever its bitmap decodes.
     */
    private CapturedPhoto lastPhoto;

    /**
     * 显示最近照片
     *
     * @param photo
     */
    private void showLastPhoto(CapturedPhoto photo) {
        // A null photo or a failed decode hides the thumbnail and detaches its click listener.
        if (photo == null) {
            lastPhotoView.setOnClickListener(null);
            lastPhotoView.setVisibility(View.GONE);
            return;
        }
        // Decoded to the view's current width, so the view must already be laid out for a usable
        // size.
        Bitmap bitmap = BitmapLoader.decodeCircularBitmap(lastPhotoView.getWidth(), photo.getPath());
        if (bitmap != null) {
            lastPhotoView.setVisibility(View.VISIBLE);
            // The click listener is created and attached only the first time a thumbnail is shown.
            if (lastPhotoListener == null) {
                lastPhotoListener = new LastPhotoClickListener();
                lastPhotoView.setOnClickListener(lastPhotoListener);
            }
            lastPhoto = photo;
            lastPhotoView.setImageDrawable(new BitmapDrawable(bitmap));
        } else {
            lastPhotoView.setOnClickListener(null);
            lastPhotoView.setVisibility(View.GONE);
        }
    }

    public void controalSeek(View view) {
        int maxSeek = zoomBar.getMax();
        int currentSeek = zoomBar.getProgress();
        // Each button moves a tenth of the range: max 30 gives step 3, so progress 12 becomes 9 or
        // 15; a max under 10 gives step 0 and the buttons do nothing.
        int step = maxSeek / 10;

        if (view.getId() == R.id.seek_sub) {
            setZoom(currentSeek - step);
        } else if (view.getId() == R.id.seek_add) {
            setZoom(currentSeek + step);
        }
    }

    public void setZoom(int value) {
        // SeekBar clamps the value to its range and reports the change to onProgressChanged, which
        // sets the camera zoom.
        zoomBar.setProgress(value);
    }

    private void showPictureSizeMenu(View host) {

        ListView settingList = (ListView) settingPopup.getContentView().findViewById(
                R.id.camera_setting_list);
        // The adapter is built once; later calls reuse it and keep the earlier checked item.
        if (settingList.getAdapter() == null) {
            List<CameraSizeOption> items = getPictureSizeItems(camera);
            int selectedItem = getSavedPictureSizePosition();
            // Without a saved position the checked row is picSizeIndex, which is -1 if
            // chooseBestPictureSize has not run, leaving nothing checked.
            if (selectedItem == -1) {
                selectedItem = picSizeIndex;
            }
            PictureSizeAdapter adapter = new PictureSizeAdapter(this,
                    R.layout.camera_pic_size_item, items);
            settingList.setItemsCanFocus(false);
            settingList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            settingList.setAdapter(adapter);
            if (selectedItem > -1) {
                settingList.setItemChecked(selectedItem, true);
            }

            DialogSizer.applySize(
                    settingPopup,
                    getResources().getDimensionPixelOffset(
                            R.dimen.common_dialog_size_width),
                    getResources().getDimensionPixelOffset(
                            R.dimen.common_dialog_size_small));
        }

        // Shown at host with a y offset of minus view_margin_large.
        settingPopup.showAt(host, 0, -getResources().getDimensionPixelOffset(R.dimen.view_margin_large));

    }

    private void sendResult(ArrayList<AdjunctRecord> arrayList) {

        // A copy of the stack is put in the extras, and the stack is then cleared.
        // One intent serves both as the activity result and as a broadcast on this action string.
        Intent intent = new Intent("com.lorvetec.utils.camera");

        intent.putExtra("photos", (Stack<CapturedPhoto>) photoStack.clone());
        photoStack.clear();
        intent.putExtra("adjuncts", arrayList);
        // requestcode is always 2, whatever request the caller used.
        intent.putExtra("requestcode", 2);

        // setResult only records the result until finish, which every caller runs next; the
        // broadcast goes out at once.
        setResult(RESULT_OK, intent);

        sendBroadcast(intent);

    }

    /**
     * Sums the sensor and device angles for a back camera and subtracts them for a front one:
     * sensor 90 and device 90 give 180 at the back, sensor 270 and device 90 give (270 - 90 + 360)
     * % 360 = 180 at the front; unknown orientation gives 0.
     */
    private void applyRotation(Camera.Parameters params, int cameraId, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = 0;
        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotation = (info.orientation - orientation + 360) % 360;
            } else {
                rotation = (info.orientation + orientation) % 360;
            }
        }

        params.setRotation(rotation);
    }



    private void applyPictureSize(CameraSizeOption option) {
        Camera.Size size = option.getSize();
        Camera.Parameters params = camera.getParameters();

        // Camera.Size compares width and height, so parameters are written only when the size
        // really changes.
        if (!params.getPictureSize().equals(size)) {
            params.setPictureSize(size.width, size.height);
            camera.setParameters(params);
            // The preview is redrawn and re-laid out since the new picture size can change how it
            // is fitted.
            cameraPreview.invalidate();
            cameraPreview.requestLayout();

            TextView pictureSizeLabel = (TextView) findViewById(R.id.camera_pic_size);
            Camera.Size pictureSize = params.getPictureSize();
            if (pictureSize != null) {
                pictureSizeLabel.setText(pictureSize.width + "x" + pictureSize.height);
            }
        }
    }

}
