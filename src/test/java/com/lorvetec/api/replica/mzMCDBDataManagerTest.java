package com.lorvetec.api.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvetec.api.NativeLibraries;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.spatialdatabase.mzDataSource;
import com.lorvetec.api.spatialdatabase.mzDatasetVector;
import com.lorvetec.api.spatialdatabase.mzFeature;
import com.lorvetec.api.spatialdatabase.mzFieldInfo;
import com.lorvetec.api.spatialdatabase.mzFieldInfos;
import com.lorvetec.api.spatialdatabase.mzProviderManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** An increment package takes the changes made since the last one: new, changed and deleted features. */
@RunWith(RobolectricTestRunner.class)
public class mzMCDBDataManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static mzFeature point(String guid, String name) {
        mzFeature feature = new mzFeature();
        feature.setGeometry(new mzPoint(117.0, 30.0));
        feature.setValueString("MZGUID", guid);
        feature.setValueString("MC", name);
        return feature;
    }

    private static String single(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    @Test
    public void packagesChangesSinceLastPackage() throws Exception {
        NativeLibraries.loadLibraries();
        File file = new File(folder.getRoot(), "project.zdb");
        mzDataSource source = mzProviderManager.createSqliteDataSource(12, file.getPath());
        source.create();
        mzFieldInfo name = new mzFieldInfo();
        name.setFieldName("MC");
        mzFieldInfos fields = new mzFieldInfos();
        fields.addFieldInfo(name);
        mzDatasetVector layer = source.createDatasetVector(fields, "DK", "地块", 1, 4490, 0, 1);
        int first = layer.addFeature(point("g1", "甲"));
        int third = layer.addFeature(point("g3", "丁"));
        mzReplicaConnection conn = new mzReplicaConnection();
        assertTrue(conn.connect(file.getPath(), source.getInnerPointer()));
        mzMCDBDataManager dm = mzReplicaFactory.createMCDBDataManager();

        // first package: g1 and g3 as new
        File adu1 = folder.newFile("1.adu");
        assertTrue(dm.attachTables(conn, adu1.getPath(), "utmp_name"));
        assertEquals(1, dm.getOneTableClientInfo(conn, "DK", "utmp_name", mzReplicaFactory.createReplica()));
        assertTrue(dm.detachTables(conn, "utmp_name"));
        assertTrue(dm.deleteAllTableMtableState(conn, 1));

        // second package: g1 changed, g3 deleted; g2 added and deleted in between leaves nothing
        mzFeature changed = point("g1", "乙");
        changed.setId(first);
        assertTrue(layer.updateFeature(changed));
        int second = layer.addFeature(point("g2", "丙"));
        assertTrue(layer.deleteFeature(second));
        assertTrue(layer.deleteFeature(third));
        File adu2 = folder.newFile("2.adu");
        dm.attachTables(conn, adu2.getPath(), "utmp_name");
        dm.getOneTableClientInfo(conn, "DK", "utmp_name", mzReplicaFactory.createReplica());
        dm.detachTables(conn, "utmp_name");
        conn.closeConnection();
        conn.close();
        source.close();

        SQLiteDatabase one = SQLiteDatabase.openDatabase(adu1.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("甲", single(one, "SELECT MC FROM DK_A WHERE MZGUID='g1'"));
        assertEquals("2", single(one, "SELECT count(*) FROM DK_A"));
        assertEquals("0", single(one, "SELECT count(*) FROM DK_U"));
        one.close();
        SQLiteDatabase two = SQLiteDatabase.openDatabase(adu2.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("乙", single(two, "SELECT MC FROM DK_U WHERE MZGUID='g1'"));
        assertEquals("0", single(two, "SELECT count(*) FROM DK_A"));
        assertEquals("g3", single(two, "SELECT group_concat(MZGUID) FROM DK_D"));
        two.close();
    }
}
