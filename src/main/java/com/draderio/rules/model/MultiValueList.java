/*
 * Named list of string values with a type, count, level and remark. Values are set from one
 * comma-separated string and can be turned back into that form with joinValues.
 */
package com.draderio.rules.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiValueList {

    private String name;
    /**
     * Type starts at 1 and level at 0. Values stays null until setValues runs, so getValues can
     * return null.
     */
    private int type = 1;
    private int count;
    private int level = 0;
    private String remark;
    private List<String> values;

    public int getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValues(){
        return values;
    }

    /**
     * Returns a new list and leaves this object's state untouched. Null or "" gives an empty list;
     * otherwise String.split drops trailing empty parts, so "a,,b," becomes ["a", "", "b"].
     */
    public List<String> splitToList(String values){
        List<String > valueList = new ArrayList<>();
        if(TextUtils.isEmpty(values)){
            return valueList;
        }
        String[] valuesArray = values.split(",");
        for (String value : valuesArray){
            valueList.add(value);
        }
        return valueList;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isNameEmpty(){
        if(TextUtils.isEmpty(this.name)){
            return true;
        }
        return false;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setLevel(int level){
        this.level = level;
    }

    /**
     * Replaces the list with a fresh one, so a list obtained from an earlier getValues no longer
     * reflects this object.
     */
    public void setValues(String values) {
        this.values = splitToList(values);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Joins with commas and no trailing comma, so ["a","b"] gives "a,b", and null or empty gives
     * "". A round trip through setValues loses only trailing empty parts: "a,b," comes back as
     * "a,b".
     */
    public String joinValues(){
        StringBuffer valuesJoin = new StringBuffer();
        if(this.values!= null && !this.values.isEmpty()){
            for (int i = 0; i < this.values.size(); i++) {
                String value = this.values.get(i);
                if(i == this.values.size()-1){
                    valuesJoin.append(value);
                }else{
                    valuesJoin.append(value + ",");
                }
            }
            return valuesJoin.toString();
        }
        return valuesJoin.toString();
    }



}
