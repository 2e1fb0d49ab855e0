/*
 * Holds one attachment's id, path, md5, name and extra JSON, all fixed at construction; only the
 * selection flag can change afterwards.
 */
package app.upload.model;

import org.json.JSONObject;

/**
 * 附件项模型
 */
public class AttachmentItem {
    private int id;
    private String path;
    private String md5;
    private String name;
    private JSONObject extra;
    /**
     * New items start selected, so they are included unless setSelected(false) is called.
     */
    private boolean selected = true;

    public AttachmentItem(int id, String path, String md5, String name, JSONObject extra) {
        this.id = id;
        this.path = path;
        this.md5 = md5;
        this.name = name;
        this.extra = extra;
    }

    public String getPath() { return path; }
    public String getMd5() { return md5; }
    public JSONObject getExtra() { return extra; }
    public String getName() { return name; }
    public int getId() { return id; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
