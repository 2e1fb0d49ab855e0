/*
 * Value source holding a level number and a service id, serialised to JSON under two fixed keys.
 */
package com.draderio.rules.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocationSource implements ValueSource, Serializable {

    private int level = -1;
    private String serviceId;

    public GeoLocationSource(int level, String serviceId){
        this.level = level;
        this.serviceId = serviceId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("字段级别",level);
        jsonObject.put("GeoLocationServiceID",serviceId);
        return jsonObject;
    }

    public int getLevel() {
        return level;
    }

    public String getServiceId() {
        return serviceId;
    }

    /**
     * Empty only when both parts are unset, that is level -1 with a null or empty id. Level 3 with
     * no id, or level -1 with an id, is not empty.
     */
    @Override
    public boolean isEmpty() {
        return level == -1 && TextUtils.isEmpty(serviceId);
    }

    @Override
    public String getTypeName() {
        return "从网络GeoLocation中获取政区";
    }
}
