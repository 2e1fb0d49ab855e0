/*
 * Describes one filter entry (key, label, expression, source field, unit, default value, relation
 * and three integer settings) and can be passed between Android components as a Parcelable.
 * writeToParcel writes the fields in a fixed order, and CREATOR reads them back in that same order
 * into an object made with the no-argument constructor, so the two lists must change together.
 */
package com.draderio.rules.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class FilterItem implements Parcelable {

    /**
     * String fields start as "" and int fields as -1, but the ten-argument constructor and the
     * setters accept null, which then also goes into the parcel.
     */
    private String key = "";
    private String label = "";
    private String expression = "";
    private String sourceField = "";
    private String unit = "";
    private String defaultValue = "";
    private String relation = "";
    private int rank = -1;
    private int scale = -1;
    private int valueType = -1;

    /**
     * Reads seven strings and then three ints, matching writeToParcel exactly; any mismatch shifts
     * every later value into the wrong field.
     */
    public static final Creator<FilterItem> CREATOR = new Creator<FilterItem>() {
        public FilterItem createFromParcel(Parcel source) {
            FilterItem t = new FilterItem();
            t.key = source.readString();
            t.label = source.readString();
            t.expression = source.readString();
            t.sourceField = source.readString();
            t.unit = source.readString();
            t.defaultValue = source.readString();
            t.relation = source.readString();
            t.rank = source.readInt();
            t.scale = source.readInt();
            t.valueType = source.readInt();
            return t;
        }

        public FilterItem[] newArray(int size) {
            return new FilterItem[size];
        }
    };

    /**
     * A null or empty relation gives false. Otherwise the result comes from whether "1,3" contains
     * relation, so "1" or "3" gives true while "2" gives false.
     */
    public boolean isRelationEnabled(){
        if(TextUtils.isEmpty(relation)){
            return false;
        }
        if("1,3".contains(relation)){
            return true;
        }
        return false;
    }

    public FilterItem(){
    }

    public int getValueType(){
        return valueType;
    }

    public int getRank(){
        return rank;
    }

    public int getScale(){
        return scale;
    }

    public String getSourceField(){
        return sourceField;
    }

    public String getExpression(){
        return expression;
    }

    public String getKey(){
        return key;
    }

    public String getLabel(){
        return label;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(label);
        dest.writeString(expression);
        dest.writeString(sourceField);
        dest.writeString(unit);
        dest.writeString(defaultValue);
        dest.writeString(relation);
        dest.writeInt(rank);
        dest.writeInt(scale);
        dest.writeInt(valueType);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getUnit() {
        return unit;
    }

    public String getRelation() {
        return relation;
    }

    public void setLabel(String label){
        this.label = label;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The parameter order differs from the parcel order: relation comes before unit and
     * defaultValue here, so positional calls must follow this signature.
     */
    public FilterItem(String key, String label, String expression, String sourceField, String relation, String unit, String defaultValue,
                      int rank, int scale, int valueType){
        this.key = key;
        this.label = label;
        this.expression = expression;
        this.sourceField = sourceField;
        this.relation = relation;
        this.unit = unit;
        this.defaultValue = defaultValue;
        this.rank = rank;
        this.scale = scale;
        this.valueType = valueType;
    }
}
