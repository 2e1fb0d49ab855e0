/*
 * Records a video into a file whose path is built from the intent extras before the camera view is
 * set up. onCreate_try reads the extras to fix videoPath, wires the back buttons, then checks
 * storage, audio and camera permissions. initCamera runs only once all three are granted, either
 * directly or from onRequestPermissionsResult, and only then does videoView stop being null. The
 * resume and pause hooks forward to the view when it exists, and onStart_try hides the system
 * bars.
 */
package main.com.mapzone_utils_camera.video.activity;

import android.Manifest;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.base.MzTryActivity;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.ScreenAdapter;
import com.calvira.dradavo.util.MapSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import main.com.mapzone_utils_camera.CapturedPhoto;
import main.com.mapzone_utils_camera.camera.listener.ButtonListener;
import main.com.mapzone_utils_camera.camera.listener.ErrorListener;
import main.com.mapzone_utils_camera.camera.listener.CameraListener;
import main.com.mapzone_utils_camera.video.view.VideoView;

/**
 * 视频录制
 */
public class VideoActivity extends MzTryActivity {

    private VideoView videoView;
    /**
     * initCamera picks the tip text from this value: 258 shows only the long-press video hint, 259
     * shows both the tap-photo and long-press hints, and any other value shows only the tap-photo
     * hint.
     */
    private int features = 258; //只能录制视频
    /**
     * Filled by readIntentExtras; it stays empty when the intent carries no extras, and that empty
     * path is what initCamera hands to the view.
     */
    private String videoPath = ""; //视频路径

    //存储参数
    private String saveDir;  //存储路径
    private String fileName;  // 文件名称
    /**
     * Any value other than 0 keeps fileName unchanged as the base name, with no time suffix.
     */
    private int nameUnique = 0; // 为0时文件名结尾添加拍摄时间
    private CapturedPhoto capturedPhoto;
    /**
     * Replaced in readIntentExtras by the first folder of saveDir under the project folder, and
     * reset to this value when that folder comes out empty.
     */
    private String folderName = "附件"; // 附件目录名称

