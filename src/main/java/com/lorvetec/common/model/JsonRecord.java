/*
 * A RecordModel backed by a JSONObject. Field names are trimmed and lower-cased on both read and
 * write, so getValue("Name ") and setValue("NAME", v) use the same key "name". The string
 * constructor falls back to an empty object for empty or unparsable text and otherwise passes the
 * parsed object through AssetReader.normalize. The JSONObject constructor only normalizes the
 * given object.
 */
package com.lorvetec.common.model;

import android.text.TextUtils;

import com.lorvetec.common.form.AttachmentStore;
import com.lorvetec.common.form2.AssetReader;
import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.base.store.StoreJsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRecord implements RecordModel {

    private JSONObject json;
    private String tableId;
    private AdjunctModel adjunctModel;

    public JsonRecord() {
        this("");
    }

    public void setAdjunctModel(AdjunctModel adjunctModel) {
        this.adjunctModel = adjunctModel;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Unparsable input is logged and replaced by an empty object instead of throwing. tableId
     * starts as "" and the attachment model starts as a new AttachmentStore.
     */
    public JsonRecord(String jsonString) {

        if (TextUtils.isEmpty(jsonString)) {
            json = new JSONObject();
        } else {
            try {
                json = new JSONObject(jsonString);
                json = AssetReader.normalize(json);
            } catch (JSONException e) {
                json = new JSONObject();
                e.printStackTrace();
            }
        }
        tableId = "";
        adjunctModel = new AttachmentStore();
    }

    /**
     * Sets only json; tableId and adjunctModel keep their null defaults until their setters are
     * called.
     */
    public JsonRecord(JSONObject json) {
        this.json = AssetReader.normalize(json);
    }

    @Override
    public AdjunctModel getAdjunctModel() {
        return adjunctModel;
    }

    @Override
    public JSONObject toJson() {
        return StoreJsonUtils.toJson(this);
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    /**
     * Reads "mzguid" first and tries "MZGUID" only when the first is absent or empty. It returns
     * "" when neither yields a value, and a read error is logged rather than thrown.
     */
    @Override
    public String getId() {
        String id = "";
        try {
            if (json.has("mzguid"))
                id = json.getString("mzguid");
            if (TextUtils.isEmpty(id) && json.has("MZGUID"))
                id = json.getString("MZGUID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    @Override
    public String getTableId() {
        return this.tableId;
    }

    @Override
    public String getValueName(String key) {
        return getValue(key);
    }

    /**
     * An empty name, a missing key or a read error all give "" rather than null.
     */
    @Override
    public String getValue(String fieldName) {
        if (TextUtils.isEmpty(fieldName)) {
            return "";
        }
        fieldName = fieldName.trim().toLowerCase();
        if (json.has(fieldName)) {
            try {
                return json.getString(fieldName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns false for an empty name or when put throws; otherwise the value is stored under the
     * normalized key and true is returned.
     */
    @Override
    public boolean setValue(String fieldName, String newValue) {
        if (TextUtils.isEmpty(fieldName)) {
            return false;
        }
        fieldName = fieldName.trim().toLowerCase();
        try {
            json.put(fieldName, newValue);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Always returns false; this record persists nothing itself.
     */
    @Override
    public boolean save() {
        return false;
    }
}
