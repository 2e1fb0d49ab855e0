/*
 * Mutable model of one attached media file, implementing AdjunctFileInfo. The path-taking
 * constructors fill type, remark, path, time, location and MIME type, derive the parent directory
 * from the path and assign an id. Equality and hashing use that id alone, so two objects with the
 * same id count as the same file in sets and maps. Setters change classification, extras,
 * timestamp and location after construction.
 */
package com.calvira.dradavo.base.model;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class AdjunctFile implements AdjunctFileInfo {
    private String name;
    private String title;
    protected AdjunctGroup.AdjunctItem classifyItem;

    @Override
    public void setClassifyItem(AdjunctGroup.AdjunctItem classifyItem) {
        this.classifyItem = classifyItem;
    }

    @Override
    public MediaType getType() {
        return type;
    }

    @Override
    public String getThumbnailPath() {
        return thumbnailPath;
    }

    /**
     * Returns the remark field, while getName() returns remark and getTitle() returns name; callers
     * get these crossed values.
     */
    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public String getParentPath() {
        return parentPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o || AdjunctFile.class != o.getClass()) return false;
        AdjunctFile that = (AdjunctFile) o;
        return Objects.equals(id, that.id);
    }
    protected MediaType type;
    protected String remark;
    protected String path;
    private String thumbnailPath;
    protected long timestamp;
    protected GeoPoint location;
    protected String mimeType;
    protected String parentPath;
    protected String id;
    protected HashMap<String,String> extras;

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public AdjunctGroup.AdjunctItem getClassifyItem() {
        return classifyItem;  // 分类项对象
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return remark;
    }

    @Override
    public GeoPoint getLocation() {
        return location;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public HashMap<String, String> getExtras() {
        // Returns the stored map itself, so changes a caller makes to it show up in this file.
        return extras;
    }

    /**
     * Only the id is set here, and parentPath stays null; the path-taking constructors never leave
     * parentPath null.
     */
    public AdjunctFile() {
        this.id= UUID.randomUUID().toString();
    }

    public AdjunctFile(MediaType type, String remark, String path, long timestamp, GeoPoint location, String mimeType,String id) {
        this.type = type;
        this.remark = remark;
        this.path = path;
        this.timestamp = timestamp;
        this.location = location;
        this.mimeType = mimeType;
        // File.getParent gives the directory part, so "/sdcard/a.jpg" gives "/sdcard", while a
        // bare "a.jpg" gives null, which becomes "" below; a null path throws from the File
        // constructor.
        this.parentPath = new File(path).getParent();

        if(this.parentPath ==null)
            this.parentPath ="";
        this.id = id;
    }


    @Override
    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public AdjunctFile(MediaType type, String remark, String path, long timestamp, GeoPoint location, String mimeType) {
        this(type,remark, path,timestamp,location,mimeType, UUID.randomUUID().toString());
    }
}
