package com.tornelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.dradavo.mapzone.activity.NewProject;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;
import com.draderio.layer.config.DataManager;
import com.draderio.mapzone.data.provider.SQLiteDataProvider;
import com.lorvetec.api.NativeLibraries;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.spatialdatabase.mzDataSource;
import com.lorvetec.api.spatialdatabase.mzDatasetVector;
import com.lorvetec.api.spatialdatabase.mzFeature;
import com.lorvetec.api.spatialdatabase.mzFieldInfo;
import com.lorvetec.api.spatialdatabase.mzFieldInfos;
import com.lorvetec.api.spatialdatabase.mzProviderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.zip.ZipFile;

import standin.server.DesktopPeerStandIn;

/**
 * Jobs 34, 36 and 9 (LAN): the features changed since the last package become an increment package, which is sent to
 * the desktop peer (QR mztransformupload); the peer keeps it and a download (QR mztransformdownload) hands it back.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTransferClientTest {
    private DesktopPeerStandIn peer;
    private String success;
    private String error;

    @Before
    public void start() throws Exception {
        MapSettings settings = TestSettings.fresh(RuntimeEnvironment.getApplication());
        new File(settings.getDataFolderPath()).mkdirs();
        // as at the app's start, the login state (and its handler) is set up on the main thread
        LoginSet.userLogin.setLoginInfo(null);
        peer = new DesktopPeerStandIn(new File(settings.getBaseDir(), "peer"));
        peer.start();
    }

    @After
    public void stop() {
        peer.stop();
    }

    @Test
    public void sendsChangesToPeerAndGetsThemBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String zdb = newProject(new File(MapSettings.getInstanceNoContext().getDataFolderPath(), "林场"));
        DataManager dm = DataManager.getInstance();
        dm.setEngine(DataManager.Engine.DBEngineNative);
        dm.setMetaProvider(new SQLiteDataProvider(context, zdb, true));
        dm.open(context, zdb, 0);

        // the QR code's own path (AppStartup.handleQrCode): ItemListView runs the transfer and shows the result
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ItemListView transfer = new ItemListView(callback(), MapSettings.getInstanceNoContext().getBaseDir());
        transfer.upload(activity, peer.peerCode("mztransformupload"), zdb, 0);
        assertEquals("上传数据成功", confirmResult());
        assertEquals("上传数据成功", success);
        assertEquals(1, peer.getStored().size());
        try (ZipFile zip = new ZipFile(peer.getStored().get(0))) {
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith(".zdb")));
        }

        // nothing changed since: no second package, and the user is told so
        success = null;
        new ItemListView(callback(), MapSettings.getInstanceNoContext().getBaseDir())
                .upload(activity, peer.peerCode("mztransformupload"), zdb, 0);
        assertEquals("未检测到更新内容", confirmResult());
        assertNull(success);
        assertEquals(1, peer.getStored().size());

        new ItemListView(callback(), MapSettings.getInstanceNoContext().getBaseDir())
                .download(activity, peer.peerCode("mztransformdownload"));
        assertTrue(confirmResult().startsWith("下载完成："));
        File received = new File(success);
        File[] zdbs = received.listFiles((dir, name) -> name.endsWith(".zdb"));
        assertEquals(1, zdbs.length);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(zdbs[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT group_concat(MC) FROM DK_A", null);
        assertTrue(c.moveToFirst());
        assertEquals("甲", c.getString(0));
        c.close();
        db.close();
    }

    @Test
    public void reportsUnreachablePeer() {
        int closedPort = peer.getPort();
        peer.stop();
        assertNull(client().importData("mztransformdownload-1-" + closedPort + "-127.0.0.1"));
        assertNull(success);
        assertTrue(error, error.startsWith("客户端连接失败"));
    }

    /** A project with a point layer DK holding one new feature, and the (empty) copy-back table list. */
    private static String newProject(File dir) {
        NativeLibraries.loadLibraries();
        dir.mkdirs();
        File file = new File(dir, "林场.zdb");
        mzDataSource source = mzProviderManager.createSqliteDataSource(12, file.getPath());
        source.create();
        mzFieldInfo name = new mzFieldInfo();
        name.setFieldName("MC");
        mzFieldInfos fields = new mzFieldInfos();
        fields.addFieldInfo(name);
        mzDatasetVector layer = source.createDatasetVector(fields, "DK", "地块", 1, 4490, 0, 1);
        mzFeature feature = new mzFeature();
        feature.setGeometry(new mzPoint(117.0, 30.0));
        feature.setValueString("MZGUID", "g1");
        feature.setValueString("MC", "甲");
        layer.addFeature(feature);
        source.close();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE FS_SYN_COPYBACKTABLES(C_TABLENAME TEXT)");
        db.close();
        return file.getPath();
    }

    /** Waits for the transfer's result dialog, confirms it and returns its text. */
    private String confirmResult() throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        NewProject.await("the transfer's result", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    private TransferCallback callback() {
        return new TransferCallback() {
            @Override
            public void onProgress(int s, String message, Object data) {
            }

            @Override
            public void onError(String message, Object data) {
                error = message;
            }

            @Override
            public void onSuccess(String message, Object data) {
                success = message;
            }
        };
    }

    private DataTransferClient client() {
        DataTransferClient client = new DataTransferClient(new IncrementalPackager(MapSettings.getInstanceNoContext().getBaseDir()));
        client.setListener(callback());
        return client;
    }
}
