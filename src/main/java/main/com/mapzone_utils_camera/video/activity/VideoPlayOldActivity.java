/*
 * Plays back one recorded video, passed in the launching intent, on a SurfaceView with play,
 * pause, seek, detail and delete controls. The play controls stay disabled until surfaceCreated
 * runs. startPlayback then either resumes a paused player or builds a new MediaPlayer and prepares
 * it asynchronously. Once prepared, a 500 ms timer posts messages that make progressHandler
 * refresh the seek bar and time label. resumePosition carries the playback offset across surface
 * destruction, and releasePlayer is the teardown shared by completion, surface loss and destroy.
 * An orientation listener, enabled between resume and pause, rotates the detail and delete
 * buttons.
 */
package main.com.mapzone_utils_camera.video.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.listener.SafeHandler;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import main.com.mapzone_utils_camera.download.CameraParams;
import main.com.mapzone_utils_camera.download.PhotoUtil;
import main.com.mapzone_utils_camera.model.SelectionListener;
import main.com.mapzone_utils_camera.model.VideoRecord;
import main.com.mapzone_utils_camera.photo.activity.CameraBaseActivity;
import main.com.mapzone_utils_camera.photo.activity.MPhotoShowActivity;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctQuery;

/***
 * 视频回放
 */
public class VideoPlayOldActivity extends CameraBaseActivity {

    private View surfaceContainer;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private TextView playTimeView;
    private TextView totalTimeView;
    private ImageView playPreview;
    private ImageView surfacePreview;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MediaPlayer mediaPlayer;
    private String videoPath;
    private Timer progressTimer;
    private TimerTask progressTask;
    private VideoRecord video;
    /**
     * Offset in milliseconds to seek to after the next prepare; saved when the surface is
     * destroyed and reset to 0 once applied.
     */
    private int resumePosition = 0;
    /**
     * True while an existing player is paused, so startPlayback restarts it instead of loading the
     * file again; cleared by releasePlayer.
     */
    private boolean paused;
    /**
     * When set, surfaceCreated starts playback as soon as the surface exists.
     */
    private boolean playPending;

    /**
     * Time of the last accepted click in videoOnClick, used to drop taps that come too close
     * together.
     */
    private long lastClickTime = 0;

