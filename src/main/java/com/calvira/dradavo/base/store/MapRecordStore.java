/*
 * In-memory KeyValueStore over a HashMap, with an optional Location attached. Keys are upper-cased
 * on every read and write, and reading a missing key returns "" rather than null.
 */
package com.calvira.dradavo.base.store;

import android.location.Location;

import java.util.HashMap;

public class MapRecordStore  implements KeyValueStore {
    private HashMap<String,String> values;
    private Location location;

    public MapRecordStore(HashMap<String,String> values) {
        // A supplied map is used directly, so writes land in the caller's map, and keys the caller
        // stored in lower case are not found by getValue.
        this.values=values==null? new HashMap<String,String>():values;
    }

    public void setLocation(Location value){
        location=value;
    }

    public Location getLocation(){
        return location;
    }

    @Override
    public String getValue(String name) {
        if(name==null)return"";
        name=name.toUpperCase();
        if(values.containsKey(name)) {
            return  values.get(name);
        }else
            return "";
    }

    @Override
    public boolean setValue(String name, String value) {
        if(name==null)name="";
        name=name.toUpperCase();
        values.put(name,value);
        return true;
    }

    // Values are held in memory only, so there is nothing to persist.
    @Override
    public boolean save() {
        return true;
    }
}
