/*
 * Builds a full-screen recording view in code: a SurfaceView for the camera preview, a tip label,
 * a red hold-to-record button, and two side buttons whose clicks go to listeners set by the
 * caller. The host calls onResume to open the back camera and onPause to stop any recording and
 * release it. The preview starts once the camera is open and the surface exists, whichever comes
 * last. Pressing the record button hands the unlocked camera to a MediaRecorder that writes to the
 * path given to setSaveVideoPath. Releasing the button stops recording, relocks the camera and
 * reports that path to the CameraListener.
 */
package main.com.mapzone_utils_camera.video.view;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import main.com.mapzone_utils_camera.camera.listener.ButtonListener;
import main.com.mapzone_utils_camera.camera.listener.CameraListener;
import main.com.mapzone_utils_camera.camera.listener.ErrorListener;

/**
 * 录像控件：预览相机，按住录制按钮录像，松开后保存到设置的路径
 */
public class VideoView extends FrameLayout implements SurfaceHolder.Callback {

    //258 仅录像，259 拍照和录像
    public static final int BUTTON_STATE_ONLY_RECORDER = 258;

    private SurfaceView surfaceView;
    private TextView tipView;
    private TextView recordButton;
    private Camera camera;
    private MediaRecorder recorder;
    /**
     * Pairs each start with one stop: startRecord refuses to run while this is true and stopRecord
     * returns at once while it is false, so a button release followed by onPause stops the
     * recorder only once.
     */
    private boolean recording = false;
    private String saveVideoPath;
    private int features = BUTTON_STATE_ONLY_RECORDER;
    /**
     * Video bit rate in bits per second, passed to setVideoEncodingBitRate; the default 1600000 is
     * 1.6 Mbit/s.
     */
    private int mediaQuality = 1600000;
    private ErrorListener errorListener;
    private CameraListener cameraListener;
    private ButtonListener leftClickListener;
    private ButtonListener rightClickListener;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tipView = new TextView(context);
        tipView.setTextColor(Color.WHITE);
        addView(tipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        recordButton = new TextView(context);
        recordButton.setText("录像");
        recordButton.setGravity(Gravity.CENTER);
        recordButton.setTextColor(Color.WHITE);
        recordButton.setBackgroundColor(Color.RED);
        LayoutParams params = new LayoutParams(dp(72), dp(72), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = dp(40);
        addView(recordButton, params);
        // Returning true consumes the DOWN event, so the matching UP or CANCEL is also delivered
        // to this listener. Treating CANCEL like UP ends the recording when a parent view takes
        // over the gesture.
        recordButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecord();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopRecord();
                }
                return true;
            }
        });
        TextView leftButton = addSideButton("返回", Gravity.LEFT);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftClickListener != null) {
                    leftClickListener.onClick();
                }
            }
        });
        TextView rightButton = addSideButton("", Gravity.RIGHT);
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightClickListener != null) {
                    rightClickListener.onClick();
                }
            }
        });
    }

    /**
     * The 64dp bottom margin puts each side label's lower edge inside the record button's band,
     * which runs from 40dp to 112dp above the bottom edge; each label also sits 40dp in from its
     * side.
     */
    private TextView addSideButton(String text, int gravity) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | gravity);
        params.bottomMargin = dp(64);
        params.leftMargin = params.rightMargin = dp(40);
        addView(button, params);
        return button;
    }

    /**
     * Converts density-independent pixels to pixels and truncates the result; 72dp at density 2.75
     * gives 198 pixels.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public void setSaveVideoPath(String path) {
        saveVideoPath = path;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    public void setTip(String tip) {
        tipView.setText(tip);
    }

    /**
     * @param mediaQuality 码率
     */
    public void setMediaQuality(int mediaQuality) {
        this.mediaQuality = mediaQuality;
    }

    public void setErrorLisenter(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setJCameraLisenter(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    public void setLeftClickListener(ButtonListener listener) {
        leftClickListener = listener;
    }

    public void setRightClickListener(ButtonListener listener) {
        rightClickListener = listener;
    }

    public void onResume() {
        // Camera.open throws RuntimeException when the camera is busy or unavailable, and returns
        // null when there is no back camera. Either case reaches the error listener and no preview
        // starts. The fixed 90-degree display orientation matches the recorder's orientation hint.
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            if (errorListener != null) {
                errorListener.onError();
            }
            return;
        }
        camera.setDisplayOrientation(90);
        startPreview();
    }

    public void onPause() {
        // Stopping first releases the recorder and relocks the camera, so the camera is released
        // only after the MediaRecorder has let go of it.
        stopRecord();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Both onResume and surfaceCreated call this; the guard turns the earlier call into a no-op,
     * and the later call starts the preview once the camera is open and the surface is valid.
     */
    private void startPreview() {
        if (camera == null || surfaceView.getHolder().getSurface() == null || !surfaceView.getHolder().getSurface().isValid()) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRecord() {
        if (camera == null || recording) {
            return;
        }
        try {
            // The camera must be unlocked before setCamera so that MediaRecorder can drive it. The
            // setters follow MediaRecorder's required order: sources, then output format, then
            // size, bit rate and encoders, then the output file, prepare and start.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // The frame size comes from the device's high-quality camcorder profile, while the bit
            // rate comes from mediaQuality.
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            recorder.setVideoEncodingBitRate(mediaQuality);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOrientationHint(90);
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            recorder.setOutputFile(saveVideoPath);
            recorder.prepare();
            recorder.start();
            recording = true;
            tipView.setText("录像中");
        } catch (Exception e) {
            // Any setup failure releases the partly built recorder, relocks the camera and
            // notifies the error listener; recording stays false.
            e.printStackTrace();
            releaseRecorder();
            if (errorListener != null) {
                errorListener.onError();
            }
        }
    }

    private void stopRecord() {
        if (!recording) {
            return;
        }
        // Cleared before stop is called, so a repeated call does nothing even when stop throws.
        recording = false;
        try {
            // MediaRecorder.stop throws RuntimeException when no valid audio or video data has
            // arrived, as after a very short press; the path is then not reported to the
            // CameraListener.
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
            releaseRecorder();
            tipView.setText("");
            return;
        }
        releaseRecorder();
        tipView.setText("");
        if (cameraListener != null) {
            cameraListener.recordSuccess(saveVideoPath);
        }
    }

    /**
     * Relocks the camera after the recorder is gone, so this view can use the camera again for the
     * preview and the next recording; the recorder is skipped when there is none.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.lock();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
