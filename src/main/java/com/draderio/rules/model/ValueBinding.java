/*
 * Binds a name and type to one ValueSource and reuses that source's label and emptiness test.
 */
package com.draderio.rules.model;

import android.text.TextUtils;

import java.io.Serializable;

public class ValueBinding implements Serializable {

    private String name;
    private int type = 0;
    private ValueSource source;

    /**
     * Starts with no source, so a default binding is empty and describeSourceType returns its
     * fallback label.
     */
    public ValueBinding() {
        this("",0,null);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String describeSourceType(){
        if(source != null){
            return source.getTypeName();
        }
        return "填写方式";
    }

    /**
     * Not empty only when the name is non-empty, a source is set and that source reports
     * non-empty. For example, name "a" with an empty FixedValueSource still counts as empty.
     */
    public boolean isEmpty(){
        if(!TextUtils.isEmpty(name)){
            if(source!= null && !source.isEmpty()){
                return false;
            }
        }
        return true;
    }

    public ValueBinding(String name, int type, ValueSource source) {
        this.name = name;
        this.type = type;
        this.source = source;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSource(ValueSource source) {
        this.source = source;
    }

    public ValueSource getSource() {
        return source;
    }
}
