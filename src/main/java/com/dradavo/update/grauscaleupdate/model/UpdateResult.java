/*
 * Value holder for the outcome of an update check, filled once through the constructor. Only the
 * new version, the update text and the force flag have getters.
 */
package com.dradavo.update.grauscaleupdate.model;

/**
 * 检查更新的结果
 */
public class UpdateResult {
    private boolean needUpdate;
    private String downloadUrl;
    private String newVersion;
    private String updateInfo;
    private boolean forceUpdate;

    public UpdateResult(boolean needUpdate, String downloadUrl, String newVersion, String updateInfo, boolean forceUpdate) {
        this.needUpdate = needUpdate;
        this.downloadUrl = downloadUrl;
        this.newVersion = newVersion;
        this.updateInfo = updateInfo;
        this.forceUpdate = forceUpdate;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public boolean getForceUpdate() {
        return forceUpdate;
    }
}