    //服务
    private ServiceConnection serviceConnection;
    private boolean bound;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        ScreenAdapter.adapt(this);
        // The layout must exist before initView and initCamera look up views, and the extras must
        // be read before checkPermissions can call initCamera, which passes videoPath to the view.
        setContentView(R.layout.activity_video);
        //获取传过来的参数
        readIntentExtras();
        //初始化控件
        initView();
        //初始化照相
        checkPermissions();
    }

    /**
     * Attached to both the back row and its icon, so a tap on either one closes the activity.
     */
    private ViewClickListener backClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
            int viewId = v.getId();
            if (viewId == R.id.video_title_back_ll || viewId == R.id.video_title_back) {
                finish();
            }
        }
    };

    private void initView() {
        LinearLayout video_title_back_ll = findViewById(R.id.video_title_back_ll);
        View video_title_back = findViewById(R.id.video_title_back);
        video_title_back_ll.setOnClickListener(backClickListener);
        video_title_back.setOnClickListener(backClickListener);
    }

    /**
     * Reached only after every permission has been granted, so it is the single place where
     * videoView is assigned.
     */
    private void initCamera() {
        //视频控件
        videoView = findViewById(R.id.videoView);
        // The path was fixed by readIntentExtras before this runs; it is an empty string when no
        // extras were passed.
        videoView.setSaveVideoPath(videoPath);//视频保存路径
        videoView.setFeatures(features);
        // 259: 拍照和摄像，258: 仅摄像，其余: 仅拍照
        if (features == 259) {
            videoView.setTip("轻触拍照，长按摄像");
        } else if (features == 258) {
            videoView.setTip("长按摄像");
        } else {
            videoView.setTip("轻触拍照");
        }
        videoView.setMediaQuality(1600000);
        // Reports failures as a permission hint only, whatever the cause.
        videoView.setErrorLisenter(new ErrorListener() {
            @Override
            public void onError() {
                Toast.makeText(VideoActivity.this, "请检查是否开启相机权限", Toast.LENGTH_SHORT).show();
            }
        });
        //JCameraView监听
        videoView.setJCameraLisenter(new CameraListener() {
        });
        videoView.setLeftClickListener(new ButtonListener() {
        });
        videoView.setRightClickListener(new ButtonListener() {
        });
    }

    //Activity
    @Override
    protected void onStart_try() {
        // Immersive sticky mode, which hides both the status and navigation bars, exists only from
        // API 19; older versions get the fullscreen flag alone. The flags are applied again on
        // every onStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onResume_try() {
        ScreenAdapter.adapt(this);
        // videoView stays null until checkPermissions has called initCamera, here and in
        // onPause_try.
        if (videoView != null) {
            videoView.onResume();
        }
    }

    @Override
    protected void onPause_try() {
        if (videoView != null) {
            videoView.onPause();
        }
    }

    @Override
    protected void onDestroy_try() {
        /*解除绑定服务*/
        if (bound) {
            // The check matters because unbindService throws IllegalArgumentException for a
            // connection that is not bound.
            unbindService(serviceConnection);
        }
    }

    /**
     * 动态权限检查
     */
    private void checkPermissions() {
        // Before Android 6.0, permissions are granted at install time, so the camera is set up at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writeWhether = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int recordAudioWhether = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            int cameraWhether = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            // All three must be granted; if any one is missing, all three are requested again.
            boolean b = (writeWhether == PackageManager.PERMISSION_GRANTED)
                    && (recordAudioWhether == PackageManager.PERMISSION_GRANTED)
                    && (cameraWhether == PackageManager.PERMISSION_GRANTED);
            if (b) {
                //开始拍照
                initCamera();
            } else {
                // Request code 100 is matched in onRequestPermissionsResult, and the results come
                // back in this order: storage, audio, camera.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA,
                }, 100);
            }
        } else {
            //开始拍照
            initCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100 && grantResults.length >= 1) {
            // Indexes follow the request order: 0 is storage, 1 is audio, 2 is camera.
            boolean one = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean two = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            boolean three = grantResults[2] == PackageManager.PERMISSION_GRANTED;
            if (one && two && three) {
                //开始拍照
                initCamera();
            } else {
                // videoView stays null on this path, so the resume and pause hooks do nothing.
                Toast.makeText(this, "请到设置-权限管理中开启", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 获取传过来的参数
     */
    private void readIntentExtras() {
        // Returning here leaves saveDir and fileName null and videoPath empty.
        if (getIntent() == null || getIntent().getExtras() == null) {
            return;
        }
        Bundle args = getIntent().getExtras();
        saveDir = args.getString("camera_picture_dir");
        fileName = args.getString("camera_picture_name");
        nameUnique = args.getInt("camera_picture_name_unique");
        args.getString("camera_picture_tableid");
        args.getString("camera_picture_guid");
        // With no directory given, the file goes to mapzone3/视频 under the public DCIM folder,
        // which is created if it is missing.
        if (TextUtils.isEmpty(saveDir)) {
            //文件夹路径
            File cacheFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                    + "/mapzone3/视频/");
            // mkdirs also creates any missing parent levels.
            if (!cacheFile.exists()) {
                cacheFile.mkdirs();
            }
            // The trailing separator lets the file name be appended directly below.
            saveDir = cacheFile.getAbsolutePath() + File.separator;
        } else {
            // The project path is the folder that holds the settings XML file.
            String projectPath = new File(MapSettings.getInstanceNoContext().getXmlPath()).getParent();
            folderName = saveDir.replace("//", "/").replace(projectPath + "/", ""); //去除项目路径
            // Example: saveDir "/p/proj//附件/a/" with projectPath "/p/proj" becomes
            // "/p/proj/附件/a/", then "附件/a/", and the text before the first "/" gives "附件".
            folderName = folderName.substring(0, folderName.indexOf("/"));
            folderName = TextUtils.isEmpty(folderName) ? "附件" : folderName;
        }
        if (TextUtils.isEmpty(fileName)) {
            // A random UUID stands in when no file name is given.
            fileName = UUID.randomUUID().toString();
        }

        // The pattern gives 14 digits, so with nameUnique 0 a fileName of "road" becomes "road_"
        // followed by year, month, day, hour, minute and second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String videoName = fileName;
        if (nameUnique == 0) {
            //结尾添加拍摄时间
            videoName = fileName + "_" + dateFormat.format(new Date());
        }

        // saveDir is joined to the name without a separator, so a caller-supplied directory must
        // already end in "/"; the default DCIM branch appends one.
        capturedPhoto = new CapturedPhoto(saveDir + videoName + ".mp4");
        // The display name is only the timestamp, set apart from the file name.
        capturedPhoto.setName(dateFormat.format(new Date()));
        //视频地址
        videoPath = capturedPhoto.getPath();
    }

}
