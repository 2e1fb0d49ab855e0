/*
 * Draws triangle features into the XB table of a project opened as 林场 and checks two exports. 数据提交
 * writes a zip whose inner data.zip holds a JSON change list per table. 生成增量 writes an increment
 * zip that holds a .zdb database. The tool helper taps a tool and polls until a newly shown dialog
 * contains 确定, then returns that dialog's texts; the tests cut file paths out of those texts.
 * After each test the page is closed and ServiceConfig.state is set back to 0.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.dradavo.mapzone.helper2.ServiceConfig;

import com.calvira.dradavo.util.MapSettings;
import com.draderio.layer.config.DataRow;
import com.tornelor.utils.AduDataExporter;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;

/**
 * After two features are drawn into 小班, 数据提交 writes an adu package listing them as records to insert, and
 * 生成增量 writes an increment package (a database holding them as added rows).
 */
@RunWith(RobolectricTestRunner.class)
public class IncrementSubmitTest {
    /**
     * Each test opens this page; close shuts it afterwards.
     */
    private ProjectPage page;

    @After
    public void close() {
        page.close();
        // ServiceConfig.state is static, so it is reset here and the next test starts from 0.
        ServiceConfig.state = 0;
    }

    /** taps a tool and returns the texts of the message that its background task shows */
    private String tool(String name) throws Exception {
        // The dialog already showing is remembered, so its texts are not taken for the tool's
        // message.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        page.tool(name);
        StringBuilder sb = new StringBuilder();
        NewProject.await("the message of " + name, () -> {
            // The buffer is emptied on every poll, so texts from an earlier poll are not counted
            // twice.
            sb.setLength(0);
            if (ShadowDialog.getLatestDialog() != before) {
                collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
            }
            return sb.toString().contains("确定");
        });
        // Dismissing the message makes the next tool call wait for a dialog of its own.
        ShadowDialog.getLatestDialog().dismiss();
        return sb.toString();
    }

    /**
     * Walks the view tree depth first and appends each TextView's text in child order, one text
     * per line.
     */
    private static void collect(android.view.View v, StringBuilder sb) {
        if (v instanceof android.widget.TextView) {
            sb.append(((android.widget.TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** draws feature 新增i into 小班 */
    private static void draw(int i) {
        // The three points form a right triangle with legs of 0.008 degrees; each i shifts it 0.01
        // degrees east (i=1 starts at 116.41), so the features never overlap.
        mzRing ring = new mzRing();
        ring.addPoint(116.4 + i * 0.01, 39.9);
        ring.addPoint(116.408 + i * 0.01, 39.9);
        ring.addPoint(116.408 + i * 0.01, 39.908);
        mzPolygon polygon = new mzPolygon();
        polygon.addRing(ring);
        DataRow row = new DataRow("XB");
        // The geometry is given in code 4326, that is, longitude and latitude on WGS84.
        row.setValueObject(new PolygonGeometry(SpatialReference.fromCode(4326), polygon));
        // A fresh mzguid keeps every drawn row distinct.
        row.setValue("mzguid", UUID.randomUUID().toString());
        row.setValue("MC", "新增" + i);
        assertTrue(row.save());
    }

    @Test
    public void editsBecomeIncrementAndAduPackage() throws Exception {
        page = ProjectPage.open("林场");
        for (int i = 0; i < 2; i++) {
            draw(i);
        }

        String shown = tool("数据提交");
        assertTrue(shown, shown.contains("增量包生成完成："));
        // The path runs from the full-width colon to the end of ".zip", with +4 covering the
        // extension: "增量包生成完成：/a/b.zip" gives "/a/b.zip".
        File adu = new File(shown.substring(shown.indexOf("：") + 1, shown.indexOf(".zip") + 4));
        byte[] data;
        try (ZipFile zip = new ZipFile(adu)) {
            data = zip.getInputStream(zip.getEntry("data.zip")).readAllBytes();
        }
        try (ZipInputStream tables = new ZipInputStream(new ByteArrayInputStream(data))) {
            // The first entry of data.zip is named after the table, and its content is that
            // table's change list.
            assertEquals("XB", tables.getNextEntry().getName());
            JSONObject changes = new JSONObject(new String(tables.readAllBytes(), "UTF-8"));
            assertEquals("XB", changes.getString("dataName"));
            // Two features were drawn, so there are two records to insert and none to delete.
            assertEquals(2, changes.getJSONArray("insertrecord").length());
            assertEquals(0, changes.getJSONArray("deleterecord").length());
        }

        shown = tool("生成增量");
        assertTrue(shown, shown.contains("增量生成成功!"));
        File[] increments = new File(MapSettings.getInstanceNoContext().getBaseDir(), "增量/林场").listFiles();
        // Exactly one increment file must be written for this project.
        assertEquals(1, increments.length);
        // The database is unpacked beside the increment only after listFiles has run, so the
        // unpacked file is not counted above.
        File unpacked = new File(increments[0].getParentFile(), "unpacked.zdb");
        try (ZipFile zip = new ZipFile(increments[0])) {
            ZipEntry zdb = zip.stream().filter(e -> e.getName().endsWith(".zdb")).findFirst().get();
            try (InputStream in = zip.getInputStream(zdb)) {
                Files.copy(in, unpacked.toPath());
            }
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(unpacked.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Sorting MC before group_concat makes the result independent of insertion order.
        Cursor c = db.rawQuery("SELECT group_concat(MC) FROM (SELECT MC FROM XB_A ORDER BY MC)", null);
        c.moveToFirst();
        assertEquals("新增0,新增1", c.getString(0));
        c.close();
        db.close();
    }

    /** 数据提交 of another database packs the layers that database lists, not those the open project lists */
    @Test
    public void aduPackageTakesTheSourceDatabasesLayers() throws Exception {
        page = ProjectPage.open("林场");
        draw(0);
        // The database is copied before XB is removed from FL_SYS_GEODATASET in the original, so
        // the copy still lists XB.
        File zdb = new File(page.project.folder, "林场.zdb");
        File copy = new File(page.project.folder.getParentFile(), "副本/副本.zdb");
        copy.getParentFile().mkdirs();
        Files.copy(zdb.toPath(), copy.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(zdb.getPath(), null, 0);
        db.execSQL("DELETE FROM FL_SYS_GEODATASET WHERE S_TABLE_NAME='XB'");
        db.close();
        String adu = AduDataExporter.exportAduPackage(copy.getPath());
        // On failure the exporter's error message becomes the assertion message.
        assertTrue(AduDataExporter.errorMessage, adu.endsWith(".zip"));
    }

    /** in the increment upload mode of the app's settings, 生成增量 offers the layers' edits though no attachment was taken */
    @Test
    public void incrementModeOffersEditsWithoutAttachments() throws Exception {
        File config = new File(MapSettings.getInstanceNoContext().getConfigDir(), "app_settings.conf");
        config.getParentFile().mkdirs();
        // The settings file is written before the project opens, so dataUpLoadMode 1 is in force
        // from the start.
        Files.write(config.toPath(), "{\"version\":\"1011\",\"dataUpLoadMode\":1}".getBytes("UTF-8"));
        page = ProjectPage.open("林场");
        draw(0);
        page.tool("生成增量");
        // The selection screen is started with both tables, in the order XB then DC.
        assertArrayEquals(new String[]{"XB", "DC"}, NewProject.started(SelectIncrementActivity.class).getStringArrayExtra("tables"));
    }
}
