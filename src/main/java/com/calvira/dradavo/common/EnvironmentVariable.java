/*
 * Holds one named, typed string variable. toJson writes the name, type and value keys that
 * EnvironmentStore reads back, and toString shows only the name, for example in list displays.
 */
package com.calvira.dradavo.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 环境变量
 */
public class EnvironmentVariable {

    private int type;
    private String name;
    private String value;
    public EnvironmentVariable(int type, String name, String valueConstant) {
        this.type = type;
        this.name = name;
        this.value = valueConstant;
    }
    public String getName() {
        return name;
    }
    public void setValue(String value){ this.value =value;};
    public int getType(){return type;};
    public String getValue(){return value;};
    /**
     * A JSONException from put is printed and the partly filled object is returned.
     */
    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        try {
            json.put("name", name);
            json.put("type", type);
            json.put("value", value);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return name;
    }
}
