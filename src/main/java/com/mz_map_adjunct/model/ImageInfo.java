/*
 * Mutable holder for one image's descriptive fields: name, description, address, date, time, url,
 * remark and a valid flag. Every string field starts as an empty string and valid starts false, so
 * a new instance returns no nulls until a setter is given null. Setters store the value as passed,
 * with no checks or trimming.
 */
package main.java.com.mz_map_adjunct.model;

public class ImageInfo {
    //地块名称 可实现修改
    private String name = "";
    //地块描述 可实现修改
    private String description = "";
    private String address = "";
    //作业日期
    private String date = "";
    /**
     * Held apart from date; nothing here combines or parses the two.
     */
    private String time = "";
    private String url = "";
    //备注 可实现修改
    private String remark = "";
    //是否有效
    private boolean valid = false;

    public String getUrl() {
        return url;
    }

    public String getTime() {
        return time;
    }

    public String getRemark() {
        return remark;
    }

    public String getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isValid() {
        return valid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
