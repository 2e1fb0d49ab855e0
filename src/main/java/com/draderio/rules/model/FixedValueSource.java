/*
 * Value source holding a literal value with an integer type, serialised to JSON under two fixed
 * keys. describeCode turns a code string into its display label.
 */
package com.draderio.rules.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FixedValueSource implements ValueSource, Serializable {

    private int type = 0;
    private String value;

    /**
     * Starts with type 0 and an empty value, so a default instance reports isEmpty as true.
     */
    public FixedValueSource(){
        this(0,"");
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Type is ignored; only a null or empty value counts as empty.
     */
    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(value);
    }

    public FixedValueSource(int type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Codes "0" through "8" map to fixed labels, and any other code, such as "9" or "abc", comes
     * back unchanged. The code must be non-null, because a switch on a null String throws
     * NullPointerException.
     */
    public static String describeCode(String code){
        switch (code){
            case "0":
                return "当前要素-x 中心点";
            case "1":
                return "当前要素-y 中心点";
            case "2":
                return "当前要素-x 最小值";
            case "3":
                return "当前要素-y 最小值";
            case "4":
                return "当前要素-x 最大值";
            case "5":
                return "当前要素-y 最大值";
            case "6":
                return "登陆的账号";
            case "7":
                return "用户ID";
            case "8":
                return "用户名称";
            default:
                return code;
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("类型",this.type);
        jsonObject.put("固定值",this.value);
        return jsonObject;
    }

    @Override
    public String getTypeName() {
        return "固定值";
    }
}
