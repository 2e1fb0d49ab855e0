/*
 * Holds one field definition for a layer as private properties with getter and setter pairs, which
 * lets a JSON binder fill it by property name. The numeric and boolean properties keep their Java
 * defaults of 0 and false when they are not set.
 */
package com.lorvetec.common.biz.model;

/**
 * 服务端返回的图层字段定义（fastjson 解析）
 */
public class FieldInfo {

    /** 字段名 */
    private String fieldName;
    /** 显示名 */
    private String displayName;
    /** 分组键（同组字段合为一个选项字段） */
    private String groupKey;
    /** 数据类型：STRING/TEXT/INT/DOUBLE/DATE… */
    private String dataType;
    /** 附件类型，fsimgfile为照片 */
    private String fileType;
    /** 是否显示：是/否 */
    private String includeFlag;
    /** 长度 */
    private int maxLength;
    /** 小数位 */
    private int decimals;
    /** 排序 */
    private int sortOrder;
    /** 是否字典字段 */
    private boolean key;

    /**
     * A public no-argument constructor lets the object be created before its setters are called.
     */
    public FieldInfo() {
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * The include flag is kept as text rather than a boolean, so the value is stored exactly as
     * given.
     */
    public String getIncludeFlag() {
        return includeFlag;
    }

    public void setIncludeFlag(String includeFlag) {
        this.includeFlag = includeFlag;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Uses the is prefix of a boolean getter, so together with setKey it forms the bean property
     * key.
     */
    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }
}
