/*
 * Wraps an org.json object so that lookups ignore case: setJson copies every top-level key in
 * lowercase, and each accessor lowercases the requested name. Accessors return a fallback instead
 * of throwing on a null name, an absent key or a wrong type. optObject and optList wrap nested
 * objects, so their keys get lowercased too. A null or unparsable source becomes a shared empty
 * object, which isEmpty detects by identity.
 */
package com.calvira.dradavo.common;

import android.text.TextUtils;

import com.calvira.dradavo.util.NumberParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeJsonObject {
    /**
     * Shared placeholder for null input. isEmpty compares against this instance, so a parsed "{}"
     * does not count as empty.
     */
    private static final JSONObject EMPTY = new JSONObject();
    private JSONObject json;

    public SafeJsonObject() {
        this.json = new JSONObject();
    }


    public String optString(String name) {
        return this.optString(name, "");
    }

    /**
     * getString returns numbers and booleans as text, so a stored 5 comes back as "5".
     */
    public String optString(String name, String fallback) {
        if (name == null) {
            return fallback;
        }
        name = name.toLowerCase();
        if (this.json.has(name)) {
            try {
                fallback = this.json.getString(name);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return fallback;
    }

    public double optDouble(String name){
        return this.optDouble(name, 0);
    }

    /**
     * Goes through optString, so a string "2.5" and a number 2.5 both reach NumberParser as text.
     * A missing key passes "" along with defaultValue.
     */
    public double optDouble(String name, double defaultValue){
        return NumberParser.parseDoubleOrDefault(this.optString(name,""), defaultValue);
    }
    public int optInt(String name){
        return this.optInt(name, 0);
    }

    /**
     * String values go to parseIntOrDefault with 0 as the default rather than fallback. Other
     * values go through getInt, which truncates numbers, so 3.9 gives 3.
     */
    public int optInt(String name, int fallback) {
        if (name == null) {
            return fallback;
        }
        name = name.toLowerCase();
        if (this.json.has(name)) {
            try {
                Object object = this.json.get(name);
                if(object instanceof String){
                    fallback=NumberParser.parseIntOrDefault((String)object,0);
                }else{
                    fallback=this.json.getInt(name);
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return fallback;
    }

    public boolean optBoolean(String name) {
        return this.optBoolean(name, false);
    }

    /**
     * getBoolean accepts true or false, or the strings "true" and "false" in any case. Any other
     * value is printed and the fallback is kept.
     */
    public boolean optBoolean(String name, boolean fallback) {
        if (name == null) {
            return fallback;
        }
        name = name.toLowerCase();
        if (this.json.has(name)) {
            try {
                fallback = this.json.getBoolean(name);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return fallback;
    }

    public long optLong(String name){
        return this.optLong(name, 0);
    }

    /**
     * Follows the same lowercase-then-fallback pattern. A value getLong cannot convert leaves
     * defaultValue.
     */
    public long optLong(String name, long defaultValue) {

        if (name == null) {
            return defaultValue;
        }
        name = name.toLowerCase();
        if (this.json.has(name)) {
            try {
                defaultValue = this.json.getLong(name);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Returns null for a null key, an absent key or a value that is not an array.
     */
    public JSONArray optJSONArray(String key) {

        if (key == null) {
            return null;
        }

        JSONArray obj = null;
        String name = key.toLowerCase();

        if (this.json.has(name)) {
            try {
                obj = this.json.getJSONArray(name);
                return obj;
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Never returns null. An absent key wraps EMPTY, so isEmpty is true. A non-object value wraps
     * a new empty object, so isEmpty is false.
     */
    public SafeJsonObject optObject(String key) {

        JSONObject json = optJSONObject(key);
        return new SafeJsonObject(json);
    }

    /**
     * Elements that are not objects are printed and skipped. For example, [{"A":1},3] yields one
     * wrapper whose only key is "a".
     */
    public List<SafeJsonObject> optList(String key) {

        List<SafeJsonObject> list = new ArrayList<>();

        JSONArray jsonArray = optJSONArray(key);

        if(jsonArray==null){
            return list;
        }

        for (int i = 0; i < jsonArray.length(); i++) {

            try {

                JSONObject obj = jsonArray.getJSONObject(i);

                SafeJsonObject json = new SafeJsonObject(obj);
                list.add(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

       return list;
    }


    /**
     * Returns null when the key is absent, but a new empty object when the key holds a non-object.
     * Callers can use this to tell missing from wrong type.
     */
    public JSONObject optJSONObject(String key) {

        if (key == null) {
            return null;
        }

        JSONObject obj = null;
        String name = key.toLowerCase();

        if (this.json.has(name)) {
            try {
                Object o = this.json.get(name);
                if(o instanceof JSONObject){
                    obj =(JSONObject)o;
                }else{
                    obj = new JSONObject();
                }

            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Null or empty names are treated as absent.
     */
    public boolean has(String name){

        if(TextUtils.isEmpty(name)){
            return false;
        }
        return json.has(name.toLowerCase());
    }

    @Override
    public String toString(){
        return json.toString();
    }

    /**
     * Create a new SafeJSONObject from a JSON string
     *
     * @param json the JSON text to be parsed and wrapped by this object
     */
    public SafeJsonObject(String json) {

        // Empty or unparsable text leaves null here, which setJson turns into EMPTY.
        JSONObject jsonObject=null;
        if(!TextUtils.isEmpty(json)) {
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.setJson(jsonObject);
    }

    /**
     * Create a new SafeJSONObject from a {@link org.json.JSONObject} instance
     *
     * @param json the JSONObject wrapped by this object
     */
    public SafeJsonObject(JSONObject json) {
        this.setJson(json);
    }

    /**
     * @param json the new JSONObject to be wrapped by this object
     */
    public void setJson(JSONObject json) {
        // A null input maps to the shared EMPTY instance, never to a fresh object.
        if (json == null) {
            this.json = SafeJsonObject.EMPTY;
        } else {
            boolean failed =false;
            // Keys that differ only in case collide in the copy, so {"Id":1,"ID":2} keeps a single
            // "id" holding whichever value was put last.
            JSONObject newJson=new JSONObject();
            try {
                @SuppressWarnings("unchecked")
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    final Object object = json.get(key);
                    String newKey = key.toLowerCase();
                    newJson.put(newKey,object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failed =true;
            }
            // If copying fails partway, the source object is kept as-is with its original-case
            // keys, so lowercased lookups can miss mixed-case keys.
            this.json = failed ? json : newJson;
        }
    }

    /**
     * True only for null, empty or unparsable input, not for a parsed "{}".
     */
    public boolean isEmpty(){
        return this.json == SafeJsonObject.EMPTY;
    }
}
