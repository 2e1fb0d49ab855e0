/*
 * A CalcOption, built with the constant 1, that carries an area unit type and a precision and maps
 * unit codes and types to display labels.
 */
package com.lorvetec.common.model;

import android.text.TextUtils;

public class UnitFillRule extends CalcOption {
    private int unitType;
    private int precision;

    public UnitFillRule(String ruleName, int unitType,int precision) {
        super(ruleName, 1);
        this.unitType=unitType;
        this.precision=precision;
    }

    /**
     * The match ignores case: "mu" or "MU" gives TYPE_MU and "ha" gives TYPE_HECTARE, while null,
     * empty or any other text gives TYPE_NONE.
     */
    public static int codeOf(String advancedArea){
        if (TextUtils.isEmpty(advancedArea)) {
            return TYPE_NONE;
        }
        switch (advancedArea.toUpperCase()){
            case "MU":return TYPE_MU;
            case "HA":return TYPE_HECTARE;
            default:return TYPE_NONE;
        }
    }

    public static final int TYPE_MU=1,TYPE_HECTARE=2,TYPE_NONE=-1;
    public int getPrecision() {
        return precision;
    }

    /**
     * Unknown types, including TYPE_NONE, fall back to the square-metre label.
     */
    public String getLabel2(){
        switch (unitType){
            case TYPE_MU:return "亩";
            case TYPE_HECTARE:return "公顷";
            default:return "平方米";
        }
    }
}
