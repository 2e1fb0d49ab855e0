/*
 * Pair of strings fixed at construction. With no setters, the no-argument constructor leaves key
 * and value null for good.
 */
package com.draderio.rules.model;

public class KeyValuePair {

    private String key;
    private String value;

    public KeyValuePair(){

    }

    public String getKey(){
        return key;
    }

    public String getValue(){
        return value;
    }

    public KeyValuePair(String key, String value){
        this.key = key;
        this.value = value;
    }

}
