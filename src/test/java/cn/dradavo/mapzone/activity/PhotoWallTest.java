package cn.dradavo.mapzone.activity;

import static cn.dradavo.mapzone.MapProjectFixture.start;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;

import com.calvira.dradavo.base.store.MapRecordStore;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.camera.PhotoExporter;
import app.gps.GpsManager;
import app.map.overlay.PhotoWallOverlay;

import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.photo.activity.MPhotoGridActivity;
import main.com.mapzone_utils_camera.video.activity.VideoPlayActivity;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctQuery;
import main.java.com.mz_map_adjunct.AdjunctRecord;

/**
 * On the main screen: 拍照 on the selection bar takes the chosen feature's photo, with the watermark that
 * 设置 turns on, and records it in FS_DOCUMENT; the photo wall (More 照片) and the form's 浏览照片 show it, with its size in 详情;
 * the wall deletes it and closes with ✕.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhotoWallTest.JpegCamera.class, PhotoWallTest.DrawnTexts.class})
public class PhotoWallTest extends MainScreenTestBase {

    /** The device camera: hands back a green JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GREEN);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** The host's graphics keeps no drawn text in a bitmap's pixels: this keeps the texts drawn, as a photo shows them. */
    @Implements(Canvas.class)
    public static class DrawnTexts extends ShadowLegacyCanvas {
        static final List<String> drawn = new ArrayList<>();

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            drawn.add(text);
        }
    }

    private String guid;

    /** The attachment list is the process's: the next test starts without this photo. */
    @After
    public void deletePhoto() {
        AdjunctManager.getInstance().deleteAdjuncts(new AdjunctQuery.AdjunctQueryBuilder().withBodyGuid(guid).build());
    }

    /** the device's back camera, a 12-megapixel sensor, which the app may use */
    static void backCamera() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("picture-size-values", "4000x3000,1600x1200");
        parameters.set("preview-size-values", "1920x1080,640x480");
        camera.setParameters(parameters);
        camera.release();
    }

    /** The user chooses the feature at x, y on the main screen and takes its photo with 拍照 on the selection bar. */
    static void shoot(MainActivity main, double x, double y) throws Exception {
        backCamera();
        tapMap(main, x, y);
        tap(NewProject.find(main.findViewById(R.id.main_bottom_uni_tool_fragment), "拍照"));
        CameraActivity shot = start(CameraActivity.class);
        shot.findViewById(com.lorvetec_utils_camera.R.id.btn_camera_capture).performClick();
        View confirm = shot.findViewById(com.lorvetec_utils_camera.R.id.btn_camera_confirm);
        NewProject.await("the photo taken", () -> confirm.getVisibility() == View.VISIBLE);
        confirm.performClick();
    }

    /** The user chooses square 001, where the device's GNSS has its fix, and takes its photo; gives the photo's file. */
    private File takePhoto() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.394);
        fix.setLatitude(39.904);
        fix.setTime(System.currentTimeMillis());
        GpsManager.getInstance(main).onLocationChanged(fix);

        shoot(main, 116.394, 39.904);
        guid = MapProjectFixture.value("1", "mzguid");
        DataRowSet[] rows = new DataRowSet[1];
        NewProject.await("the photo recorded", () -> (rows[0] = DataManager.getInstance().getMetaProvider().queryTableInfo(
                "SELECT ADJUNCT_NAME FROM FS_DOCUMENT WHERE MAIN_BODY_TABLE_ID = 'XB' AND MAIN_BODY_GUID = '" + guid + "'"))
                .getRowCount() == 1);
        File photo = new File(new File(DataManager.getInstance().getDbPath()).getParent(),
                "附件/XB/" + guid + "/照片/" + rows[0].getRow(0).getString("ADJUNCT_NAME"));
        NewProject.await("the photo saved", () -> photo.length() > 0);
        return photo;
    }

    /** 设置 → 照片水印: 显示照片水印 and 水印显示经纬度 put the position of the fix on the photo. */
    @Test
    public void photoIsTakenWithTheWatermarkAndRecorded() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView rows = settings.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            String key = ((Preference) rows.getItemAtPosition(i)).getKey();
            if ("wm_show".equals(key) || "photo_sy_text_content_xy".equals(key)) {
                rows.performItemClick(null, i, i);
            }
        }
        settings.finish();
        DrawnTexts.drawn.clear();

        takePhoto();
        assertTrue(DrawnTexts.drawn.toString(), DrawnTexts.drawn.contains("经度：116.394 纬度：39.904"));
    }

    /** 删除 → 确定 on the wall removes the photo's file, which 浏览照片 lists; ✕ then closes the wall, and 图层 opens. */
    @Test
    public void photoIsDeletedOnThePhotoWallWhichClosesWithItsCross() throws Exception {
        File photo = takePhoto();

        tapMoreTool("照片");
        View name = topWindowText(photo.getName());
        View close = name.getRootView().findViewById(R.id.pw_close);
        tap(name);
        tap(topWindowText("删除"));
        tap(NewProject.top("确定"));
        assertFalse(photo.getPath(), photo.exists());

        tap(close);
        assertFalse(close.isShown());
        // 图层 then lists the project's one layer: the closed wall is none of them
        tap(main.findViewById(R.id.btn_layers_main_activity));
        assertNotNull(topWindowText("矢量图层(1)"));
        assertNotNull(topWindowText("小班"));
    }

    /** ✕ takes the wall off the map: a photo deleted after that no longer sets the closed wall querying */
    @Test
    public void closedPhotoWallNoLongerQueries() throws Exception {
        tapMoreTool("照片");
        PhotoWallOverlay wall = main.getMapControl().getGeoMap().getPhotoWall();
        tap(topWindowText("照片墙").getRootView().findViewById(R.id.pw_close));
        List<Integer> queried = new ArrayList<>();
        wall.setSelectListener((items, type) -> queried.add(type));
        AdjunctManager.getInstance().deleteAdjuncts(new AdjunctQuery.AdjunctQueryBuilder().withBodyGuid("none").build());
        boolean[] done = {false};
        AdjunctManager.getInstance().queryAdjunctsAsync(new AdjunctQuery.AdjunctQueryBuilder().withBodyGuid("none").build(),
                new AdjunctManager.QueryCallback() {
                    @Override
                    public void onQueried(ArrayList<AdjunctRecord> records, Object data) {
                        done[0] = true;
                    }
                }, null);
        NewProject.await("the queries queued before", () -> done[0]);
        assertTrue(queried.toString(), queried.isEmpty());
    }

    /** A photo whose record gives a yaw west of north, as a drone's does, turns its direction marker that way */
    @Test
    public void negativeYawKeepsItsSign() throws Exception {
        AdjunctRecord record = new AdjunctRecord();
        record.setInfo("{\"YawDegree\":\"-90.5\"}");
        assertEquals(-90f, new PhotoWallOverlay.PhotoItem(record).readYawAngleCached(main), 0);
    }

    /** A photo that cannot be written, here into a missing folder, is reported as a failure, not as saved */
    @Test(expected = IOException.class)
    public void photoThatCannotBeWrittenFailsToSave() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PhotoExporter.save(jpeg.toByteArray(), new File(main.getCacheDir(), "gone/photo.jpg").getPath(), null, null,
                new MapRecordStore(null), "");
    }

    @Test
    public void photoIsShownOnThePhotoWallAndInTheForm() throws Exception {
        String name = takePhoto().getName();

        tapMoreTool("照片");
        tap(topWindowText(name));
        tap(topWindowText("查看"));
        assertTrue(topWindowText(new SimpleDateFormat("yyyy年MM月dd日").format(new Date())).isShown());
        // 放大: the whole photo fits the full screen's width, and 详情 there gives its size
        tap(topWindowText("查看").getRootView().findViewById(R.id.scale_big));
        ImageView full = topWindowText("详情").getRootView().findViewById(R.id.full_screen_pho);
        float[] fit = new float[9];
        full.getImageMatrix().getValues(fit);
        assertEquals(full.getWidth(), 640 * fit[android.graphics.Matrix.MSCALE_X], 1);
        tap(topWindowText("详情"));
        assertEquals("640x480", ((TextView) ((android.view.ViewGroup) topWindowText("分辨率:").getParent()).getChildAt(1)).getText().toString());
        tap(topWindowText("返回"));

        tap(NewProject.find(main.findViewById(R.id.main_bottom_uni_tool_fragment), "属性"));
        DetailsActivity form = start(DetailsActivity.class);
        tap(NewProject.find(form.findViewById(R.id.menu_bar_activity_base), "更多"));
        MapProjectFixture.popupItem("浏览照片");
        MPhotoGridActivity grid = start(MPhotoGridActivity.class);
        // the photo, shown above its name
        View caption = NewProject.find(grid.getWindow().getDecorView(), name);
        android.view.ViewGroup cell = (android.view.ViewGroup) caption.getParent();
        ImageView photo = (ImageView) cell.getChildAt(cell.indexOfChild(caption) - 1);
        // read from its file, the photo fades in over the grey placeholder (which a cell without a photo shows alone)
        NewProject.await("the photo drawn in its cell", () -> photo.getDrawable() instanceof TransitionDrawable
                && ((BitmapDrawable) ((TransitionDrawable) photo.getDrawable()).getDrawable(1)).getBitmap().getWidth() > 0);
        tap(photo);
        VideoPlayActivity viewer = start(VideoPlayActivity.class);
        assertEquals(name, ((TextView) viewer.findViewById(com.lorvetec_utils_camera.R.id.tv_title_show_adjunct_activity)).getText().toString());
        tap(NewProject.find(viewer.getWindow().getDecorView(), "详情"));
        android.view.ViewGroup size = (android.view.ViewGroup) topWindowText("分辨率:").getParent();
        assertEquals("640x480", ((TextView) size.getChildAt(1)).getText().toString());
    }
}
