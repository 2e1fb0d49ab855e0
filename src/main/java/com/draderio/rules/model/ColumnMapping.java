/*
 * Holds one column's table name, field name, display name, format name and position. Values come
 * either through setters or all at once through the five-argument constructor, and isComplete
 * tells whether the four text parts are filled in.
 */
package com.draderio.rules.model;

import android.text.TextUtils;

public class ColumnMapping {

    private String tableName;
    private String fieldName;
    private String displayName;
    private String formatName;
    /**
     * Stays -1 unless the five-argument constructor supplies a value, since no setter exists for
     * it.
     */
    private int index = -1;

    public ColumnMapping(){

    }

    public void setTableName(String tableName){
        this.tableName = tableName;
    }

    public String getTableName(){
        return tableName;
    }

    public void setFieldName(String fieldName){
        this.fieldName = fieldName;
    }

    public String getFieldName(){
        return fieldName;
    }

    public String getDisplayName(){
        return displayName;
    }

    /**
     * True only when all four strings are non-null and non-empty. Index is not checked, so a
     * mapping with index -1 can still be complete.
     */
    public boolean isComplete(){
        if(!TextUtils.isEmpty(fieldName)
                && !TextUtils.isEmpty(tableName)
                && !TextUtils.isEmpty(formatName)
                && !TextUtils.isEmpty(displayName)){
            return true;
        }
        return false;
    }

    public int getIndex(){
        return index;
    }

    public void setFormatName(String formatName){
        this.formatName = formatName;
    }

    public String getFormatName(){
        return formatName;
    }

    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }

    public ColumnMapping(String tableName, String fieldName, String displayName, String formatName, int index){
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.displayName = displayName;
        this.formatName = formatName;
        this.index = index;
    }

}
