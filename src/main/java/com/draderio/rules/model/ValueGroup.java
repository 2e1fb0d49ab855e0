/*
 * Named key with a list of string values. The fields are package-private, so code in the same
 * package can bypass the setters.
 */
package com.draderio.rules.model;

import android.text.TextUtils;

import java.util.List;

public class ValueGroup {

    String name;
    String key;
    List<String> values;

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public String getKey(){
        return key;
    }

    /**
     * Not empty only with a non-empty key and a non-null, non-empty list; a name is not required.
     */
    public boolean isEmpty(){
        if(!TextUtils.isEmpty(key) && values!=null && !values.isEmpty()){
            return false;
        }
        return true;
    }

    public List<String> getValues() {
        return values;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
