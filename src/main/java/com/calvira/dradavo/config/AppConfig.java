/*
 * Holds process-wide settings in one instance, created eagerly and reached through getInstance().
 * Every caller reads and changes the same fields, so a value set anywhere is what every later
 * getter returns. Until a setter runs, these defaults apply: the service name and REST path as
 * initialised, a null token, a poll interval and retry count of 1, and all three flags false.
 */
package com.calvira.dradavo.config;

/**
 * 配置类
 */
public class AppConfig {
    /**
     * Created when the class loads. The private constructor keeps this the only instance.
     */
    private static AppConfig instance = new AppConfig();

    private String serviceName = "CZLH";
    private String restPath = "geoLocation/rest";
    private String token;
    /**
     * debugMode, offlineMode and verbose have getters but no setters, so nothing in this class
     * moves them off false.
     */
    private boolean debugMode = false;
    private boolean offlineMode = false;
    private boolean verbose = false;
    private int pollInterval = 1;
    private int maxRetries = 1;

    private AppConfig() {
        // do nothing
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setRestPath(String restPath) {
        this.restPath = restPath;
    }

    public void setUploadParams(UploadParams uploadParams) {
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRestPath() {
        return restPath;
    }

    public String getToken() {
        return token;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public int getPollInterval() {
        return pollInterval;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public void setDensity(double density) {

    }
}
