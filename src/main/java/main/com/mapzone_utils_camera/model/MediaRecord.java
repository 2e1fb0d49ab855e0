/*
 * Holds the state shared by photo and video records: an integer id, coordinates, timestamp, file
 * path, name, title, memo, address, description and a map of extra strings; subclasses supply
 * getMediaType. The coordinate setters ignore values outside their range and keep the earlier
 * value. The name and title getters return an empty string instead of null, and equality depends
 * on the name alone.
 */
package main.com.mapzone_utils_camera.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * 照片和视频的基类
 */
public abstract class MediaRecord implements Serializable {

    /**
     * 标识ID
     */
    private int recordId;
    /**
     * 经度
     */
    protected double longitude;
    /**
     * 纬度
     */
    protected double latitude;

    private long timestamp = 0;

    protected String name;
    /**
     * 文件路径
     */
    private String path;
    /**
     * 地址描述
     */
    protected String address;

    /**
     * 标题
     */
    protected String title;

    /**
     * 附件的简单说明
     */
    private String memo;
    /**
     * 描述信息
     */
    protected String description;

    /**
     * 存储有关当前附件的其他信息
     */
    private HashMap<String, String> extras;

    static {
        new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 返回存储有关当前附件的其他信息
     */
    public HashMap<String, String> getExtras() {
        return extras;
    }

    /**
     * 存储有关当前附件的其他信息
     */
    public void setExtras(LinkedHashMap<String, String> extras) {
        this.extras = extras;
    }

    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setLatitude(double latitude) {
        // The bounds are exclusive: 90 and -90 are rejected too, and the field keeps its earlier
        // value (0 for a new record).
        if (latitude < 90 && latitude > -90) {
            this.latitude = latitude;
        }
    }

    public void setName(String name) {
        this.name = name;
        // Null is stored as "" so getName and equals always compare real strings.
        if (this.name == null) {
            this.name = "";
        }
    }

    public String getName() {
        return this.name == null ? "" : this.name;
    }

    public int getRecordId() {
        return recordId;
    }

    // 名称相同即视为相等
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaRecord)) {
            return false;
        }
        // Two records with the same name are equal even when their id, path or media type differ;
        // a null name and "" count as equal.
        return ((MediaRecord) o).getName().equals(getName());
    }

    public void setLongitude(double longitude) {
        // The bounds are exclusive, so 180 and -180 are ignored and the earlier longitude stays.
        if (longitude <180 && longitude > -180) {
            this.longitude = longitude;
        }
    }

    public abstract int getMediaType();

    /**
     * 文件路径
     * @return 文件路径
     */
    public String getPath() {
        return path;
    }

    /**
     * 文件路径
     * @param path 文件路径
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 照片纬度
     * @return 纬度
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * 设置标题
     * @param title 要设置的标题
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A title that was never set, or was set to null, comes back as "".
     */
    public String getTitle() {
        return title == null ? "" : title;
    }

    /**
     * 附件的简单说明
     * @param memo 附注
     */
    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * 附件的简单说明
     */
    public String getMemo() {
        return memo;
    }

    /**
     * 地址信息
     * @param address 地址信息
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * 地址信息
     */
    public String getAddress() {
        return address;
    }

    /**
     * 设置描述文字
     * @param description 描述文字
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setSource(SerialBase serialBase) {

    }

    public void setSnippet(String s) {

    }
}
