package main.java.com.mz_map_adjunct.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;

import com.calvira.dradavo.base.store.MapRecordStore;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctQuery;
import main.java.com.mz_map_adjunct.AdjunctRecord;
import main.java.com.mz_map_adjunct.PhotoWaterMarkConfig;
import main.java.com.mz_map_adjunct.model.ImageInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 29: a saved photo gets its FS_DOCUMENT row: folder relative to the project, position, author. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkPainterTest {

    @Test
    public void savedPhotoIsRecordedWithPositionAndAuthor() throws Exception {
        MapSettings settings = TestSettings.fresh(RuntimeEnvironment.getApplication());
        new File(settings.getAttachmentDir()).mkdirs();
        File project = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p");
        File photo = new File(project, "照片/g7/a.jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        settings.setXmlPath(new File(project, "project.xml").getAbsolutePath());
        LoginInfo info = new LoginInfo();
        info.setToken("t");
        info.setUserName("爱丽丝");
        LoginSet.userLogin.setLoginInfo(info);
        Location location = new Location("gps");
        location.setLongitude(108.9286);
        location.setLatitude(34.2583);

        WatermarkPainter.saveRecord(1, photo.getAbsolutePath(), location, "", "g7_PHOTO", "20240101093000", "{}", null);

        final ArrayList<AdjunctRecord> found = new ArrayList<>();
        final CountDownLatch queried = new CountDownLatch(1);
        AdjunctManager.getInstance().queryAdjunctsAsync(new AdjunctQuery.AdjunctQueryBuilder().withBodyGuid("g7_PHOTO").build(),
                new AdjunctManager.QueryCallback() {
                    @Override
                    public void onQueried(ArrayList<AdjunctRecord> records, Object data) {
                        found.addAll(records);
                        queried.countDown();
                    }
                }, null);
        assertTrue(queried.await(10, TimeUnit.SECONDS));
        LoginSet.userLogin.setLoginInfo(null);

        assertEquals(1, found.size());
        AdjunctRecord record = found.get(0);
        assertEquals(1, record.getType());
        assertEquals("a.jpg", record.getName());
        assertEquals("/g7", record.getPath());
        assertEquals("108.9286", record.getLon());
        assertEquals("34.2583", record.getLat());
        assertEquals("爱丽丝", record.getAuth());
    }

    /** 设置 → 照片水印 (显示照片水印, 水印显示经纬度) puts the position on the photo of a layer without its own watermark. */
    @Test
    public void watermarkSetInSettingsIsDrawn() {
        MapSettings settings = TestSettings.fresh(RuntimeEnvironment.getApplication());
        settings.saveBoolean(PhotoWaterMarkConfig.KEY_SHOW_WATER_MARK, true);
        settings.saveBoolean(PhotoWaterMarkConfig.KEY_SHOW_XY, true);
        WatermarkPainter painter = WatermarkPainter.getInstance();
        painter.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        Location location = new Location("gps");
        location.setLongitude(108.9286);
        location.setLatitude(34.2583);

        MapRecordStore capture = new MapRecordStore(null);
        capture.setLocation(location);

        Bitmap marked = painter.drawWithTemplate(photo, new ImageInfo(), null, capture);

        // the text is drawn on a copy of the photo, which takes its place
        assertNotSame(photo, marked);
        assertTrue(photo.isRecycled());
    }
}
