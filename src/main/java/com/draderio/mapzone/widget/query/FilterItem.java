/*
 * Holds one serializable filter condition as field, relation and values strings and turns it into
 * a JSONObject. Empty values are written as the placeholder "[ 空 ]", which FilterItemView reads
 * back as no value.
 */
package com.draderio.mapzone.widget.query;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterItem implements Serializable {
    public String field = "";
    public String relation = "";
    public String values = "";
    private boolean isTextField;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("field", field);
            json.put("relation", relation);
            if (TextUtils.isEmpty(values)) {
                json.put("values", "[ 空 ]");
            } else {
                json.put("values", values);
            }
            json.put("isTextField", isTextField);

            return json;
        } catch (JSONException e) {
            // On JSONException the stack trace is printed and the partly filled object is still
            // returned by the final line.
            e.printStackTrace();
        }
        return json;
    }

}
