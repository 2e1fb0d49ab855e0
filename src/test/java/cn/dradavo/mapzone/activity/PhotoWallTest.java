package cn.dradavo.mapzone.activity;

import static cn.dradavo.mapzone.MapProjectFixture.device;
import static cn.dradavo.mapzone.MapProjectFixture.next;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import cn.dradavo.mapzone.helper2.MapToolHelper;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowSet;
import com.lorvetec_utils_camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import app.dataset.geometry.PointGeometry;
import app.gps.GpsManager;

import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.CameraActivityTest;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctQuery;

/** Jobs 29 and 30 on the main screen: a feature's photo is taken, recorded in FS_DOCUMENT and shown on the photo wall. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class PhotoWallTest extends MainScreenTestBase {

    @Test
    public void takenPhotoIsRecordedAndShownOnThePhotoWall() throws Exception {
        device.grantPermissions(Manifest.permission.CAMERA);
        // the device's back camera, a 12-megapixel sensor
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("picture-size-values", "4000x3000,1600x1200");
        parameters.set("preview-size-values", "1920x1080,640x480");
        camera.setParameters(parameters);
        camera.release();

        // the device's GNSS gives a fix at the map's centre, where the photo is taken
        PointGeometry centre = main.getMapControl().getCenterPoint();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(centre.getX());
        fix.setLatitude(centre.getY());
        fix.setTime(System.currentTimeMillis());
        GpsManager.getInstance(main).onLocationChanged(fix);
        settle();

        MapToolHelper.startCameraPhoto(main, "w1", "XB"); // 拍照 of feature w1
        CameraActivity shot = Robolectric.buildActivity(CameraActivity.class, next(CameraActivity.class)).setup().get();
        shot.findViewById(R.id.btn_camera_capture).performClick();
        settle();
        shot.findViewById(R.id.btn_camera_confirm).performClick();
        DataRowSet rows = null;
        for (int i = 0; i < 20 && (rows == null || rows.getRowCount() == 0); i++) {
            settle();
            rows = DataManager.getInstance().getMetaProvider().queryTableInfo(
                    "SELECT ADJUNCT_PATH, ADJUNCT_NAME FROM FS_DOCUMENT WHERE MAIN_BODY_TABLE_ID = 'XB' AND MAIN_BODY_GUID = 'w1'");
        }
        assertEquals(1, rows.getRowCount());
        String name = rows.getRow(0).getString("ADJUNCT_NAME");
        assertTrue(new File(DataManager.getInstance().getDbPath()).getParent() + "/附件/XB/w1/照片/" + name,
                new File(new File(DataManager.getInstance().getDbPath()).getParent(), "附件/XB/w1/照片/" + name).length() > 0);

        MapToolHelper.startPhotoWallTool(main); // More 照片
        settle();
        View photo = topWindowText(name);
        assertNotNull(photo);
        tap(photo);
        tap(topWindowText("查看"));
        assertTrue(topWindowText(name.substring(8, 12) + "年" + name.substring(12, 14) + "月" + name.substring(14, 16) + "日").isShown());
        // the attachment list is the process's: the next test starts without this photo
        AdjunctManager.getInstance().deleteAdjuncts(new AdjunctQuery.AdjunctQueryBuilder().withBodyGuid("w1").build());
    }
}
