/*
 * Robolectric tests drive the main screen through three ways a project arrives: a desktop package
 * received with 数据接收, a project folder brought in with 导入数据, and an import refused while the
 * shared storage is unmounted. receive() starts the main screen, places the package, taps the
 * toolbox item through tool(), picks the file and waits until DataManager's database path contains
 * the package name. Each test assigns the main controller before close() runs, which tears the
 * activity down and then closes DataManager. The first test also draws a feature, uploads it to a
 * DesktopPeerStandIn by a faked scan, and checks the uploaded database.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.wiget.ToolItem;

import com.calvira.dradavo.util.MapSettings;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.ZipFile;

import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;
import standin.server.DesktopPeerStandIn;

/**
 * On 数据接收 a data package from the desktop (its tables as JSON in data.zip, the map document in
 * configFile.zip) becomes a new project, which the main screen opens; on 导入数据 a project folder on the storage is
 * copied into the data folder and opened.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivePackageTest {
    /**
     * Controller of the main screen, set by receive() or directly by a test; close() drives it
     * through pause, stop and destroy.
     */
    private ActivityController<MainActivity> main;

    @After
    public void close() {
        // The activity is torn down before DataManager, the getInstance() singleton, is closed, so
        // the next test does not find this test's project through it.
        main.pause().stop().destroy();
        DataManager.getInstance().close();
    }

    @Test
    public void packageBecomesAnOpenProject() throws Exception {
        receive("林场数据.zip");
        // receive() waited for this path to contain the package name, so for 林场数据.zip it holds
        // 林场数据.
        String zdb = DataManager.getInstance().getDbPath();
        assertTrue(zdb, zdb.contains("林场数据") && DataManager.getInstance().isProjectOpen());
        assertTrue(DataManager.getInstance().getLayerByName("XB") != null);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(zdb, null, SQLiteDatabase.OPEN_READONLY);
        // Only rows that kept a geometry are counted, so the expected 2 shows the package's shapes
        // were carried into XB, not just its attributes.
        Cursor c = db.rawQuery("SELECT count(*) FROM XB WHERE DL='乔木林地' AND GEOMETRY IS NOT NULL", null);
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();
        db.close();

        // the map moved away, the scale bar's 全图 centres it on the received squares (116.45-116.468, 39.9-39.908)
        main.get().getMapControl().getGeoMap().translate(116.0, 39.5);
        // The map was moved to 116.0, 39.5 first so the centre check proves 全图 moved it; the
        // expected centre is the middle of the received extent: (116.45 + 116.468) / 2 = 116.459
        // and (39.9 + 39.908) / 2 = 39.904.
        NewProject.click(main.get().findViewById(R.id.scale_view_main_activity));
        NewProject.click(NewProject.find("全图"));
        assertEquals(116.459, main.get().getMapControl().getGeoMap().getCenterX(), 0.001);
        assertEquals(39.904, main.get().getMapControl().getGeoMap().getCenterY(), 0.001);

        // a feature drawn into the received project goes to the desktop with 二维码 (the peer's upload code scanned)
        mzRing ring = new mzRing();
        // Three corner points make a triangle; the ring is not closed explicitly.
        ring.addPoint(116.47, 39.9);
        ring.addPoint(116.48, 39.9);
        ring.addPoint(116.48, 39.91);
        mzPolygon polygon = new mzPolygon();
        polygon.addRing(ring);
        DataRow row = new DataRow("XB");
        // The geometry uses the spatial reference built from code 4490 by
        // SpatialReference.fromCode.
        row.setValueObject(new PolygonGeometry(SpatialReference.fromCode(4490), polygon));
        // A fresh mzguid each run gives the row its own identity.
        row.setValue("mzguid", UUID.randomUUID().toString());
        row.setValue("dl", "灌木林地");
        // The row must be saved before the upload, or the package would have nothing new to carry.
        assertTrue(row.save());
        // The peer keeps its files under a peer folder in the base directory and is stopped in
        // finally, so a failing assertion does not leave it running.
        DesktopPeerStandIn peer = new DesktopPeerStandIn(new File(MapSettings.getInstanceNoContext().getBaseDir(), "peer"));
        peer.start();
        try {
            MoreSettingsActivity more = Robolectric.buildActivity(MoreSettingsActivity.class).setup().get();
            NewProject.click(NewProject.find(more.getWindow().getDecorView(), "二维码"));
            // No scanner runs: the activity the 二维码 row started is answered with RESULT_OK and the
            // peer's upload code under codedContent.
            Shadows.shadowOf(more).receiveResult(Shadows.shadowOf(more).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("codedContent", peer.peerCode("mztransformupload")));
            // The upload is finished once the latest dialog is showing with a 确定 button.
            NewProject.await("the upload's result", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing() && shown().contains("确定"));
            assertTrue(shown(), shown().contains("上传数据成功"));
            // getStored().get(0) is the first package the peer received; the extracted database is
            // written next to it.
            File sent = new File(peer.getStored().get(0).getParentFile(), "sent.zdb");
            try (ZipFile zip = new ZipFile(peer.getStored().get(0))) {
                // The first entry ending in .zdb is copied out; if there is none, get() throws and
                // the test fails.
                Files.copy(zip.getInputStream(zip.stream().filter(e -> e.getName().endsWith(".zdb")).findFirst().get()), sent.toPath());
            }
            db = SQLiteDatabase.openDatabase(sent.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // group_concat joins every dl of XB_A with commas, so the exact value 灌木林地 means the
            // package carried one row, the drawn one, and none of the received rows.
            c = db.rawQuery("SELECT group_concat(dl) FROM XB_A", null);
            c.moveToFirst();
            assertEquals("灌木林地", c.getString(0));
            c.close();
            db.close();

            // nothing drawn since: a second scan sends no package and says so
            NewProject.click(NewProject.find(more.getWindow().getDecorView(), "二维码"));
            Shadows.shadowOf(more).receiveResult(Shadows.shadowOf(more).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("codedContent", peer.peerCode("mztransformupload")));
            // The second scan answers with the same upload code, with nothing drawn since the
            // first.
            NewProject.await("未检测到更新内容", () -> ShadowDialog.getLatestDialog().isShowing() && shown().contains("未检测到更新内容"));
            // Still one stored package: the second scan sent nothing.
            assertEquals(1, peer.getStored().size());
        } finally {
            peer.stop();
        }

        // a project folder brought onto the storage (a copy of the received one) comes in through 导入数据 and opens
        FileUtils.copyDirectory(new File(zdb).getParent(), new File(Environment.getExternalStorageDirectory(), "外业/林场数据2").getPath());
        // The copy sits at 外业/林场数据2 on the external storage, which the file picker below walks
        // into.
        tool("导入数据");
        View files = NewProject.next(OpenOtherMapActivity.class).get().getWindow().getDecorView();
        ProjectPage.pickFile(files, "外业");
        ProjectPage.pickFile(files, "林场数据2");
        NewProject.click(NewProject.top("确定"));
        // An imported folder is expected under the data folder with its own name.
        File imported = new File(MapSettings.getInstanceNoContext().getDataFolderPath(), "林场数据2");
        // String.valueOf turns a missing path into the text null, so the wait keeps polling
        // instead of failing while no project is open.
        NewProject.await("the imported project open", () -> String.valueOf(DataManager.getInstance().getDbPath()).startsWith(imported.getPath()));
    }

    @Test
    public void packageWithoutFormsBecomesAnOpenProject() throws Exception {
        // the same package, its configFile.zip holding the map document but no 表单 folder
        receive("林场数据无表单.zip");
        // Only the XB layer's presence is checked; a package without 表单 must still open.
        assertTrue(DataManager.getInstance().getLayerByName("XB") != null);
    }

    @Test
    public void importWithTheSharedStorageUnmountedSaysThereIsNoSpace() throws Exception {
        // No package here, so the main screen is started directly and stored for close().
        main = NewProject.startMain();
        File folder = new File(Environment.getExternalStorageDirectory(), "外业/样地");
        folder.mkdirs();
        // The files hold a single byte each; the toast asserted below shows the import stops at
        // the storage check before their contents matter.
        Files.write(new File(folder, "样地.mzmap").toPath(), new byte[]{1});
        Files.write(new File(folder, "样地.zdb").toPath(), new byte[]{1});
        // The storage state changes after the files are written, so the picker can still list
        // them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tool("导入数据");
        View files = NewProject.next(OpenOtherMapActivity.class).get().getWindow().getDecorView();
        ProjectPage.pickFile(files, "外业");
        ProjectPage.pickFile(files, "样地");
        NewProject.click(NewProject.top("确定"));
        // An unmounted storage is reported as not enough space.
        assertEquals("存储空间不足", ShadowToast.getTextOfLatestToast());
    }

    /** the app started, a package put where 数据接收 looks and received, until its project is open */
    private void receive(String zip) throws Exception {
        main = NewProject.startMain();
        // StartActivity is set up and the looper settled before the package is placed.
        Robolectric.buildActivity(StartActivity.class).setup();
        NewProject.settle();
        // The package goes into a package folder, which the picker then opens.
        ProjectPage.put("package", zip);
        tool("数据接收");
        View files = NewProject.next(ZipSelectActivity.class).get().getWindow().getDecorView();
        ProjectPage.pickFile(files, "package");
        ProjectPage.pickFile(files, zip);
        // The wait matches on the package's file name without .zip, e.g. 林场数据.zip gives 林场数据.
        String name = zip.replace(".zip", "");
        NewProject.await("the received project open", () -> String.valueOf(DataManager.getInstance().getDbPath()).contains(name));
    }

    /** taps a toolbox item of the project panel */
    private static void tool(String name) throws Exception {
        // A new MapManageActivity is built on each call, and it is settled before its toolbox
        // adapter is read.
        GridView tools = Robolectric.buildActivity(MapManageActivity.class).setup().get().findViewById(R.id.gv_tool_box_project_manager_fragment);
        NewProject.settle();
        // Every item with the given name is clicked; if none matches, nothing happens and no error
        // is raised.
        for (int i = 0; i < tools.getAdapter().getCount(); i++) {
            if (name.equals(((ToolItem) tools.getAdapter().getItem(i)).getName())) {
                tools.performItemClick(null, i, i);
            }
        }
    }

    private static String shown() {
        // Reads the latest dialog, so one must already have been shown.
        return ProjectPage.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
