/*
 * Holds one int, the constructor's first argument, which getScale returns whatever arguments it is
 * given.
 */
package com.lorvetec.common.model;

public class ScaleLevel {
    private int value;

    public ScaleLevel(int ruleValue,int value,int road){
        this.value=ruleValue;
    }

    public int getScale(int rootValue,float rule) {
        return this.value;
    }
}
