/*
 * Serializable record describing an attachment package file: its name and path, checksum, upload
 * URL, size, owning user id, status and retry count. Every field is set once by the constructor
 * and only read afterwards.
 */
package app.upload.model;

import java.io.Serializable;

/**
 * 附件包模型
 */
public class AttachmentPackage implements Serializable {
    private String fileName;
    private String filePath;
    private String checksum;
    private String uploadUrl;
    private long size;
    private String userId;
    private int status;
    private int retryCount;

    /**
     * Argument order differs from field order: status and retryCount come third and fourth, before
     * checksum, so positional calls must follow this list.
     */
    public AttachmentPackage(String fileName, String filePath, int status, int retryCount, String checksum, String uploadUrl, long size, String userId) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.status = status;
        this.retryCount = retryCount;
        this.checksum = checksum;
        this.uploadUrl = uploadUrl;
        this.size = size;
        this.userId = userId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public long getSize() {
        return size;
    }

    public String getUserId() {
        return userId;
    }

    public int getStatus() {
        return status;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
