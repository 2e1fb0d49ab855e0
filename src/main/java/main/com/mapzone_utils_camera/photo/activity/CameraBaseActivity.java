/*
 * Base screen for the camera activities. It reads the launch extras into the photo and video
 * target fields, lets a registered DataListener rewrite the table id, guid, folder and title, and
 * prepares the photo file from the folder plus a generated name. Its onCreate_try installs a shell
 * layout whose container receives every later setContentView, so subclasses must call it before
 * inflating their own layout. It also looks up the target record by guid on first use, sizes a
 * status-bar spacer on Lollipop and newer, and picks a picture size that fits the preview's width
 * and aspect ratio.
 */
package main.com.mapzone_utils_camera.photo.activity;

import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lorvetec_utils_camera.R;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.MzTryActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import main.com.mapzone_utils_camera.CapturedPhoto;
import main.com.mapzone_utils_camera.core.EventDispatcher;
import main.com.mapzone_utils_camera.core.listener.DataListener;
import main.com.mapzone_utils_camera.download.CameraParams;
import main.java.com.mz_map_adjunct.WatermarkConfig;

/**
 * 集成相机基类Activity
 *
 */
public class CameraBaseActivity extends MzTryActivity {
    /**
     * 存储照片的文件夹
     */
    protected String pictureDir;
    /**
     * 存储照片的文件名
     */
    protected String pictureName;
    /**
     * 存储视频的文件夹
     */
    protected String videoDir;
    /**
     * 存储视频的文件名
     */
    protected String videoName;

    /**
     * 拍摄照片的模式
     */
    protected int takeMode;

    protected boolean busy;

    /**
     * 照片存储文件
     */
    protected CapturedPhoto photoFile;

    /**
     * Zero makes buildPictureName append a timestamp; any other value keeps the name exactly as
     * given.
     */
    protected int uniqueIndex = 0;

    //用例要素guid
    protected String guid = null;
    //照片存储表名
    protected String tableId;
    /**
     * Filled on demand by getCachedFeature; only a found record is kept, so a lookup that finds
     * nothing is retried on the next call.
     */
    private DataRow cachedFeature;
    //外部传入的配置值
    public String extraValue = "";

