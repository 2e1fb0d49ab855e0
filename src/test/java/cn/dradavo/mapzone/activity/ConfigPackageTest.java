/*
 * Exports the project's configuration and applies it back. A dictionary row is put into the
 * project database and a package is exported from 数据配置导出 under a version typed key by key. Then
 * every dictionary row is deleted and the package is picked through 数据配置更新. The row and the map
 * document must be there afterwards.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.util.MapSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The project's configuration (map document, dictionaries, checks) is exported as a package on 数据配置导出
 * under the version typed;
 * after the dictionaries are lost, the package applied on 数据配置更新 brings them back.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigPackageTest {
    /**
     * Opened at the start of the test and released by close(), which JUnit runs after it.
     */
    private ProjectPage page;

    @After
    public void close() {
        page.close();
    }

    /**
     * Opens the project's .zdb read-write (flag 0) for one statement and closes it again, so each
     * write reaches the file before the app reads it.
     */
    private void exec(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(page.project.folder, "林场.zdb").getPath(), null, 0);
        db.execSQL(sql);
        db.close();
    }

    @Test
    public void exportedPackageIsAppliedBack() throws Exception {
        page = ProjectPage.open("林场");
        exec("INSERT INTO FL_SYS_BACKUPDICTS(I_ID,I_PARID,C_CODE,C_DESCRIBE,I_JB,I_ISUSED,I_ISEDIT,I_BH,C_DOMAINNAME)"
                + " VALUES(101,0,'011','乔木林地',1,1,1,1,'地类')");

        ExportDataConfigActivity export = page.tool("数据配置导出", ExportDataConfigActivity.class).get();
        // the version typed on the field's keyboard: whole numbers only, as the update reads them (mzupdateconfig_0_101.xml)
        EditText version = export.findViewById(R.id.export_config_version);
        // Each character becomes the virtual keyboard's key events, so the field handles them as
        // typing rather than as setText. "1.0.1" must come out as the file suffix _101.mzz, so the
        // dots are dropped.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("1.0.1".toCharArray())) {
            version.dispatchKeyEvent(key);
        }
        NewProject.click(NewProject.find(export.getWindow().getDecorView(), "导出"));
        assertEquals("导出成功", ProjectPage.toast("导出成功"));
        // Only names ending in _101.mzz are kept, so exactly one match means one package for this
        // version.
        File[] packages = new File(MapSettings.getInstanceNoContext().getBaseDir(), "数据配置导出/林场")
                .listFiles((dir, name) -> name.endsWith("_101.mzz"));
        assertEquals(1, packages.length);

        // With the table empty, only the package can bring the row back.
        exec("DELETE FROM FL_SYS_BACKUPDICTS");
        View update = page.tool("数据配置更新", ImportUpdateConfigAcvity.class).get().getWindow().getDecorView();
        // The file picker is walked one entry per level, ending with the package's own file name.
        ProjectPage.pickFile(update, "Mapzone");
        ProjectPage.pickFile(update, "数据配置导出");
        ProjectPage.pickFile(update, "林场");
        ProjectPage.pickFile(update, packages[0].getName());
        NewProject.click(NewProject.top("确定"));
        // If the toast never shows, the popup's texts become the failure message.
        assertEquals(ProjectPage.texts(NewProject.popupRoot()), "数据配置更新成功", ProjectPage.toast("数据配置更新成功"));
        assertEquals("011,乔木林地,地类;", page.rows("SELECT C_CODE, C_DESCRIBE, C_DOMAINNAME FROM FL_SYS_BACKUPDICTS"));
        assertTrue(new File(page.project.folder, "林场.mzmap").isFile());
    }
}
