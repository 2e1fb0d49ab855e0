/*
 * Carries the settings for an attachment upload: local directory, target URL, project id, user
 * name, token and a mode code. Everything is fixed at construction except the mode, which starts
 * at 0 and can be changed with setUploadMode.
 */
package com.tornelor;

/**
 * 附件上传的配置：本地附件目录、上传地址、工程(任务)编号、用户与令牌，以及上传方式
 */
public class UploadConfig {
    private String attachmentDir;
    private String uploadUrl;
    private String projectId;
    private String userName;
    private String token;
    private int uploadMode;

    public UploadConfig(String attachmentDir, String uploadUrl, String projectId, String userName, String token) {
        this.attachmentDir = attachmentDir;
        this.uploadUrl = uploadUrl;
        this.projectId = projectId;
        this.userName = userName;
        this.token = token;
    }

    public String getAttachmentDir() {
        return attachmentDir;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }

    public int getUploadMode() {
        return uploadMode;
    }

    public void setUploadMode(int uploadMode) {
        this.uploadMode = uploadMode;
    }
}
