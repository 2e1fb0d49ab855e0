package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.os.Environment;
import android.widget.GridView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.wiget.ToolItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The project page (工程属性) of a project made with {@link NewProject}, after the launch screen has read the app's
 * configuration, and its toolbox.
 */
final class ProjectPage {
    final NewProject project;
    final ActivityController<ProjectPropertyActivity> page;

    private ProjectPage(NewProject project, ActivityController<ProjectPropertyActivity> page) {
        this.project = project;
        this.page = page;
    }

    static ProjectPage open(String name) throws Exception {
        NewProject project = NewProject.create(name);
        // the launch screen reads the app's function list and settings (the main screen it then asks for is up already)
        Robolectric.buildActivity(StartActivity.class).setup();
        NewProject.settle();
        ActivityController<ProjectPropertyActivity> page = Robolectric.buildActivity(ProjectPropertyActivity.class).setup();
        NewProject.settle();
        return new ProjectPage(project, page);
    }

    /** taps a toolbox item of the project page and returns the screen it opens */
    <T extends Activity> ActivityController<T> tool(String name, Class<T> opens) throws Exception {
        tool(name);
        return NewProject.next(opens);
    }

    void tool(String name) throws Exception {
        GridView grid = page.get().findViewById(R.id.gv_tool_box_project_property_activity);
        int[] at = {-1};
        NewProject.await("a tool " + name, () -> {
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                if (name.equals(((ToolItem) grid.getAdapter().getItem(i)).getName())) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        grid.performItemClick(null, at[0], at[0]);
        NewProject.settle();
    }

    /** picks a row of a file browser (openzdb_list) by the file's name, as a tap on it does */
    static void pickFile(android.view.View root, String name) throws Exception {
        android.widget.ListView list = root.findViewById(R.id.file_list);
        int[] at = {-1};
        NewProject.await("a file " + name, () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (name.equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("name"))) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        Thread.sleep(com.calvira.dradavo.common.DelayConfig.defaultDelay); // a user's taps are this far apart
        list.performItemClick(null, at[0], at[0]);
        NewProject.settle();
    }

    /** rows of a query on the project database, "a,b;" each */
    String rows(String sql) {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                new File(project.folder, project.folder.getName() + ".zdb").getPath(), null, 0);
        StringBuilder sb = new StringBuilder();
        android.database.Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                sb.append(i == 0 ? "" : ",").append(c.getString(i));
            }
            sb.append(";");
        }
        c.close();
        db.close();
        return sb.toString();
    }

    /** waits for a background task to show this toast and returns the latest toast's text; the next call waits for a new one */
    static String toast(String expected) throws Exception {
        try {
            NewProject.await("a toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            // the test's assertion shows what came instead
        }
        String shown = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return shown;
    }

    /** the texts a window shows, "|" between them (for a failure's message) */
    static String texts(android.view.View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.widget.TextView) {
            sb.append(((android.widget.TextView) v).getText()).append('|');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** copies test resources (folder/name) to the shared storage under the same folder */
    static File put(String folder, String... names) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        for (String n : names) {
            try (InputStream in = ProjectPage.class.getClassLoader().getResourceAsStream(folder + "/" + n)) {
                Files.copy(in, new File(dir, n).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dir;
    }

    void close() {
        page.pause().stop().destroy();
        project.close();
    }
}
