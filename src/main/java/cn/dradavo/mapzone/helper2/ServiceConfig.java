/*
 * Builds service URLs from values stored in MapSettings: the transport protocol, service IP,
 * project and data project, with AppConfig's poll interval choosing the path layout. The setters
 * write the IP and data project back to the same store, so the getters return whatever was last
 * saved. The key fields are mutable statics. Reassigning one changes which stored entry every
 * getter and setter uses.
 */
package cn.dradavo.mapzone.helper2;

import android.text.TextUtils;

import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.util.MapSettings;

import java.io.File;
import java.util.HashMap;

public class ServiceConfig {
    static {
        new HashMap<>();
    }

    public static int serviceType = 0;
    public static int state = 0;
    public static String projectName = "";
    public static String defaultServiceName = "AppService";
    public static boolean enabled = true;

    static {
        // Font display names and their font files; not used further
        String[] fontNames = {"\u5fae\u8f6f\u96c5\u9ed1", "\u5b8b\u4f53", "\u5fae\u8f6f\u7b80\u96b6\u4e66"};
        String[] fontFiles = {"wryh.ttf", "st.ttf", "wrjls.ttf"};
    }

    public static final String SEPARATOR = File.separator;
    public static String projectKey = "GET_PROJECT";
    public static String serviceIpKey = "GET_SERVICE_IP";
    public static String baseUrl = "http://data-service.example/platform/AppService/";
    public static String dataProjectKey = "GET_DATA_PROJECT";

    public ServiceConfig() {
    }

    public static String getServiceUrl() {
        int pollInterval = AppConfig.getInstance().getPollInterval();
        String protocol = MapSettings.getInstanceNoContext().getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL");
        // Mode 3 addresses the stored data project instead of the default AppService
        if (pollInterval == 3) {
            return TextUtils.isEmpty(getProject()) ? protocol + "://" + getServiceIp() + "/" + getDataProject() + "/" : protocol + "://" + getServiceIp() + "/dataservice/" + getDataProject() + "/";
        } else {
            return TextUtils.isEmpty(getProject()) ? protocol + "://" + getServiceIp() + "/AppService/" : protocol + "://" + getServiceIp() + "/dataservice/AppService/";
        }
    }

    public static String getProjectServiceUrl() {
        int pollInterval = AppConfig.getInstance().getPollInterval();
        String protocol = MapSettings.getInstanceNoContext().getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL");
        if (pollInterval == 3) {
            return TextUtils.isEmpty(getProject()) ? protocol + "://" + getServiceIp() + "/" + getDataProject() + "/" : protocol + "://" + getServiceIp() + "/" + getProject() + "/" + getDataProject() + "/";
        } else {
            return TextUtils.isEmpty(getProject()) ? protocol + "://" + getServiceIp() + "/AppService/" : protocol + "://" + getServiceIp() + "/" + getProject() + "/AppService/";
        }
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getProject() {
        return MapSettings.getInstanceNoContext().getStoredString(projectKey);
    }

    /**
     * A null or empty stored value becomes an empty string, so the URL builders concatenate
     * nothing here instead of the text null.
     */
    public static String getServiceIp() {
        String serviceIp = MapSettings.getInstanceNoContext().getStoredString(serviceIpKey);
        if (TextUtils.isEmpty(serviceIp)) {
            serviceIp = "";
        }

        return serviceIp;
    }

    public static String getDataProject() {
        return MapSettings.getInstanceNoContext().getStoredString(dataProjectKey);
    }

    public static void setServiceIp(String url) {
        MapSettings.getInstanceNoContext().saveString(serviceIpKey, url);
    }

    /**
     * The placeholder name project_data, null and the empty string are all stored as AppService.
     * getDataProject then returns the same segment the non-3 layout uses.
     */
    public static void setDataProject(String projectName) {
        if ("project_data".equals(projectName) || TextUtils.isEmpty(projectName)) {
            projectName = "AppService";
        }

        MapSettings.getInstanceNoContext().saveString(dataProjectKey, projectName);
    }
}
