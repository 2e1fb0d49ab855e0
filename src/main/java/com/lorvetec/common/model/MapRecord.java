/*
 * A RecordModel over an in-memory string map whose keys are stored upper-cased, so "name" and
 * "NAME" address one value. It has no id, value names or attachment model, and save always returns
 * false.
 */
package com.lorvetec.common.model;

import android.text.TextUtils;

import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.base.store.StoreJsonUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class MapRecord implements RecordModel {

    private HashMap<String, String> values;
    private String tableId;


    public MapRecord() {
        values = new HashMap<>();
        tableId = "";
    }


    @Override
    public AdjunctModel getAdjunctModel() {
        return null;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getTableId() {
        return tableId;
    }

    @Override
    public String getValueName(String s) {
        return null;
    }

    /**
     * Returns "" for a null key or a key that was never set.
     */
    @Override
    public String getValue(String key) {
        String value = "";
        if (key == null) {
            return value;
        }
        if(values.containsKey(key.toUpperCase())){
            value = values.get(key.toUpperCase());
        }else {
            value = "";
        }
        return value;
    }

    @Override
    public boolean setValue(String key, String value) {
        // A null key is rejected before the map is touched, so nothing is stored.
        if (key == null) {
            return false;
        }
        value = values.put(key.toUpperCase(), value);
        return !TextUtils.isEmpty(value);
    }

    @Override
    public JSONObject toJson() {
        return StoreJsonUtils.toJson(this);
    }

    @Override
    public boolean save() {
        return false;
    }
}
