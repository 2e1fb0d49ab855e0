/*
 * Lets screens other than the main one open or close a project. Opening resolves a path to its
 * .mzmap document through ProjectDataChecker. It then broadcasts OPEN_ACTION with the path and two
 * flags for the main screen to handle, and finishes every other activity. Closing saves the map,
 * runs the backup into an error list, unloads the map, and closes and clears every cached data
 * source.
 */
package cn.dradavo.mapzone.helper2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.gis.layer.DataSource;
import app.mapzone.document.MapDocumentManager;
import app.session.SessionCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 从其它页面打开/关闭工程：打开请求以广播发给主界面(主界面持有 ProjectOpener)
 */
public class ProjectSwitcher {
    public static final String OPEN_ACTION = "cn.dradavo.mapzone.OPEN_PROJECT";
    public static final String EXTRA_MZMAP_PATH = "mzmapPath";
    public static final String EXTRA_NEW_PROJECT = "isOpenNewProject";
    public static final String EXTRA_CHECK = "isUpgradeZdb";

    /**
     * 请主界面打开地图文档
     */
    public static void sendOpenBroadcast(Context context, String mzmapPath, boolean isOpenNewProject) {
        // Broadcasts the given document path directly, without the directory lookup, and always
        // sets the check flag to true.
        sendOpen(context, mzmapPath, isOpenNewProject, true);
    }

    /**
     * The three extras are the contract with the receiver: the path under EXTRA_MZMAP_PATH, the
     * new-project flag under EXTRA_NEW_PROJECT and the check flag under EXTRA_CHECK.
     */
    private static void sendOpen(Context context, String mzmapPath, boolean isOpenNewProject, boolean check) {
        MzLog.logDebug("请求打开工程 : " + mzmapPath);
        Intent intent = new Intent(OPEN_ACTION);
        intent.putExtra(EXTRA_MZMAP_PATH, mzmapPath);
        intent.putExtra(EXTRA_NEW_PROJECT, isOpenNewProject);
        intent.putExtra(EXTRA_CHECK, check);
        context.sendBroadcast(intent);
    }

    /**
     * 检查并打开工程：path 为工程目录或目录中的文件, 回到主界面打开
     */
    public static void verifyProject(Context context, String path) {
        // This is the only directory-based open that sets the check flag, and it always sends
        // isOpenNewProject as false.
        openDir(context, path, true);
    }

    /**
     * 关闭当前打开的工程(之后可删除其文件)
     */
    public static void verifyProject(Context context, MapControl mapControl) {
        // Closes the current project through collectProjectErrors and discards the returned backup
        // errors.
        collectProjectErrors(context, mapControl);
    }

    /**
     * openProject and openMapPath behave identically: both open the directory without the check
     * flag.
     */
    public static void openProject(Context context, String projectDir) {
        openDir(context, projectDir, false);
    }

    public static void openMapPath(Context context, String projectDir) {
        openDir(context, projectDir, false);
    }

    private static void openDir(Context context, String path, boolean check) {
        File file = new File(path);
        // A file path is reduced to its parent folder, so passing the .mzmap itself or any other
        // file in the project resolves to the same directory.
        String dir = file.isDirectory() ? file.getAbsolutePath() : file.getParent();
        String mzmapPath = ProjectDataChecker.getMzmapPath(dir);
        // When no document is found, the user sees the directory in a dialog, and nothing is
        // broadcast or finished.
        if (TextUtils.isEmpty(mzmapPath)) {
            DialogUtils.showMessageDialog(context, "工程目录下没有地图文档(.mzmap)：" + dir);
            return;
        }
        sendOpen(context, mzmapPath, false, check);
        // Other activities are finished only after the open request has been sent, which returns
        // the user to the main screen.
        MapzoneApplication.getInstance().finishActivitiesExceptMain();
    }

    /**
     * 关闭当前工程：保存地图文档, 关闭时自动备份, 卸载地图并关闭数据源。返回备份中的错误
     */
    public static List<CheckError> collectProjectErrors(Context context, MapControl mapControl) {
        List<CheckError> errors = new ArrayList<>();
        String zdbPath = MapSettings.getInstanceNoContext().getStringOrDefault("ZDBPATH", "");
        // Save, backup and unload run only when there is a map control and the ZDBPATH file
        // exists; otherwise the error list stays empty.
        if (mapControl != null && !TextUtils.isEmpty(zdbPath) && new File(zdbPath).exists()) {
            MapDocumentManager.getInstance(context).saveCurrentMap(mapControl);
            AutoBackup.getInstance().runBackup(context, zdbPath, errors, true);
            mapControl.unloadMap();
        }
        // Iterates over a copy of the cached layers, so the cache's own list is not walked while
        // sources are closed.
        List<DataSource> sources = new ArrayList<>(SessionCache.getInstance().getLayers());
        for (DataSource source : sources) {
            source.close();
        }
        // The cache is cleared even when no map was loaded, so no data source stays registered
        // after a close.
        SessionCache.getInstance().clear();
        return errors;
    }
}
