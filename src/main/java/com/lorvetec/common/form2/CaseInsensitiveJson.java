/*
 * Wraps a JSONObject so that lookups ignore key case: setData copies every entry under a
 * lower-cased key, and each getter lower-cases the requested key before reading it. The getters
 * never throw. A null key, a missing key or a value of the wrong type yields the method's
 * fallback, and a JSONException has its stack trace printed first.
 */
package com.lorvetec.common.form2;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseInsensitiveJson {

    /**
     * Holds the lower-cased copy made by setData, or the caller's own object if copying failed. It
     * starts as an empty object, so every getter returns its fallback until data is set.
     */
    private JSONObject data;

    public CaseInsensitiveJson() {
        data = new JSONObject();
    }

    public String optString(String key, String defaultValue) {
        if (key == null) return defaultValue;
        // Lower-casing here only finds entries because setData stored the keys lower-cased; for
        // example "UserName" and "username" both read the entry stored as "username".
        key = key.toLowerCase();
        if (data.has(key)) {
            try {
                return data.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    public JSONArray optJSONArray(String key) {
        if (key == null) return null;
        key = key.toLowerCase();
        if (data.has(key)) {
            try {
                return data.getJSONArray(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public JSONObject optJSONObject(String key) {
        if (key == null) return null;
        key = key.toLowerCase();
        if (data.has(key)) {
            try {
                return data.getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getStringOrEmpty(String key) {
        if (key == null) return "";
        key = key.toLowerCase();
        if (data.has(key)) {
            try {
                return data.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Runs the no-arg constructor first, so data is non-null even when jsonObject is null and
     * setData returns early.
     */
    public CaseInsensitiveJson(JSONObject jsonObject) {
        this();
        setData(jsonObject);
    }

    public int optInt(String key) {
        if (key == null) return 0;
        key = key.toLowerCase();
        if (data.has(key)) {
            try {
                return data.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int optIntOrDefault(String key, int defValue) {
        if (key == null) return defValue;
        key = key.toLowerCase();
        if (data.has(key)) {
            try {
                return data.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    /**
     * A null key returns false, not defaultValue; a missing key or a non-boolean value returns
     * defaultValue.
     */
    public boolean optBooleanOrDefault(String key, boolean defaultValue) {
        if (key == null) return false;
        key = key.toLowerCase();
        if (data.has(key)) {
            try {
                return data.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    public void setData(JSONObject jsonObject) {
        // A null argument leaves the current data untouched.
        if (jsonObject == null) return;

        JSONObject newJson = new JSONObject();
        boolean hasError = false;

        try {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                // Keys that differ only in case collapse into one entry, and the one reached last
                // in keys() iteration order wins; for example "Name" and "NAME" both land on
                // "name".
                newJson.put(key.toLowerCase(), value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            hasError = true;
        }

        // On a JSONException the partial copy is discarded and the caller's object is used as is,
        // so its keys keep their original case.
        data = hasError ? jsonObject : newJson;
    }
}
