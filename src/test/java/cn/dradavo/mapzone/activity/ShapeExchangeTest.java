package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.util.MapSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * Job 31: a shapefile of three polygons (with its .prj) is imported from the project page into the existing layer 小班
 * and into a new layer, and 小班 is exported back to a shapefile.
 */
@RunWith(RobolectricTestRunner.class)
public class ShapeExchangeTest {
    private ProjectPage page;

    @After
    public void close() {
        page.close();
    }

    private static int count(File zdb, String table) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(zdb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT count(*) FROM " + table + " WHERE MJ > 0", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    @Test
    public void importsIntoExistingAndNewLayerAndExportsBack() throws Exception {
        page = ProjectPage.open("林场");
        ProjectPage.put("shape", "xb.shp", "xb.shx", "xb.dbf", "xb.prj", "xb.cpg");
        File zdb = new File(page.project.folder, "林场.zdb");

        ImportShapeAcvity in = page.tool("导入Shape", ImportShapeAcvity.class).get();
        View screen = in.getWindow().getDecorView();
        NewProject.click(NewProject.find(screen, "shape"));
        NewProject.click(NewProject.find(screen, "xb.shp"));
        assertEquals("WGS84经纬度", ((android.widget.TextView) in.findViewById(R.id.select_shape_layer_sird)).getText());

        NewProject.click(NewProject.find(screen, "小班"));
        NewProject.click(NewProject.find(screen, "导入"));
        NewProject.click(NewProject.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        assertEquals("Shape导入成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, count(zdb, "XB"));

        NewProject.click(NewProject.find(screen, "导入到新图层"));
        NewProject.click(NewProject.find(screen, "导入"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.layer_name)).setText("GH");
        ((EditText) dialog.findViewById(R.id.layer_alans_name)).setText("规划");
        NewProject.click(NewProject.find(dialog, "确定"));
        assertEquals("Shape导入成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, count(zdb, "GH"));

        ExportShapeActivity out = page.tool("导出Shape", ExportShapeActivity.class).get();
        NewProject.click(NewProject.find(out.getWindow().getDecorView(), "小班"));
        NewProject.click(NewProject.find(out.getWindow().getDecorView(), "导出"));
        File dir = new File(MapSettings.getInstanceNoContext().getBaseDir(), "Shape/林场/小班");
        assertEquals(124, new File(dir, "小班.shx").length()); // header and three records
        try (RandomAccessFile dbf = new RandomAccessFile(new File(dir, "小班.dbf"), "r")) {
            dbf.seek(4);
            assertEquals(3, Integer.reverseBytes(dbf.readInt()));
        }
        String dbf = new String(Files.readAllBytes(new File(dir, "小班.dbf").toPath()), "UTF-8");
        assertTrue(dbf.contains("灌木林地"));
        assertTrue(new String(Files.readAllBytes(new File(dir, "小班.prj").toPath())).contains("WGS"));
    }
}