    /**
     * 照片的标题
     */
    public String pictureTitle = "";
    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }


    protected ServiceConnection serviceConnection;

    /**
     * Container from the shell layout; setContentView adds inflated layouts here, so onCreate_try
     * must set it first.
     */
    private LinearLayout contentLayout;

    /**
     * 获取缓存里的图片用例
     * @return 目标用例
     */
    public DataRow getCachedFeature() {
        if (cachedFeature == null) {
            //缓存目标用例
            if(!TextUtils.isEmpty(tableId) && !TextUtils.isEmpty(guid)) {
                TableDefinition layer = DataManager.getInstance().getLayerByName(tableId);
                if(layer != null) {
                    // Single quotes in the guid are doubled so the guid stays one SQL string
                    // literal, e.g. a'b becomes 'a''b'.
                    String queryString = "mzguid = '" + guid.replace("'", "''") + "'";

                    DataRowSet result = layer.queryWhere("*",queryString);
                    // Zero matching rows and several matching rows both leave the cache empty.
                    if(result.getRowCount() == 1){
                        cachedFeature = result.getRow(0);
                    } else{
                        cachedFeature = null;
                    }
                }
            } else{
                cachedFeature = null;
            }
        }

        return cachedFeature;
    }


    /**
     * 获取当前位置
     * @return 地理位置
     */
    public Location getLocation() {
        return CameraParams.lastLocation;
    }

    /**
     * 构建拍摄文件名
     * @return 文件名
     */
    public String buildPictureName() {
        String fileName = this.pictureName;
        // With a picture name of p1 and index 0, the result is p1_ followed by the current time as
        // 14 digits, from year down to second; createPhotoFile adds the .jpg suffix.
        if (this.uniqueIndex == 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            fileName += "_" + dateFormat.format(new Date());
        }

        return fileName;
    }

    /**
     * 根据文件名创建一个新照片文件
     */
    protected void createPhotoFile() {
        // Joins folder and name without a separator, relying on readIntentExtras having ended
        // pictureDir with one.
        photoFile = new CapturedPhoto(this.pictureDir + this.buildPictureName() + ".jpg");
    }

    /**
     * 读取外部传参
     */
    protected void readIntentExtras() {
        // Without extras nothing is read, so the path fields stay null and no photo file is
        // created.
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            Bundle extras = this.getIntent().getExtras();

            this.pictureDir = extras.getString("camera_picture_dir");
            this.pictureName = extras.getString("camera_picture_name");
            this.videoDir = extras.getString("camera_video_dir");
            this.videoName = extras.getString("camera_video_name");
            this.uniqueIndex = extras.getInt("camera_picture_name_unique");

            this.tableId = extras.getString("camera_picture_tableid");
            this.guid = extras.getString("camera_picture_guid");

            // The title starts from the same extra as the file name and may be rewritten by the
            // listener below.
            this.pictureTitle= extras.getString("camera_picture_name");

            DataListener dataListener = EventDispatcher.getInstance().getDataListener();
            if (dataListener != null) {
                // Order matters: the guid, folder and title calls receive the already translated
                // table id, and the folder and title calls also receive the translated guid.
                this.tableId = dataListener.translateTableId(this.tableId);
                this.guid = dataListener.translateGuid(this.tableId, this.guid);
                this.pictureDir = dataListener.translateDir(this.tableId, this.guid, this.pictureDir);
                this.pictureTitle = dataListener.translateTitle(this.tableId, this.guid, this.pictureTitle);
            }

            this.takeMode = extras.getInt("takemode");
            extras.getString(WatermarkConfig.photoWmPlaceholder, "");
            extras.getString("","");
            extraValue = extras.getString(CameraParams.customNameKey, "");

            // Only a missing folder falls back to the public Pictures directory; mkdir creates
            // just the last level, and the path is stored without a trailing separator, which the
            // next block adds.
            if (this.pictureDir == null) {
                File tempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/mapzone3/照片/");
                if(!tempFile.exists()) tempFile.mkdir();
                this.pictureDir = tempFile.getAbsolutePath();
            }

            // An empty folder string is left as it is, so the photo path is then the bare file
            // name.
            if (!TextUtils.isEmpty(this.pictureDir)) {
                if(!this.pictureDir.endsWith("/") && !this.pictureDir.endsWith("\\")) {
                    this.pictureDir += File.separator;
                }

                if(!new File(this.pictureDir).exists()) {
                    new File(this.pictureDir).mkdirs();
                }
            }

            // A random UUID keeps the name non-empty when none is passed.
            if (TextUtils.isEmpty(this.pictureName)) {
                this.pictureName = UUID.randomUUID().toString();
            }

            // Runs last so the file uses the final folder and name.
            createPhotoFile();
        }

    }

    protected void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // set status bar transparent
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Lets the layout draw under the transparent status bar; initHeadTitle then adds a
            // spacer as tall as the bar.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.setContentView(R.layout.camerabase_activity);

        contentLayout = findViewById(R.id.content_view_activity_base);
    }

    @Override
    public void initHeadTitle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setTransparentStatusBar();
            View translucentHeadTitle = findViewById(R.id.tv_translucent_head_title);
            // The spacer view is shown only on these versions, where the bar is made transparent.
            translucentHeadTitle.setVisibility(View.VISIBLE);

            int statusBarHeight = getStatusBarHeight();
            ViewGroup.LayoutParams params = translucentHeadTitle.getLayoutParams();
            params.height = statusBarHeight;
            translucentHeadTitle.setLayoutParams(params);
        }
    }

    @Override
    public int getStatusBarHeight() {
        int result = 0;
        // Reads the system dimension by name; if it is absent, the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        // On release 4.4.4 the height is tripled, e.g. 24 px becomes 72.
        if ("4.4.4".equals(Build.VERSION.RELEASE)) {
            result = result * 3;
        }
        return result;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates against the container to get its layout params without attaching, then adds the
        // view, so subclass layouts sit inside the shell; this needs onCreate_try to have run
        // first.
        View view = LayoutInflater.from(this).inflate(layoutResID, contentLayout, false);
        contentLayout.addView(view);
    }

    @Override
    public void screenAdaptation() {
    }

    /**
     * 根据预览尺寸获取适合的拍摄尺寸
     * @param supportedPictureSizes 支持的尺寸集合
     * @param pw 预览的宽
     * @param ph 预览的高
     * @return 照片支持的尺寸
     */
    public Camera.Size chooseCameraSize(List<Camera.Size> supportedPictureSizes, int pw, int ph) {
        //先对尺寸按宽度由小到大进行排序
        Collections.sort(supportedPictureSizes, new SizeComparator());
        // The list is sorted in place, so the caller's list ends up ordered by width; an empty
        // list throws IndexOutOfBoundsException here.
        Camera.Size tempSize = supportedPictureSizes.get(0);
        float aspectRatio;
        // A positive product means the narrowest size and the preview are both wider than tall or
        // both taller than wide; otherwise the preview ratio is inverted so it is compared in the
        // sizes' orientation. E.g. a 1080x1920 preview with a 320x240 narrowest size gives
        // 1920/1080 ≈ 1.78, which 1920x1080 matches exactly.
        if ((tempSize.width - tempSize.height) * (pw - ph) > 0) { //方向一致
            aspectRatio = 1.0f * pw / ph;
        } else {
            aspectRatio = 1.0f * ph / pw;
        }

        int index = 0;
        // Picks the first, and so the narrowest, size that is at least as wide as the preview and
        // whose ratio is within 0.2; if index reaches the list size, nothing matched and null is
        // returned.
        for (Camera.Size size : supportedPictureSizes) {
            if (size.width >= pw) { //宽度不小于预览宽度时才进行尺寸匹配
                //匹配长宽比，差距在0.2以内
                if (this.isAspectMatch(size, aspectRatio)) {
                    break;
                }
            }
            index ++;
        }

        if (index == supportedPictureSizes.size()) {
            return null;
        } else {
            return supportedPictureSizes.get(index);
        }
    }

    private boolean isAspectMatch(Camera.Size size, float aspectRatio) {
        // The bound is inclusive, e.g. a size ratio of 1.9 still matches a target of 1.78.
        if (Math.abs(1.0f * size.width / size.height - aspectRatio) <= 0.2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Orders by width alone; because Collections.sort is stable, sizes of equal width keep their
     * original order.
     */
    public class SizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            int left = lhs.width;
            int right = rhs.width;
            if (left == right) {
                return 0;
            } else if (left > right) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