    private void initView() {

        // The video comes from the play_video extra, and its title is used as the file path; a
        // missing extra gives an empty path.
        video = (VideoRecord) getIntent().getSerializableExtra("play_video");
        videoPath = (video == null ? "" : video.getTitle());

        View backButton = findViewById(R.id.camera_title_back);
        playTimeView = findViewById(R.id.play_time);
        totalTimeView = findViewById(R.id.total_time);

        surfaceView = findViewById(R.id.surface_video_play);
        surfacePreview = findViewById(R.id.surface_video_preview);
        playPreview = findViewById(R.id.play_preview);
        surfaceContainer = findViewById(R.id.surface_video_container);
        seekBar = findViewById(R.id.zoom_control);
        playButton = findViewById(R.id.video_play_start);
        pauseButton = findViewById(R.id.video_play_pause);

        backButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) {
                finish();
            }
        });

        totalTimeView.setText(video.getFormattedDuration());
        playPreview.setEnabled(false); // 确保surface创建完成前禁用播放按钮
        playButton.setEnabled(false); // 确保surface创建完成前禁用播放按钮
        surfaceHolder = surfaceView.getHolder();
        // Push-buffer type is a legacy surface setting for media player output; newer platform
        // versions set it automatically and ignore this call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                    }
                });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    // Seeking waits until the finger is lifted, so a drag issues one seek. The
                    // seek bar's max is the duration in ms, so progress maps directly to a media
                    // position.
                    int progress = seekBar.getProgress();
                    mediaPlayer.seekTo(progress);
                    playTimeView.setText(VideoRecord.formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // 确保surface准备好之后再播放
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface now exists, so a player can be given a display and playback may
                // begin.
                playButton.setEnabled(true);
                playPreview.setEnabled(true);
                if (playPending) {
                    startPlayback();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    // The position is kept because releasePlayer discards the player. For example,
                    // a surface destroyed at 12500 ms makes the next onPrepared seek to 12500 and
                    // then reset the offset to 0.
                    resumePosition = mediaPlayer.getCurrentPosition();
                    releasePlayer();
                }
            }
        });

    }

    /**
     * Acts only on a playing player: it flags it as paused so the next startPlayback resumes
     * rather than reloads, and swaps the pause button for play.
     */
    private void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void startPlayback() {
        surfacePreview.setVisibility(View.GONE);
        playPreview.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);

        // A paused player keeps its prepared state and position, so it is simply started again.
        if (paused) {
            paused = false;
            mediaPlayer.start();
            return;
        }

        // A missing file shows a toast and no player is created.
        if (!new File(videoPath).exists()) {
            Toast.makeText(this, "文件路径不存在", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(videoPath);
            // The display is attached before preparing so frames have a target; this is why the
            // play controls wait for surfaceCreated.
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // At the end of playback the controls return to idle and the player is
                    // released, so the next play builds a fresh player from the start.
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    playPreview.setVisibility(View.VISIBLE);
                    playTimeView.setText("00:00");
                    releasePlayer();
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Progress values are milliseconds, matching getCurrentPosition and seekTo.
                    seekBar.setMax(mediaPlayer.getDuration());
                    progressTimer = new Timer();
                    progressTask = new TimerTask() {

                        @Override
                        public void run() {
                            // The timer runs on its own thread, so it only sends message 1; the
                            // widgets are updated in progressHandler.
                            progressHandler.sendEmptyMessage(1);
                        }
                    };
                    progressTimer.schedule(progressTask, 0, 500); // 更新进度条
                    // The seek bar and the player both jump to the saved offset before starting.
                    // The offset is then cleared, so a later fresh start begins at zero.
                    seekBar.setProgress(resumePosition);
                    mediaPlayer.seekTo(resumePosition);
                    resumePosition = 0;
                    mediaPlayer.start();
                }
            });
            // Preparation is asynchronous, so start happens in onPrepared and not here.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A failure in setDataSource is only logged.
            e.printStackTrace();
        }
    }

    // 根据播放时间改变进度条
    private SafeHandler progressHandler = new SafeHandler(null) {
        @Override
        public void handleMessageTry(Message msg) {
            setContext(VideoPlayOldActivity.this);
            // A message queued before releasePlayer can arrive after the player is nulled, hence
            // the check.
            if (mediaPlayer != null) {
                int position = mediaPlayer.getCurrentPosition();

                seekBar.setProgress(position);
                playTimeView.setText(VideoRecord.formatTime(position));
            }
        }

        ;

    };

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_video_play_main);
        initView();
        initButtons();
    }

    @Override
    protected void onPause_try() {
        // Pausing sets the paused flag, so the play button later resumes the same player if the
        // surface has not released it meanwhile.
        pausePlayback();
        orientationListener.disable();

    }

    @Override
    protected void onResume_try() {
        // Orientation callbacks run only while the screen is in the foreground; onPause disables
        // them again.
        orientationListener.enable();
    }

    @Override
    protected void onDestroy_try() {
        releasePlayer();
    }

    private void releasePlayer() {
        // The flag is cleared even without a player, so startPlayback builds a new player instead
        // of resuming a released one.
        paused = false;
        if (mediaPlayer != null) {
            seekBar.setProgress(0);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            // Cancelling the timer stops further progress messages; a new timer is created on the
            // next prepare.
            if (progressTimer != null) {
                progressTimer.cancel();
            }
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }

    public void videoOnClick(View v) {
        long currentTime = System.currentTimeMillis();
        // Taps 130 ms or less after the last accepted one are ignored. For example, a tap 100 ms
        // later is dropped and one 131 ms later is handled.
        if (currentTime - lastClickTime > 130) {
            int id = v.getId();
            lastClickTime = currentTime;
            // Both the play button and the preview overlay start playback; pause also brings the
            // preview overlay back.
            if (id == R.id.video_play_start || id == R.id.play_preview) {
                startPlayback();
            } else if (id == R.id.video_play_pause) {
                playPreview.setVisibility(View.VISIBLE);
                pausePlayback();
            } else if (id == R.id.video_play_detail) {
                showDetail();
            } else if (id == R.id.video_play_delete) {
                showDeleteConfirm();
            }
        }
    }


    /***
     * 删除视频
     */
    private void deleteVideo() {
        // The title holds the file path, as in initView.
        File f = new File(video.getTitle());
        if (f.exists()) {
            f.delete();
        }
        // 删除附件记录
        AdjunctManager manager = AdjunctManager.getInstance();
        // The attachment record is matched by type 1 and the bare file name, then deleted.
        AdjunctQuery.AdjunctQueryBuilder builder = new AdjunctQuery.AdjunctQueryBuilder();
        builder.withType(1);
        builder.withName(f.getName());
        manager.deleteAdjuncts(builder.build());

        // The groupListen broadcast carries the video request code so that listeners can refresh
        // before this screen closes.
        Intent intent = new Intent("groupListen");
        intent.putExtra(CameraParams.actionCodeKey, CameraParams.videoRequestCode);
        sendBroadcast(intent);
        finish();
    }

    private void showDetail() {
        String title = "详情";

        DialogUtils.showViewDialogWithTitle(this, title, MPhotoShowActivity.createDetailView(this, video));
    }

    private void showDeleteConfirm() {
        String title = "删除";
        String msg = "是否删除视频？";
        DialogUtils.showMessageDialogOptional(this, title, msg, false, new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                // Only the confirm button deletes; any button dismisses the dialog.
                if (v.getId() == R.id.dialog_sure) {
                    deleteVideo();
                }
                dialog.dismiss();
            }
        });
    }

    private List<SelectionListener> controls; // 视频操作按钮
    private OrientationListener orientationListener;
    /**
     * Last snapped device orientation in degrees; -1 until the first known reading.
     */
    private int orientation = -1;

    private void initButtons() {
        controls = new ArrayList<SelectionListener>();
        // The detail and delete views are cast to SelectionListener, so their layout types must
        // implement it to receive rotation updates.
        SelectionListener detailBtn = (SelectionListener) findViewById(R.id.video_play_detail);
        SelectionListener deleteBtn = (SelectionListener) findViewById(R.id.video_play_delete);
        controls.add(detailBtn);
        controls.add(deleteBtn);
        orientationListener = new OrientationListener(this);
    }

    /**
     * 根据设备方向旋转操作按钮
     */
    private class OrientationListener extends OrientationEventListener {
        private OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int deg) {
            // Unknown readings, such as a device lying flat, are skipped and leave orientation
            // unchanged.
            if (deg == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }
            int lastOri = orientation;
            // The previous value is passed along with the new reading. Only a changed snap result
            // updates the buttons.
            orientation = PhotoUtil.snapOrientation(deg, orientation);
            if (orientation != lastOri) {
                // The target rotation is the device orientation plus the display rotation. For
                // example, 90 plus 90 gives 180.
                int postDegree = orientation + PhotoUtil.getDisplayRotation(VideoPlayOldActivity.this);
                if (postDegree == 180 || postDegree == 540) {// 特殊处理
                    // For a sum of 180 or 540, the buttons go to 0 only if the previous
                    // orientation was 90 or passes the modulo test. Otherwise the change is
                    // dropped, although orientation has already been updated.
                    if (lastOri == 90 || lastOri % 90 % 3 == 0) {
                        postDegree = 0;
                    } else {
                        return;
                    }
                }
                // Each control receives the final degree with the checked flag set.
                for (SelectionListener control : controls) {
                    control.onItemChecked(postDegree, true);
                }

            }
        }
    }
}
