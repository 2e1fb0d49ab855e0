/*
 * Pairs a code, fixed at construction, with a label exposed through getLabel.
 */
package com.lorvetec.common.model;

public class NamedValue {
    private String code;
    private String label;

    public NamedValue(String code) {
        this.code=code;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public void setLabel(String travel_task_surplus){
    }
}
