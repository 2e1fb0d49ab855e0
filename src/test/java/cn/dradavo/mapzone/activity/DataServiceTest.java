/*
 * Runs the app's transfers against DataServiceStandIn with a CasLoginServer sign-in. start()
 * writes a settings file naming the service and its download mode, starts the app so it reads the
 * file, and signs in as alice. Each test then drives the project manager's tools through tool()
 * and opens the downloaded project with openDownloaded. It checks the sub-compartment names read
 * straight from the project file by names(). The plan test goes further: it saves a feature,
 * photographs it, and uploads both while the token is set to "expired". It then syncs and checks
 * the server's row arrives, then starts 数据更新 with an expired token again.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.wiget.ToolItem;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import cn.dradavo.mapzoneloginmodule.standin.CasLoginServer;

import com.calvira.dradavo.config.AppConfig;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctQuery;
import standin.server.DataServiceStandIn;

/**
 * Against the data-service stand-in, signed in as a user of 广西: a region's data is downloaded from the
 * region tree of 下载; a plan's scope is downloaded from the plan list, a new feature is uploaded with 数据上传 with the
 * photo taken of it and the project is brought up to the server's data with 数据同步.
 */
@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    /**
     * Set by start(); the three fields are stopped and released in close().
     */
    private ActivityController<MainActivity> main;
    private DataServiceStandIn dataService;
    private CasLoginServer signIn;

    @After
    public void close() {
        // Tears down the main screen first, then closes the open project, clears the sign-in and
        // stops both servers, so the next test starts with none of them.
        main.pause().stop().destroy();
        DataManager.getInstance().close();
        LoginSet.userLogin.setLoginInfo(null);
        // Sets the app's poll interval to 1 before the next test.
        AppConfig.getInstance().setPollInterval(1);
        dataService.stop();
        signIn.stop();
    }

    /** the main screen, the app's settings naming the data service (download mode given), read at the start; signed in */
    private void start(int downloadMode) throws Exception {
        // Starts the main screen first; the settings file below is read only when StartActivity is
        // built.
        main = NewProject.startMain();
        dataService = new DataServiceStandIn();
        dataService.start();
        signIn = new CasLoginServer();
        // The user's region, 广西壮族自治区, is the node later opened in the region tree.
        signIn.addUser("alice", "secret", "爱丽丝", "45", "广西壮族自治区");
        File config = new File(MapSettings.getInstanceNoContext().getConfigDir(), "app_settings.conf");
        config.getParentFile().mkdirs();
        // The download mode goes into download_data_get_district_data_version. The region-tree
        // test passes 1 and the plan test passes 3, and each then reaches a different download
        // screen.
        Files.write(config.toPath(), ("{\"version\":\"1006\",\"user_service_ip\":\"" + dataService.getAddress() + "\","
                + "\"user_service_project\":\"AppService\",\"offline_get_district_data_version\":1,"
                + "\"download_data_get_district_data_version\":" + downloadMode + "}").getBytes("UTF-8"));
        Robolectric.buildActivity(StartActivity.class).setup();
        NewProject.await("the app's settings read", () -> dataService.getAddress().equals(ServiceConfig.getServiceIp()));
        LoginSet.userLogin.init(signIn.getServiceUrl(), "1001", 1001, 1001, "p1");
        // Signs in on the calling thread; start() fails here unless the call returns true.
        assertTrue(LoginSet.userLogin.getPublicKeyNotOpenThread("alice", "secret", (code, message) -> { }));
    }

    /**
     * Clicks every grid item whose name matches, since the loop does not stop at the first. It
     * then waits and confirms the tip shown before a transfer.
     */
    private static void tool(android.app.Activity screen, int grid, String name) throws Exception {
        GridView tools = screen.findViewById(grid);
        for (int i = 0; i < tools.getAdapter().getCount(); i++) {
            if (name.equals(((ToolItem) tools.getAdapter().getItem(i)).getName())) {
                tools.performItemClick(null, i, i);
            }
        }
        NewProject.settle();
        NewProject.click(NewProject.top("确定")); // the tip before a transfer
    }

    /** opens the downloaded project and returns "MC;..." of its sub-compartments */
    private static String openDownloaded(String name) throws Exception {
        // 打开数据 opens the project the transfer just made.
        NewProject.click(NewProject.top("打开数据"));
        return openDownloadedName(name);
    }

    /** "MC;..." of the project called name, once the main screen has opened it */
    private static String openDownloadedName(String name) throws Exception {
        // String.valueOf turns a null path, before any project is open, into "null", so the wait
        // keeps polling instead of throwing.
        NewProject.await("project open: " + name, () -> String.valueOf(DataManager.getInstance().getDbPath()).endsWith(name + ".zdb"));
        String zdb = DataManager.getInstance().getDbPath();
        NewProject.opened(zdb);
        return names(zdb);
    }

    /**
     * Reads the file read-only and returns each MC of XB in XBH order, each followed by ';'. An
     * empty table gives "".
     */
    private static String names(String zdb) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(zdb, null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT MC FROM XB ORDER BY XBH", null)) {
            while (c.moveToNext()) {
                sb.append(c.getString(0)).append(';');
            }
        }
        db.close();
        return sb.toString();
    }

    @Test
    public void regionIsDownloadedFromTheRegionTree() throws Exception {
        start(1);
        ActivityController<MapManageActivity> projects = Robolectric.buildActivity(MapManageActivity.class).setup();
        NewProject.settle();
        tool(projects.get(), R.id.gv_tool_box_project_manager_fragment, "下载");
        // Expands the user's region, then 南宁市; its three districts are the rows expected below.
        NewProject.click(NewProject.top("▶ 广西壮族自治区"));
        NewProject.click(NewProject.top("▶ 南宁市"));
        NewProject.click(NewProject.top("开始下载"));
        assertEquals("兴宁区;青秀区;江南区;", openDownloaded("政区-南宁市"));
    }

    @Test
    @Config(shadows = PhotoWallTest.JpegCamera.class)
    public void planScopeIsDownloadedEditedUploadedAndSynced() throws Exception {
        start(3);
        ActivityController<MapManageActivity> projects = Robolectric.buildActivity(MapManageActivity.class).setup();
        NewProject.settle();
        tool(projects.get(), R.id.gv_tool_box_project_manager_fragment, "下载");
        // With mode 3, 下载 starts a screen for a result; Robolectric only records it, so the screen
        // is built here from the recorded intent.
        ShadowActivity.IntentForResult plans = Shadows.shadowOf(projects.get()).getNextStartedActivityForResult();
        ActivityController<DownLoadDataActivity> download = Robolectric.buildActivity(DownLoadDataActivity.class, plans.intent).setup();
        NewProject.click(NewProject.top("森林资源年度监测"));
        NewProject.click(NewProject.top("▶ 南宁市"));
        NewProject.click(NewProject.top("开始下载"));
        NewProject.click(NewProject.top("确定"));
        NewProject.await("the plan screen done", () -> download.get().isFinishing());
        ShadowActivity chosen = Shadows.shadowOf(download.get());
        // Hands the finished plan screen's result code and intent back to the project manager, as
        // the system would on return.
        Shadows.shadowOf(projects.get()).receiveResult(plans.intent, chosen.getResultCode(), chosen.getResultIntent());
        assertEquals("兴宁区;青秀区;江南区;", openDownloaded("森林资源年度监测-南宁市"));

        // a new feature, clear of the districts' rectangles (a tap on the map there chooses a district)
        mzRing ring = new mzRing();
        // Three corners between 108.61 and 108.62 east and 22.91 and 22.92 north. The photo tap at
        // 108.618, 22.912 lies inside the triangle, because 0.002 north of the base is less than
        // 0.008 east of its first corner.
        ring.addPoint(108.61, 22.91);
        ring.addPoint(108.62, 22.91);
        ring.addPoint(108.62, 22.92);
        mzPolygon polygon = new mzPolygon();
        polygon.addRing(ring);
        DataRow row = new DataRow("XB");
        row.setValueObject(new PolygonGeometry(SpatialReference.fromCode(4490), polygon));
        row.setValue("mzguid", UUID.randomUUID().toString());
        row.setValue("XBH", "450199");
        row.setValue("MC", "新造林");
        assertTrue(row.save());
        // the new feature chosen on the map, 拍照 on the selection bar: the camera saves the photo in the project's attachment folder
        PhotoWallTest.shoot(main.get(), 108.618, 22.912);
        // The photo folder is the project folder, then 附件/XB/<mzguid>/照片.
        File photos = new File(new File(DataManager.getInstance().getDbPath()).getParent(), "附件/XB/" + row.getString("mzguid") + "/照片");
        // Exactly one file: the single photo taken above.
        NewProject.await("the photo saved", () -> photos.list() != null && photos.list().length == 1);
        File photo = photos.listFiles()[0];

        // the sign-in expires: the upload's permission check signs in again
        dataService.setSignIn(signIn.getServiceUrl());
        LoginSet.userLogin.getLoginInfo().setToken("expired");
        ActivityController<ProjectPropertyActivity> page = Robolectric.buildActivity(ProjectPropertyActivity.class).setup();
        NewProject.settle();
        tool(page.get(), R.id.gv_tool_box_project_property_activity, "数据上传");
        NewProject.top("数据上传完成");
        // The progress panel must be hidden once the finished message shows.
        assertFalse("the finished state replaces the progress panel",
                NewProject.popupRoot().findViewById(com.tornelor.R.id.dialog_data_progress).isShown());
        // The uploaded row is found by its MC, 新造林; on failure the message lists the names the
        // service holds.
        assertTrue(dataService.getSurveyData().names().toString(), dataService.getSurveyData().names().contains("新造林"));
        NewProject.await("the photo uploaded", () -> dataService.getSurveyData().attachment(photo.getName()) != null);
        // The stored attachment must match the photo byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), dataService.getSurveyData().attachment(photo.getName()));
        // the attachment list is the process's: the next test starts without this photo
        AdjunctManager.getInstance().deleteAdjuncts(new AdjunctQuery.AdjunctQueryBuilder().withBodyGuid(row.getString("mzguid")).build());
        NewProject.click(NewProject.top("关 闭"));

        tool(page.get(), R.id.gv_tool_box_project_property_activity, "数据同步");
        NewProject.click(NewProject.top("更新数据"));
        NewProject.top("数据同步完成");
        // The path is taken before 关闭 so the wait below can tell the project has been opened again
        // by a change of path.
        String before = DataManager.getInstance().getDbPath();
        NewProject.click(NewProject.top("关闭"));
        NewProject.await("the project opened again", () -> !String.valueOf(DataManager.getInstance().getDbPath()).equals(before));
        // After the sync the uploaded feature comes back from the server as a fourth row, ordered
        // after the districts by its XBH 450199.
        assertEquals("兴宁区;青秀区;江南区;新造林;", openDownloadedName("森林资源年度监测-南宁市"));

        // 数据更新 once the sign-in has expired again: its permission check signs in again and the update goes on
        LoginSet.userLogin.getLoginInfo().setToken("expired");
        ActivityController<ProjectPropertyActivity> again = Robolectric.buildActivity(ProjectPropertyActivity.class).setup();
        NewProject.settle();
        tool(again.get(), R.id.gv_tool_box_project_property_activity, "数据更新");
        NewProject.click(NewProject.top("确定"));
        NewProject.click(NewProject.top("确认"));
        // The property page finishes once the update is under way, which is the only outcome
        // checked.
        NewProject.await("the page closed for the update", () -> again.get().isFinishing());
    }
}
