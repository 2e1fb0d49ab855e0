/*
 * Serializable pair of a field name and a string value, read through getName and getValue; the
 * no-argument constructor leaves both null.
 */
package cn.dradavo.mapzone.fragment;

import java.io.Serializable;

public class FieldValueItem implements Serializable {
    private String name;
    private String v;

    public String getValue() {
        return this.v;
    }

    public String getName() {
        return this.name;
    }

    public FieldValueItem() {
    }

    public FieldValueItem(String fieldName, String value, int index, String fieldType) {
        this.name = fieldName;
        // The value is stored as given.
        this.v = value;
    }

}
