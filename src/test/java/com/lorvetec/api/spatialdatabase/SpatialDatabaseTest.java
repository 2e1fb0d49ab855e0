package com.lorvetec.api.spatialdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvetec.api.NativeLibraries;
import com.lorvetec.api.geometry.mzEnvelope;
import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzRing;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A project database: new file, polygon layer with a text field, features written, queried and measured. */
@RunWith(RobolectricTestRunner.class)
public class SpatialDatabaseTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void loadLibraries() {
        NativeLibraries.loadLibraries();
    }

    /** A square of side d degrees at (x, y), in CGCS2000 (4490). */
    private static mzFeature square(double x, double y, double d, String name) {
        mzRing ring = new mzRing();
        ring.addPoint(x, y);
        ring.addPoint(x + d, y);
        ring.addPoint(x + d, y + d);
        ring.addPoint(x, y + d);
        mzPolygon polygon = new mzPolygon();
        polygon.addRing(ring);
        polygon.setSrid(4490);
        mzFeature feature = new mzFeature();
        feature.setGeometry(polygon);
        feature.setValueString("MC", name);
        return feature;
    }

    /** A polygon layer XB with a text field MC in a new project database. */
    private static mzDatasetVector newLayer(mzDataSource source) {
        mzFieldInfo name = new mzFieldInfo();
        name.setFieldName("MC");
        name.setFieldAliasName("名称");
        name.setFieldType(10);
        name.setFieldSize(50);
        mzFieldInfos fields = new mzFieldInfos();
        fields.addFieldInfo(name);
        return source.createDatasetVector(fields, "XB", "小班", 7, 4490, 2, 1);
    }

    @Test
    public void createsLayerWritesQueriesAndMeasures() {
        File file = new File(folder.getRoot(), "project.zdb");
        mzDataSource source = mzProviderManager.createSqliteDataSource(12, file.getPath());
        assertTrue(file.exists());
        assertTrue(source.create());
        mzDatasetVector layer = newLayer(source);
        assertEquals(5, layer.getType());

        int first = layer.addFeature(square(117.0, 30.0, 0.01, "甲"));
        int second = layer.addFeature(square(117.05, 30.0, 0.02, "乙"));
        assertEquals(first + 1, second);

        // only the first square meets the query bounds
        mzQueryDef query = new mzQueryDef();
        query.setSpatialFilter(1);
        query.setBounds(new mzEnvelope(116.9, 29.9, 117.02, 30.1));
        mzFeatureCursor cursor = layer.query(query, 0);
        assertFalse(cursor.isEof());
        assertEquals(first, cursor.getId());
        mzGeometry geometry = cursor.getGeometry();
        assertEquals(4490, geometry.getSrid());
        mzPolygon polygon = (mzPolygon) geometry;
        assertEquals(1e-4, polygon.getArea(), 1e-12);
        // 0.01 x 0.01 degrees at 30N is about 1108.6 m x 964.9 m in the Gauss-Kruger zone
        assertEquals(1.0697e6, polygon.getAreaAt(6), 0.002e6);
        assertFalse(cursor.moveFirst());
        assertTrue(cursor.isEof());
        cursor.close();

        mzFeatureCursor all = layer.query(new mzQueryDef(), 0);
        int count = 0;
        for (; !all.isEof(); all.moveFirst())
            count++;
        all.close();
        assertEquals(2, count);

        assertTrue(layer.deleteFeature(first));
        assertFalse(layer.deleteFeature(first));
        source.close();

        // reopened through a connection, as a project is opened
        mzDsConnInfo info = new mzDsConnInfo();
        info.setType(1);
        info.setServer(file.getPath());
        mzDataSource reopened = mzProviderManager.createDataSource(12, info);
        assertTrue(reopened.open());
        assertEquals(1, reopened.getDatasetCount());
        mzDatasetVector again = reopened.getDatasetByIndex(0);
        assertEquals("XB", again.getName());
        assertEquals(4490, again.getSrid());
        mzFeature feature = again.getFeature(second);
        assertNotNull(feature);
        assertEquals(4e-4, ((mzPolygon) feature.getGeometry()).getArea(), 1e-12);
        reopened.close();

        // and Android's own SQLite reads the same file
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor rows = db.rawQuery("SELECT MC FROM XB", null);
        assertTrue(rows.moveToFirst());
        assertEquals("乙", rows.getString(0));
        assertEquals(1, rows.getCount());
        rows.close();
        Cursor meta = db.rawQuery("SELECT L_TYPE, L_SRID FROM FL_SYS_GEODATASET WHERE S_TABLE_NAME='XB'", null);
        assertTrue(meta.moveToFirst());
        assertTrue(meta.getString(0).contains("POLYGON"));
        meta.close();
        db.close();
    }

    @Test
    public void exportsAndImportsShapefiles() {
        File file = new File(folder.getRoot(), "project.zdb");
        mzDataSource source = mzProviderManager.createSqliteDataSource(12, file.getPath());
        source.create();
        mzDatasetVector layer = newLayer(source);
        layer.addFeature(square(117.0, 30.0, 0.01, "甲"));
        layer.addFeature(square(117.05, 30.0, 0.02, "乙"));
        long db = source.getInnerPointer();

        String dir = folder.getRoot().getPath();
        assertEquals(0, mzShapeIO.zdbPointerToShape(db, "XB", dir, "xb", "where MC='乙'", true));
        for (String ext : new String[] { ".shp", ".shx", ".dbf", ".prj", ".cpg" })
            assertTrue(ext, new File(dir, "xb" + ext).exists());

        assertEquals(0, mzShapeIO.shapeToZdbPointer(dir + "/xb.shp", db, "XB2", "导入", 4490, 2, ""));
        assertTrue(source.open());
        mzDatasetVector imported = source.getDatasetByIndex(1);
        assertEquals("XB2", imported.getName());
        mzFeatureCursor cursor = imported.query(new mzQueryDef(), 0);
        assertEquals(4e-4, ((mzMultiPolygon) cursor.getGeometry()).getArea(), 1e-12);
        assertFalse(cursor.moveFirst());
        cursor.close();

        // a polygon shapefile into a point layer, and a missing file
        mzFieldInfos none = new mzFieldInfos();
        source.createDatasetVector(none, "POINTS", "点", 1, 4490, 0, 1);
        assertEquals(9, mzShapeIO.shapeToZdbPointer(dir + "/xb.shp", db, "POINTS", "点", 4490, 2, ""));
        assertEquals(1, mzShapeIO.shapeToZdbPointer(dir + "/none.shp", db, "XB3", "无", 4490, 2, ""));
        source.close();

        SQLiteDatabase android = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor rows = android.rawQuery("SELECT MC FROM XB2", null);
        assertTrue(rows.moveToFirst());
        assertEquals("乙", rows.getString(0));
        assertEquals(1, rows.getCount());
        rows.close();
        android.close();
    }
}
