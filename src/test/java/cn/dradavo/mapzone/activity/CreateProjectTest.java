package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.dradavo.mapzone.R;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;

/**
 * A project made on 创建工程 gets its database and map document side by side, and each layer made on 新建图层
 * is registered (FL_SYS_DATAREG, FL_SYS_TABLE with its type and alias) with its fields and the system field MZGUID, so
 * the project knows it by name and saves its features' geometry and ids. The coordinate-system chooser shows its groups
 * side by side, each one picked by a tap where it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateProjectTest {

    private static String rows(SQLiteDatabase db, String sql) {
        StringBuilder sb = new StringBuilder();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                sb.append(i == 0 ? "" : ",").append(c.getString(i));
            }
            sb.append(";");
        }
        c.close();
        return sb.toString();
    }

    private NewProject project;

    @After
    public void close() {
        project.close();
    }

    @Test
    public void projectWithPolygonAndPointLayers() throws Exception {
        project = NewProject.create("样地");

        File zdb = new File(project.folder, "样地.zdb");
        File mzmap = new File(project.folder, "样地.mzmap");
        assertTrue(zdb.isFile());
        String document = new String(Files.readAllBytes(mzmap.toPath()), "UTF-8");
        assertTrue(document, document.contains("小班") && document.contains("调查点"));
        assertEquals(document, 2, document.split("visible=\"true\"").length - 1);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(zdb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("XB,XB,小班;DC,DC,调查点;", rows(db, "SELECT S_TABLEID, S_TABLENAME, S_TABLEALIASNAME FROM FL_SYS_DATAREG"
                + " WHERE S_TABLEID IN ('XB','DC') ORDER BY OBJECTID"));
        assertEquals("XB,小班,5;DC,调查点,3;", rows(db, "SELECT S_TABLEID, S_TABLEALIASNAME, I_TABLETYPE FROM FL_SYS_TABLE"
                + " WHERE S_TABLEID IN ('XB','DC')"));
        assertEquals("MC,名称,STRING;MJ,面积,DOUBLE;MZGUID,MZGUID,STRING;", rows(db, "SELECT S_FIELDNAME, S_FIELDALIASNAME,"
                + " S_DATATYPE FROM FL_SYS_TABLEMETADATA WHERE S_TABLEID='XB' AND S_FIELDNAME IN ('MC','MJ','MZGUID') ORDER BY I_FIELDID"));
        db.close();

        // a point saved on the new layer while the project is open keeps its geometry
        DataRow point = new DataRow("DC");
        point.setValueObject(new PointGeometry(SpatialReference.fromCode(4326), 116.39, 39.9));
        point.setValue("BH", "1");
        point.save();
        db = SQLiteDatabase.openDatabase(zdb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("1,1,1;", rows(db, "SELECT BH, GEOMETRY IS NOT NULL, length(MZGUID) > 0 FROM DC"));
        db.close();

        TableDefinition xb = DataManager.getInstance().getLayerByName("XB");
        assertNotNull(xb);
        assertNotNull(xb.getField("MJ"));
        assertNotNull(DataManager.getInstance().getLayerByName("DC").getField("BH"));

        // the chooser on 创建工程: a tap on the group tab 国家2000 lists that group's systems
        CreateMapActivity screen = Robolectric.buildActivity(CreateMapActivity.class).setup().get();
        NewProject.click(screen.findViewById(R.id.createmap_coordinatesystem_value));
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View tab = NewProject.find(chooser, "国家2000");
        int[] at = new int[2];
        tab.getLocationInWindow(at);
        assertTrue(tab.getWidth() + "x" + tab.getHeight(), tab.getWidth() > 0 && tab.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        float x = at[0] + tab.getWidth() / 2f, y = at[1] + tab.getHeight() / 2f;
        chooser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chooser.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        NewProject.settle();
        assertNotNull(NewProject.find(chooser, "国家2000经纬度"));
    }
}
