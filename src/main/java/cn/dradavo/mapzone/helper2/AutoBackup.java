/*
 * Backs up a project in two steps. First, AutoBackupManager backs up the data source when the
 * close or open setting allows it. Then MapDocumentManager backs up the matching .mzmap map file,
 * which sits next to a .zdb source and is found by name prefix. One shared instance is created
 * lazily with double-checked locking.
 */
package cn.dradavo.mapzone.helper2;

import android.content.Context;
import android.text.TextUtils;

import cn.dradavo.mapzone.config.APPConfiguration;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import cn.dradavo.mapzone.helper2.CheckError;
import app.mapzone.document.MapDocumentManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

/**
 * 自动备份管理器
 *
 */
public class AutoBackup {
    /**
     * Volatile so that a thread seeing a non-null value in getInstance's first check also sees a
     * fully built instance.
     */
    private static volatile AutoBackup instance = null;

    private AutoBackup() {
    }

    public static AutoBackup getInstance() {
        if (instance == null) {
            synchronized (AutoBackup.class) {
                if (instance == null) {
                    instance = new AutoBackup();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false if an enabled data backup returns non-zero or no map file is found; otherwise
     * it returns the map file backup's result. When the setting for the case is off, the data step
     * is skipped but the map file is still backed up. On close the setting defaults to true; on
     * open it defaults to the project configuration value.
     */
    public boolean runBackup(Context context, String geoSourcePath, List<CheckError> checkErrorList, boolean isClose) {
        MzLog.logDebug("自动备份工程");
        MapSettings mapSettings = MapSettings.getInstanceNoContext();
        if (isClose && mapSettings.getBooleanSettingOrDefault("autobackup_is_close_data", true)) {
            if (AutoBackupManager.getInstance().backup(geoSourcePath, checkErrorList, isClose) != 0) {
                return false;
            }
        } else if (!isClose && mapSettings.getBooleanSettingOrDefault("autobackup_is_open_data",
                APPConfiguration.ProjectConfig.defaultUseAutoBackupZdb)) {
            if (AutoBackupManager.getInstance().backup(geoSourcePath, checkErrorList, isClose) != 0) {
                return false;
            }
        }

        String mapPath = findMzmapPath(geoSourcePath);
        if (TextUtils.isEmpty(mapPath)) {
            return false;
        }

        return MapDocumentManager.getInstance(context).backupMapFile(mapPath);
    }

    /**
     * A path not ending in .zdb is returned unchanged. A .zdb with no matching map file gives an
     * empty string. An exception keeps the original path.
     */
    private String findMzmapPath(String projectPath) {
        String mapPath = projectPath;

        if (projectPath.toLowerCase().endsWith(".zdb")) {
            try {
                File zdbFile = new File(projectPath);
                String name = zdbFile.getName();
                // Drops the three extension letters but keeps the dot, so Forest.zdb gives the
                // prefix forest., which matches forest.mzmap.
                final String mapName = name.toLowerCase().substring(0, name.length() - 3);

                FilenameFilter fileter = new FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".mzmap") && name.toLowerCase().startsWith(mapName);
                    }
                };

                String[] names = zdbFile.getParentFile().list(fileter);

                if (names != null && names.length > 0) {
                    // Takes the first match, and File.list does not guarantee any order when
                    // several files share the prefix.
                    mapPath = new File(projectPath).getParent() + File.separator + names[0];
                } else
                    mapPath = "";

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mapPath;
    }

}
