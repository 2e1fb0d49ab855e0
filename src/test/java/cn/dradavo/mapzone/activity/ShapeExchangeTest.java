/*
 * Robolectric tests import a three-polygon shapefile from the project page of project 林场 into 小班,
 * into a new layer GH named 规划, once more into that layer, and export the layer back to a
 * shapefile; a second test imports from the shared storage's root. chooseShapefile() opens
 * 导入Shape, picks the .shp, checks that the .prj was read and clears old toasts, so
 * ProjectPage.toast then sees the import's message. count() reads the project database directly to
 * count imported GH rows. The page opened by each test is closed in close() after it.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;

import com.calvira.dradavo.util.MapSettings;
import com.draderio.layer.config.DataRow;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.UUID;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;

/**
 * A shapefile of three polygons (with its .prj) is imported from the project page into 小班, which has a square
 * drawn elsewhere (the scale bar's 全图 then takes in both), into a new layer, then once more into that layer,
 * now an existing one, and the layer is exported back to a shapefile.
 */
@RunWith(RobolectricTestRunner.class)
public class ShapeExchangeTest {
    /**
     * Opened by each test and closed by close(); every test must assign it.
     */
    private ProjectPage page;

    @After
    public void close() {
        page.close();
    }

    /**
     * Opens its own read-only connection each call and closes it; only rows with MJ above 0 and a
     * non-empty MC are counted, so rows whose attributes did not come through are left out.
     */
    private static int count(File zdb) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(zdb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT count(*) FROM GH WHERE MJ > 0 AND MC <> ''", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    /** opens 导入Shape and picks shape/xb.shp */
    private View chooseShapefile() throws Exception {
        // The tool opens with the file browser, and the folder shape is picked before the file in
        // it.
        ImportShapeAcvity screen = page.tool("导入Shape", ImportShapeAcvity.class).get();
        View root = screen.getWindow().getDecorView();
        ProjectPage.pickFile(root, "shape");
        ProjectPage.pickFile(root, "xb.shp");
        // The coordinate system label shows the .prj was read along with the .shp.
        assertEquals("WGS84经纬度", ((android.widget.TextView) screen.findViewById(R.id.select_shape_layer_sird)).getText());
        // Toasts are cleared so the success check afterwards cannot match a toast shown earlier.
        ShadowToast.reset();
        return root;
    }

    @Test
    public void importsIntoNewThenExistingLayerAndExportsBack() throws Exception {
        page = ProjectPage.open("林场");
        ProjectPage.put("shape", "xb.shp", "xb.shx", "xb.dbf", "xb.prj", "xb.cpg");
        // The project database, opened by count() after each import.
        File zdb = new File(page.project.folder, "林场.zdb");

        // a square drawn into 小班 away from the polygons (116.4-116.428, 39.9-39.908), which are then imported into it
        mzRing ring = new mzRing();
        // A square 0.008° on a side, at 116.5-116.508 and 39.95-39.958, away from the polygons at
        // 116.4-116.428 and 39.9-39.908.
        ring.addPoint(116.5, 39.95);
        ring.addPoint(116.508, 39.95);
        ring.addPoint(116.508, 39.958);
        ring.addPoint(116.5, 39.958);
        mzPolygon polygon = new mzPolygon();
        polygon.addRing(ring);
        DataRow row = new DataRow("XB");
        // The square uses code 4326 on SpatialReference.fromCode.
        row.setValueObject(new PolygonGeometry(SpatialReference.fromCode(4326), polygon));
        row.setValue("mzguid", UUID.randomUUID().toString());
        assertTrue(row.save());
        View screen = chooseShapefile();
        NewProject.click(NewProject.find(screen, "小班"));
        NewProject.click(NewProject.find(screen, "导入"));
        // Each import asks for confirmation in a dialog before it runs.
        NewProject.click(NewProject.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        assertEquals("Shape导入成功!", ProjectPage.toast("Shape导入成功!"));
        // the scale bar's 全图 on the main screen takes in the square and the imported polygons
        MainActivity main = page.project.main.get();
        MapProjectFixture.tap(main.findViewById(R.id.scale_view_main_activity));
        MapProjectFixture.tap(NewProject.find("全图"));
        Envelope shown = main.getMapControl().getGeoMap().getViewport().getVisibleBounds();
        // The visible extent must reach the polygons' lower-left corner (116.4, 39.9) and the
        // square's upper-right corner (116.508, 39.958).
        assertTrue(shown.toString(), shown.getXMin() <= 116.4 && shown.getYMin() <= 39.9
                && shown.getXMax() >= 116.508 && shown.getYMax() >= 39.958);

        screen = chooseShapefile();
        NewProject.click(NewProject.find(screen, "导入到新图层"));
        NewProject.click(NewProject.find(screen, "导入"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.layer_name)).setText("GH");
        ((EditText) dialog.findViewById(R.id.layer_alans_name)).setText("规划");
        // The new layer is named GH with the alias 规划, which is how later screens show it.
        NewProject.click(NewProject.find(dialog, "确定"));
        assertEquals("Shape导入成功!", ProjectPage.toast("Shape导入成功!"));
        // Three polygons in the shapefile give three GH rows.
        assertEquals(3, count(zdb));

        screen = chooseShapefile();
        NewProject.click(NewProject.find(screen, "规划"));
        NewProject.click(NewProject.find(screen, "导入"));
        NewProject.click(NewProject.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        assertEquals("Shape导入成功!", ProjectPage.toast("Shape导入成功!"));
        // The second import into GH adds to the rows: 3 + 3 = 6.
        assertEquals(6, count(zdb));

        ExportShapeActivity out = page.tool("导出Shape", ExportShapeActivity.class).get();
        NewProject.click(NewProject.find(out.getWindow().getDecorView(), "规划"));
        NewProject.click(NewProject.find(out.getWindow().getDecorView(), "导出"));
        assertEquals("Shape导出成功！", ProjectPage.toast("Shape导出成功！"));
        File dir = new File(MapSettings.getInstanceNoContext().getBaseDir(), "Shape/林场/规划");
        // An .shx file has a 100-byte header and 8 bytes per record, so 6 records give 100 + 48 =
        // 148 bytes.
        assertEquals(100 + 6 * 8, new File(dir, "规划.shx").length());
        try (RandomAccessFile dbf = new RandomAccessFile(new File(dir, "规划.dbf"), "r")) {
            // The .dbf record count is a 32-bit little-endian integer at byte 4; readInt reads
            // big-endian, so reverseBytes restores the value.
            dbf.seek(4);
            assertEquals(6, Integer.reverseBytes(dbf.readInt()));
        }
        // Decoding the .dbf as UTF-8 finds 灌木林地, so attribute text is written in UTF-8.
        assertTrue(new String(Files.readAllBytes(new File(dir, "规划.dbf").toPath()), "UTF-8").contains("灌木林地"));
        // The exported .prj names WGS, as the imported one was read as WGS84.
        assertTrue(new String(Files.readAllBytes(new File(dir, "规划.prj").toPath())).contains("WGS"));
    }

    @Test
    public void importsAShapefileFromTheStorageRoot() throws Exception {
        page = ProjectPage.open("林场");
        // the shapefile lies in the shared storage's root, the browser's first list (根目录列表)
        File folder = ProjectPage.put("shape", "xb.shp", "xb.shx", "xb.dbf", "xb.prj", "xb.cpg");
        // The files are moved out of the shape folder into its parent, the root of the shared
        // storage.
        for (File f : folder.listFiles()) {
            Files.move(f.toPath(), new File(folder.getParentFile(), f.getName()).toPath());
        }
        ImportShapeAcvity screen = page.tool("导入Shape", ImportShapeAcvity.class).get();
        View root = screen.getWindow().getDecorView();
        // No folder is picked first: the file is in the browser's first list.
        ProjectPage.pickFile(root, "xb.shp");
        assertEquals("WGS84经纬度", ((android.widget.TextView) screen.findViewById(R.id.select_shape_layer_sird)).getText());
        ShadowToast.reset();
        NewProject.click(NewProject.find(root, "小班"));
        NewProject.click(NewProject.find(root, "导入"));
        NewProject.click(NewProject.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        assertEquals("Shape导入成功!", ProjectPage.toast("Shape导入成功!"));
    }
}
