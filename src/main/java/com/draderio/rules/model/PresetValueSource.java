/*
 * Value source holding one preset string. isEmpty is true when that string is null or empty.
 */
package com.draderio.rules.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PresetValueSource implements ValueSource, Serializable {

    private String value;

    public PresetValueSource(String value){
        this.value = value;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // A null value leaves the JSON object without this key, since Android's JSONObject removes
        // keys put with null.
        jsonObject.put("fieldName",this.value);
        return jsonObject;
    }

    public String getValue(){
        return value;
    }

    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(value);
    }

    @Override
    public String getTypeName() {
        return "预设值";
    }
}
