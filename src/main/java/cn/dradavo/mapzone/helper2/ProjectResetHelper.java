/*
 * Clears the remembered current project so it is not opened automatically at startup. The XML
 * path, the project name and the ZDBPATH setting are all blanked, and the shared ProjectState step
 * goes back to 0.
 */
package cn.dradavo.mapzone.helper2;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

/**
 * 工程打不开时清除记录的当前工程，启动时不再自动打开它
 */
public class ProjectResetHelper {

    public static void reset(String dataPath) {
        MzLog.logDebug("重置当前工程 : " + dataPath);
        MapSettings settings = MapSettings.getInstanceNoContext();
        settings.setXmlPath("");
        settings.setProject("");
        settings.saveString("ZDBPATH", "");
        ProjectState.getInstance().setStep(0);
    }
}
