/*
 * Plain holder for a group with a code, a name, a description, a list of key-value entries and a
 * list of field names. Each setter stores the given reference as is, and each getter returns null
 * until its setter has run.
 */
package com.draderio.rules.model;

import java.util.List;

public class FieldGroup {

    private String code;
    private String name;
    private String description;
    /**
     * Entries and fieldNames are separate lists, and nothing here keeps them in step.
     */
    private List<KeyValuePair> entries;

    private List<String> fieldNames;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<KeyValuePair> getEntries() {
        return entries;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void notifyRename(String newName){
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public void setEntries(List<KeyValuePair> entries) {
        this.entries = entries;
    }

    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }
}
