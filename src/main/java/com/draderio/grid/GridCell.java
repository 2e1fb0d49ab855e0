/*
 * Holds one grid column's display name, its position in the grid and its '#field-name' spec text.
 * GridModel sets the position when the column is added. WorkbookReader sets the spec and uses it
 * to look up required flags.
 */
package com.draderio.grid;

import android.text.TextUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;

public class GridCell { //属性列
    private String name;
    private int index;
    private String spec;

    public GridCell(String dictName, String fieldName, String cellName, float
            fixWidth) {
        // Delegates with alignment 0.
        this(dictName, fieldName, cellName, fixWidth, 0);
    }

    private String translate(String dictName, String fieldName) {
        // With no dictionary name the field name is returned as is. Otherwise the named layer's
        // field definition supplies the text, falling back to the field name when the layer has no
        // such field.
        if (TextUtils.isEmpty(dictName)) {
            return fieldName;
        }
        FieldDefinition fieldDef = DataManager.getInstance().findLayer(dictName).getField(fieldName);
        if (fieldDef != null) {
            return fieldDef.toString();
        }
        return fieldName;
    }

    public int getIndex() {
        return index;
    }

    public String getSpec() {
        return spec;
    }

    public GridCell(String dictName, String fieldName, String cellName, float 
    fixWidth, int
            alignment) {
        CellStyle cellStyle = CellStyle.defaultStyle;
        CellStyle labelStyle = CellStyle.headerStyle;
        if (TextUtils.isEmpty(dictName)) {
            translate(fieldName, cellName);
        }

        this.name = cellName;

    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public void setLabelStyle(CellStyle defaultStyle) {
    }

    public void setRequiredFlag(int requiredFlag) {
    }

    public void setValueStyle(CellStyle defaultStyle) {
    }

}
