/*
 * A camera screen built from an inflated layout. Its buttons and taps call a CameraPresenter, and
 * it implements CameraViewApi so the presenter can push state back. setState switches between the
 * capture button and the confirm/cancel pair. setCameraId, takePicture and saveFile track
 * recording and color the capture button. setZoom colors the focus marker, and drawFocusIndicator
 * shows the zoom factor. setContext must run before setCameraListen, startCapture, stopCapture and
 * canGoBack, since those call the presenter without a null check.
 */
package com.lorvetec.camera.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvetec_utils_camera.R;

import app.camera.core.CameraController;
import app.camera.ui.CameraPresenter;

/**
 * 拍照/录像界面：预览、点击对焦、拍照后确认或重拍；具体的相机操作交给 CameraPresenter。
 */
public class MzCameraView extends FrameLayout implements CameraViewApi {

    /**
     * 拍照/录像结果回调
     */
    public interface CameraListener {
        /** 开始拍照前 */
        void onPreviewReady();

        /** 确认保存照片数据，返回 true 表示已处理完毕 */
        boolean onPictureTaken(byte[] data);

        /** 录像输出文件 */
        String getOutputPath();

        /** 拍照/录像结束（或放弃） */
        void onRecordStopped();

        void onVideoRecorded(String videoPath);
    }

    /**
     * States 1 and 3 both count as confirming a result. State 0 is the only one in which
     * tap-to-focus works. Any other value shows the capture button but ignores taps.
     */
    private static final int STATE_PROCESSING = 1;
    private static final int STATE_PREVIEW = 3;

    private Activity activity;
    private CameraPresenter presenter;
    private SurfaceView surfaceView;
    private ImageView photoView;
    private View focusView;
    private TextView zoomText;
    private View captureButton;
    private View confirmButton;
    private View cancelButton;
    private CameraController camera;
    /**
     * Starts at 0, so a new view shows the capture button and accepts focus taps.
     */
    private int state = 0;
    private boolean recording;
    private float maxZoom = 1;

    public MzCameraView(Context context) {
        this(context, null);
    }

    public MzCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_mz_camera, this, true);
        surfaceView = findViewById(R.id.sv_camera_preview);
        photoView = findViewById(R.id.iv_camera_photo);
        focusView = findViewById(R.id.v_camera_focus);
        zoomText = findViewById(R.id.tv_camera_zoom);
        captureButton = findViewById(R.id.btn_camera_capture);
        confirmButton = findViewById(R.id.btn_camera_confirm);
        cancelButton = findViewById(R.id.btn_camera_cancel);
        View closeButton = findViewById(R.id.btn_camera_close);

        // Each click handler checks for a presenter, because the buttons exist before setContext
        // creates one.
        captureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.startRecording();
                }
            }
        });
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.savePicture(getContext());
                }
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.cancelCapture();
                }
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.onBackPressed();
                }
            }
        });
        surfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focuses only when the finger lifts, and only in state 0. Every touch is
                // consumed, even when it is ignored.
                if (event.getAction() == MotionEvent.ACTION_UP && presenter != null && state == 0) {
                    presenter.onTouchFocus(event.getX(), event.getY());
                }
                return true;
            }
        });
        // Applies the initial state 0: capture visible, confirm, cancel and photo hidden.
        applyButtons();
    }

    public void setContext(Activity activity) {
        this.activity = activity;
        // A second call builds a new presenter. setCameraListen applies only to whichever
        // presenter exists when it is called.
        presenter = new CameraPresenter(activity, this);
    }

    public void setCameraListen(CameraListener listener) {
        presenter.setListener(listener);
    }

    /**
     * 正在确认照片/视频时返回到预览并返回 true；否则返回 false，由界面关闭
     */
    public boolean canGoBack() {
        // In either confirming state, back discards the result through cancelCapture instead of
        // leaving the screen.
        if (state == STATE_PROCESSING || state == STATE_PREVIEW) {
            presenter.cancelCapture();
            return true;
        }
        return false;
    }

    public void stopCapture() {
        presenter.onPause();
    }

    public void startCapture() {
        presenter.onResume();
        // The preview surface is handed over after the presenter has resumed.
        presenter.setPreviewSurface(surfaceView);
    }

    @Override
    public Point getCameraViewSize() {
        // Before layout, when the width or height is 0, the screen size is used in its place.
        int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        return new Point(w, h);
    }

    @Override
    public void setPictureCallback(CameraController camera) {
        this.camera = camera;
    }

    @Override
    public void setMaxZoomRatio(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void setCameraId(int cameraId) {
        // Only 0 means recording. Any other value, including -1, clears the flag and whitens the
        // button.
        recording = cameraId == 0;
        captureButton.setBackgroundColor(recording ? Color.RED : Color.WHITE);
    }

    @Override
    public void setState(int state) {
        this.state = state;
        applyButtons();
    }

    private void applyButtons() {
        // Leaving a confirming state also clears and hides the shown photo, so a stale picture
        // does not stay over the preview.
        boolean confirming = state == STATE_PROCESSING || state == STATE_PREVIEW;
        captureButton.setVisibility(confirming ? GONE : VISIBLE);
        confirmButton.setVisibility(confirming ? VISIBLE : GONE);
        cancelButton.setVisibility(confirming ? VISIBLE : GONE);
        if (!confirming) {
            photoView.setImageBitmap(null);
            photoView.setVisibility(GONE);
        }
    }

    @Override
    public void showBitmap(Bitmap bitmap) {
        photoView.setImageBitmap(bitmap);
        photoView.setVisibility(VISIBLE);
    }

    @Override
    public void startPreview() {
        surfaceView.setVisibility(VISIBLE);
    }

    @Override
    public void stopPreview() {
        // Only hides the focus marker; the surface view stays visible.
        focusView.setVisibility(INVISIBLE);
    }

    @Override
    public void takePicture() {
        // Goes through setCameraId(0), so it marks recording and turns the capture button red.
        setCameraId(0);
    }

    @Override
    public void saveFile(String path) {
        // Resets recording the same way a non-zero setCameraId does. The path argument is ignored.
        recording = false;
        captureButton.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void setZoom(int focusState) {
        // Focus state 2 is shown in green and 3 in red. Any other value, including 1, is shown in
        // white.
        int color = focusState == 2 ? Color.GREEN : (focusState == 3 ? Color.RED : Color.WHITE);
        focusView.setBackgroundColor(color);
    }

    @Override
    public void focusAt(float x, float y) {
        // Centers the marker on the tap point. Before the marker has been laid out its size is 0,
        // so its corner sits on the point instead.
        focusView.setX(x - focusView.getWidth() / 2f);
        focusView.setY(y - focusView.getHeight() / 2f);
        focusView.setVisibility(VISIBLE);
    }

    @Override
    public void drawFocusIndicator(float zoom, int delta, int scaleFactor) {
        // For example, a zoom of 2.46 shows "2.5x". The text is hidden at 1 or below.
        zoomText.setText(String.format("%.1fx", zoom));
        zoomText.setVisibility(zoom > 1 ? VISIBLE : GONE);
    }

    @Override
    public void setSurfaceViewSize(Camera.Size previewSize) {
        if (previewSize == null) {
            return;
        }
        int width = getCameraViewSize().x;
        // 预览为竖屏，宽高互换
        int height = width * previewSize.width / previewSize.height;
        LayoutParams lp = (LayoutParams) surfaceView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        surfaceView.setLayoutParams(lp);
    }
}
