/*
 * Lists column data type names as plain enum constants.
 */
package com.tornelor.utils;

public enum ColumnType {
	NoDefault, INTEGER, TEXT, VARCHAR, REAL, BLOB, LONGBLOB, INT64, DOUBLE, BYTEARRAY, DATE, DATETIME
}
