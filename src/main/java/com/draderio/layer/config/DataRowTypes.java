/*
 * Groups the enums shared by row and table classes: table kinds, the row states DataRow moves
 * through, field and database column types, and data source kinds.
 */
package com.draderio.layer.config;

public interface DataRowTypes {
    enum TableType {
        TableOrdinary,
        TablePoint,
        TablePolyline,
        TablePolygon,
        TableAnnotation,
    }

    /*
     *  数据行状态
     */
    enum RowState {
        /**
         * Rows built empty start here; setValue keeps this state and delete returns a row to it.
         */
        DataRowNew,
        DataRowSaved,
        DataRowInEditing,
        /**
         * markEdited leaves this state alone, and isModified still counts it as modified.
         */
        DataRowDeleted,
    }

    /**
     * 字段类型
     */
    enum FieldType {
        FIELD_TYPE_STRING,
        FIELD_TYPE_GPS_DATE,
        FIELD_TYPE_DATE,
        FIELD_TYPE_TIME,
        FIELD_TYPE_DATE_AND_TIME,
        FIELD_TYPE_INTEGER,
        FIELD_TYPE_DOUBLE,
        FIELD_TYPE_BLOB,
        FIELD_TYPE_GPSX,
        FIELD_TYPE_GPSY,
        FIELD_TYPE_GPSZ,
        FIELD_TYPE_DICLAYOUT,
        /**
         * DataRow.formatValue splits values of this kind on ':' and '_' and looks each key up in
         * the field's dictionary.
         */
        FIELD_TYPE_TREE_CATEGORY,//树种位组成
        FIELD_TYPE_GPSX80,
        FIELD_TYPE_GPSY80,
    }

    //数据源类型
    public enum DataSourceType {
        SQLite,
        RESTService,
        Memory,
        Directory,
    }

    public enum DbFieldType {
        /**
         * 字符串
         */
        DB_FIELDTYPE_STRING,
        /**
         * 整型
         */
        DB_FIELDTYPE_INTEGER,
        /**
         * 双精度实数
         */
        DB_FIELDTYPE_DOUBLE,
        /**
         * 日期
         */
        DB_FIELDTYPE_DATE,
        /**
         * 时间
         */
        DB_FIELDTYPE_TIME,
        /**
         * 日期与时间
         */
        DB_FIELDTYPE_DATETIME,
        /**
         * 二进制
         */
        DB_FIELDTYPE_BLOB,
    }

}
