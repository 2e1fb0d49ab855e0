/*
 * Exposes a metadata table name as a static, reassignable string.
 */
package com.draderio.rules.model;

public class TableMetadata {

    public static String TABLE_NAME = "FL_SYS_TABLEMETADATA";

    public static void init(){
    }

}
