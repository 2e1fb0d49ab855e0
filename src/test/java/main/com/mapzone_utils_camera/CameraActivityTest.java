package main.com.mapzone_utils_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;
import com.lorvetec_utils_camera.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import cn.dradavo.mapzoneloginmodule.LoginSet;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctQuery;
import main.java.com.mz_map_adjunct.AdjunctRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Job 29: take a photo on the camera screen; it is saved in the photo folder and recorded as an attachment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {

    /** The device camera: hands back a real JPEG. */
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

    @After
    public void tearDown() {
        app.camera.config.CameraConfig.showPreview = true;
    }

    @Test
    public void takenPhotoIsSavedAndRecorded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LoginSet.userLogin.setLoginInfo(null); // the start screen touches the login set on the main thread
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // the host has no all-files-access settings screen: skip that check
        app.camera.config.CameraConfig.showPreview = false;
        MapSettings settings = TestSettings.fresh(RuntimeEnvironment.getApplication());
        new File(settings.getAttachmentDir()).mkdirs();
        File project = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cam");
        File photoDir = new File(project, "照片/g9/");
        photoDir.mkdirs();
        settings.setXmlPath(new File(project, "project.xml").getAbsolutePath());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        intent.putExtra("camera_picture_dir", photoDir.getAbsolutePath() + "/");
        intent.putExtra("camera_picture_name", "g9");
        intent.putExtra("camera_picture_name_unique", 1);
        intent.putExtra("camera_picture_guid", "g9");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();

        activity.findViewById(R.id.btn_camera_capture).performClick();
        for (int i = 0; i < 200 && activity.findViewById(R.id.btn_camera_confirm).getVisibility() != android.view.View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        activity.findViewById(R.id.btn_camera_confirm).performClick();
        File photo = new File(photoDir, "g9.jpg");
        for (int i = 0; i < 300 && !photo.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(photo.exists() && photo.length() > 0);

        final ArrayList<AdjunctRecord> found = new ArrayList<>();
        for (int i = 0; i < 50 && found.isEmpty(); i++) {
            Thread.sleep(50);
            found.addAll(AdjunctManager.getInstance().queryAdjuncts(new AdjunctQuery.AdjunctQueryBuilder().withBodyGuid("g9").build()));
        }
        assertEquals(1, found.size());
        assertEquals("g9.jpg", found.get(0).getName());
    }
}
