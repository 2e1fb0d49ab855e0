/*
 * Robolectric tests that drive the app through the NewProject helper: each test creates a project,
 * finds views by their text, clicks them and waits with await for results that background work
 * shows later. Closing and reopening a project stands in for an app restart. The project field
 * holds whichever NewProject is current, and the @After method closes it and clears the static
 * login state, so each test starts from a closed project and no signed-in user.
 */
package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.util.MapSettings;
import com.draderio.layer.config.DataManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import app.layer.render.Selectable;

/**
 * A project made with the app is listed under 数据 after a restart, opens from there, and its page
 * (图层 → 工程属性) shows its name, coordinate system and layers; 数据备份 on that page writes the project's .back file.
 * A start after the project's folder was deleted tells so once, not at every later start.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectPropertyActivityTest {
    private NewProject project;

    @After
    public void close() {
        project.close();
        // LoginSet.userLogin is static, so a token set by the sync test would otherwise stay for
        // the tests that follow in the same process.
        LoginSet.userLogin.setLoginInfo(null);
    }

    @Test
    public void madeProjectIsListedOpensAndShowsItsProperties() throws Exception {
        project = NewProject.create("样地");
        project.close();
        // reopen returns a new NewProject for the restarted app; keeping the old one would leave
        // the @After closing an instance that is already closed.
        project = NewProject.reopen(project);
        // the main screen started again offers the last project (打开数据); the user picks it from the project list instead
        NewProject.click(NewProject.find(NewProject.find("打开数据").getRootView(), "取消"));
        NewProject.await("the question gone", () -> !NewProject.shows("打开数据"));
        // Canceling the 打开数据 question must leave no project open, so the later open from the data
        // list is what loads it.
        assertFalse("取消 opened the project", DataManager.getInstance().isProjectOpen());

        NewProject.click(project.main.get().findViewById(R.id.btn_data_main_activity));
        MapManageActivity data = NewProject.next(MapManageActivity.class).get();
        NewProject.click(NewProject.find(data.getWindow().getDecorView(), "样地"));
        // The opened database is the .zdb named after the project folder, here 样地.zdb inside the
        // 样地 folder.
        NewProject.opened(new File(project.folder, "样地.zdb").getPath());

        NewProject.click(project.main.get().findViewById(R.id.btn_layers_main_activity));
        View tool = NewProject.top("工程属性");
        Rect shown = new Rect();
        tool.getGlobalVisibleRect(shown);
        // The row must be visible for at least 40 dp: at density 1.0 that is 40 px, at density 2.0
        // it is 80 px. A row clipped by the panel would fail here even though it can be found and
        // clicked.
        assertTrue("工程属性 shows " + shown.height() + " px", shown.height() >= 40 * tool.getResources().getDisplayMetrics().density);
        NewProject.click(tool);
        View page = NewProject.next(ProjectPropertyActivity.class).get().getWindow().getDecorView();
        // The page fills in the background, so the coordinate system text marks it as loaded
        // before its other texts are read.
        NewProject.await("the page filled", () -> MapProjectFixture.texts(page).contains("WGS84坐标系 经纬度"));
        String texts = MapProjectFixture.texts(page);
        assertTrue(texts, texts.contains("样地"));
        ListView layers = page.findViewById(R.id.ditushuxing_layer_drag_listview);
        // Waiting for exactly two rows covers the adapter being set before its rows are added; the
        // new project has these two layers, with 小班 first.
        NewProject.await("the page's layers", () -> layers.getAdapter() != null && layers.getAdapter().getCount() == 2);
        assertEquals("小班", ((Selectable) layers.getAdapter().getItem(0)).getLabel());
        assertEquals("调查点", ((Selectable) layers.getAdapter().getItem(1)).getLabel());
    }

    @Test
    public void openingWithTheSharedStorageUnmountedTellsTheBackupFailed() throws Exception {
        project = NewProject.create("样地");
        // the automatic backup on opening is on, and the shared storage is unmounted; the project is opened again
        MapSettings.getInstanceNoContext().saveBoolean("autobackup_is_open_data", true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ProjectSwitcher.openProject(project.main.get(), project.folder.getPath());
        // The test matches the dialog's text only; this message is what the app shows when the
        // backup fails with the storage unmounted.
        NewProject.await("the backup's error", () -> ShadowDialog.getLatestDialog() != null
                && MapProjectFixture.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("设备剩余存储空间不足"));
    }

    @Test
    public void syncOfAProjectNamedWithoutAHyphenOpensTheSyncDialog() throws Exception {
        project = NewProject.create("样地");
        LoginInfo signedIn = new LoginInfo();
        // Any non-null token makes the user count as signed in for 数据同步; the @After clears it.
        signedIn.setToken("token");
        LoginSet.userLogin.setLoginInfo(signedIn);
        MapSettings.getInstanceNoContext().saveBoolean("isClickCheckBox", true); // the tip before a transfer turned off
        ActivityController<ProjectPropertyActivity> page = Robolectric.buildActivity(ProjectPropertyActivity.class).setup();
        NewProject.click(NewProject.find(page.get().getWindow().getDecorView(), "数据同步"));
        NewProject.click(NewProject.top("更新数据"));
        // a project made on the device has no plan file: the sync dialog says it can't sync
        NewProject.top("数据同步出错");
    }

    @Test
    public void deletedProjectIsToldOfAtTheNextStartOnly() throws Exception {
        project = NewProject.create("样地");
        project.close();
        // the user deletes the project's folder while the app is closed
        Files.walk(project.folder.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        project = NewProject.reopen(project);
        assertTrue("the start after the deletion tells of it", ShadowToast.showedToast("上次加载的数据已被删除"));
        project.close();
        // Resetting clears the first start's toast, so the check below sees only toasts from the
        // later start.
        ShadowToast.reset();
        project = NewProject.reopen(project);
        assertFalse("a later start tells of it again", ShadowToast.showedToast("上次加载的数据已被删除"));
    }

    @Test
    public void backupOnTheProjectPageWritesTheBackFile() throws Exception {
        project = NewProject.create("样地");
        ActivityController<ProjectPropertyActivity> page = Robolectric.buildActivity(ProjectPropertyActivity.class).setup();
        NewProject.click(NewProject.find(page.get().getWindow().getDecorView(), "数据备份"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        NewProject.click(NewProject.find(dialog.getWindow().getDecorView(), "备份到内部存储"));
        NewProject.click(NewProject.find(dialog.getWindow().getDecorView(), "确定"));

        File backups = new File(MapSettings.getInstanceNoContext().getBaseDir(), "备份/样地");
        // The wait only needs some .back entry; the assertion below then checks its full name.
        // Joining the entries with commas lets one pattern match any of them.
        NewProject.await("the .back file", () -> backups.list() != null && String.join(",", backups.list()).contains(".back"));
        // The name must be 数据备份_ followed by exactly 14 digits and .back.
        assertTrue(String.join(",", backups.list()), String.join(",", backups.list()).matches(".*数据备份_\\d{14}\\.back.*"));
    }

    @Test
    public void backupStillWorksWithAnEmptyAttachmentList() throws Exception {
        project = NewProject.create("样地");
        // an earlier backup's attachment list that a failed write left empty
        File backups = new File(MapSettings.getInstanceNoContext().getBackupDir(), "样地");
        backups.mkdirs();
        // createNewFile leaves a zero-length list, the state a failed earlier write leaves behind;
        // the backup has to read it without failing.
        new File(backups, "附件名称列表.list").createNewFile();
        ActivityController<ProjectPropertyActivity> page = Robolectric.buildActivity(ProjectPropertyActivity.class).setup();
        NewProject.click(NewProject.find(page.get().getWindow().getDecorView(), "数据备份"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        NewProject.click(NewProject.find(dialog.getWindow().getDecorView(), "备份到内部存储"));
        NewProject.click(NewProject.find(dialog.getWindow().getDecorView(), "确定"));
        // Success is judged by the 备份成功 text appearing; the file check after it runs only once
        // that message shows.
        NewProject.await("备份成功", () -> NewProject.shows("备份成功"));
        assertTrue(String.join(",", backups.list()), String.join(",", backups.list()).contains(".back"));
    }
}
