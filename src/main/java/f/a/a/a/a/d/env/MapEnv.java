/*
 * Static wrapper around one environment object, created when the class loads and shared by every
 * call; each method passes a single value to it or reads one back.
 */
package f.a.a.a.a.d.env;

import com.lorvetec.api.foundation.mzEnviroment;

public class MapEnv {
    private static mzEnviroment env = new mzEnviroment();

    public static void setSetting(String configFilePath) {
        env.setSpatialReferenceConfigFilePath(configFilePath);
    }

    public static void removeSetting(String configFilePath) {
        env.setDataBackupPath(configFilePath);
    }

    public static String getSetting() {
        return env.getVersion();
    }
}
