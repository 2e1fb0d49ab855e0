package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.wiget.ToolItem;

import com.draderio.layer.config.DataManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 9: on 数据接收 a data package from the desktop (its tables as JSON in data.zip, the map document in
 * configFile.zip) becomes a new project, which the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivePackageTest {
    private ActivityController<MainActivity> main;

    @After
    public void close() {
        main.pause().stop().destroy();
        DataManager.getInstance().close();
    }

    @Test
    public void packageBecomesAnOpenProject() throws Exception {
        main = NewProject.startMain();
        Robolectric.buildActivity(StartActivity.class).setup();
        NewProject.settle();
        ProjectPage.put("package", "林场数据.zip");

        ActivityController<MapManageActivity> projects = Robolectric.buildActivity(MapManageActivity.class).setup();
        NewProject.settle();
        GridView tools = projects.get().findViewById(R.id.gv_tool_box_project_manager_fragment);
        for (int i = 0; i < tools.getAdapter().getCount(); i++) {
            if ("数据接收".equals(((ToolItem) tools.getAdapter().getItem(i)).getName())) {
                tools.performItemClick(null, i, i);
            }
        }
        View files = NewProject.next(ZipSelectActivity.class).get().getWindow().getDecorView();
        ProjectPage.pickFile(files, "package");
        ProjectPage.pickFile(files, "林场数据.zip");
        for (int i = 0; i < 100 && !String.valueOf(DataManager.getInstance().getDbPath()).contains("林场数据"); i++) {
            NewProject.settle();
        }
        String zdb = DataManager.getInstance().getDbPath();
        assertTrue(zdb, zdb.contains("林场数据") && DataManager.getInstance().isProjectOpen());
        assertTrue(DataManager.getInstance().getLayerByName("XB") != null);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(zdb, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT count(*) FROM XB WHERE DL='乔木林地' AND GEOMETRY IS NOT NULL", null);
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();
        db.close();
    }
}
