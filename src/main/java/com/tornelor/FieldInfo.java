/*
 * Holds one column's name, type, length and decimals, filled by LayerInfo.
 */
package com.tornelor;

import com.tornelor.utils.ColumnType;

public class FieldInfo {
    public String fieldName;
    public ColumnType fieldType;
    public int length;
    public int decimals;
}
