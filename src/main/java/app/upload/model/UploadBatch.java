/*
 * Describes an upload batch by id, name, path and a declared total, with its AttachmentItem list
 * attached later.
 */
package app.upload.model;

import java.util.List;

/**
 * 上传批次模型
 */
public class UploadBatch {
    private String batchId;
    private List<AttachmentItem> items;
    private int total;
    private String name;
    private String path;

    public UploadBatch(String batchId, int total, String name, String path) {
        this.batchId = batchId;
        this.total = total;
        this.name = name;
        this.path = path;
    }

    public String getBatchId() { return batchId; }
    /**
     * items stays null until setItems runs, and total is stored separately rather than taken from
     * the list size.
     */
    public List<AttachmentItem> getItems() { return items; }
    public int getTotal() { return total; }
    public String getName() { return name; }
    public String getPath() { return path; }
    public void setItems(List<AttachmentItem> items) { this.items = items; }
}
