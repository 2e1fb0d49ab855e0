/*
 * Carries the total, success and failed counts that the progress listeners read to pick their
 * result text.
 */
package app.upload.model;

import java.io.Serializable;

/**
 * 上传总结信息
 */
public class UploadSummary implements Serializable {
    private int total;
    private int success;
    private int failed;

    /**
     * Leaves all counts at zero, which the update runnables report as no attachments found.
     */
    public UploadSummary() {
    }

    public UploadSummary(int total, int success, int failed) {
        this.total = total;
        this.success = success;
        this.failed = failed;
    }

    public int getFailed() {
        return failed;
    }

    public int getSuccess() {
        return success;
    }

    public int getTotal() {
        return total;
    }
}
