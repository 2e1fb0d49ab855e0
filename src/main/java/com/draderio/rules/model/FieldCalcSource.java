/*
 * Value source that takes its value from another field, described by a mode number, a source field
 * name and a format string, and serialised to JSON under three fixed keys.
 */
package com.draderio.rules.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldCalcSource implements ValueSource, Serializable {

    /**
     * The constructor always overwrites this initial 1.
     */
    private int mode = 1;
    private String sourceField;
    private String format;

    public FieldCalcSource(int mode, String sourceField, String format){
        this.mode = mode;
        this.sourceField = sourceField;
        this.format = format;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("属性获取方式",mode);
        // Android's JSONObject removes a key that is put with a null value, so a null field name
        // or format leaves no entry for it.
        jsonObject.put("属性获取字段名",sourceField);
        jsonObject.put("属性获取字段名格式化",format);
        return jsonObject;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getFormat() {
        return format;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Only the source field decides emptiness; mode and format are ignored.
     */
    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(sourceField);
    }

    @Override
    public String getTypeName() {
        return "字段计算赋值";
    }
}
