/*
 * Holds shared table and column names, layer type codes, JSON key names, defaults and message
 * texts for the data import and export code. Every field is public static and not final, so any
 * code can reassign it. The message texts are assigned in the static initializer when the class
 * loads.
 */
package com.tornelor.utils;

import android.os.Environment;

public class DataConstants {
    /**
     * Extent bound columns; the minimum counterparts are XMIN_COLUMN and YMIN_COLUMN further down.
     */
    public static String XMAX_COLUMN = "L_XMax";
    public static String YMAX_COLUMN = "L_YMax";

    public static String EXTBLOB_TYPE = "EXTBLOB";

    public static String VERSION_COLUMN = "I_VERSION";
    public static String TABLEID_COLUMN = "S_TABLEID";
    public static String FIELDNAME_COLUMN = "S_FIELDNAME";// 字段名
    public static String FIELDID_COLUMN = "I_FIELDID";
    public static String FIELDALIAS_COLUMN = "S_FIELDALIASNAME";// 字段别名
    public static String DATATYPE_COLUMN = "S_DATATYPE";// 字段类型
    public static String ISAUTO_COLUMN = "S_ISAUTO";// 自增
    public static String ISKEY_COLUMN = "S_ISKEY";// 主键
    public static String MAXLEN_COLUMN = "I_MAXLEN";
    public static String ALLOWNULL_COLUMN = "S_ALLOWNULL";// 允许为null
    public static String READONLY_COLUMN = "S_READONLY";// 只读
    public static String CANSHOW_COLUMN = "S_CANSHOW";// 显示

    public static String DATAREG_TABLE_FS = "FS_DATA_DATAREG";
    public static String DATA_TABLE_FS = "FS_DATA_TABLE";
    public static String DATATABLE_METADATA_FS = "FS_DATA_TABLEMETADATA";
    public static String DATAREG_TABLE_FL = "FL_SYS_DATAREG";
    public static String TABLE_TABLE_FL = "FL_SYS_TABLE";

    /**
     * exportTableChanges compares layer types against VALUE_THREE, VALUE_FOUR and VALUE_FIVE, and
     * queryLayerType falls back to VALUE_ONE; they hold the same strings as ATTRIBUTE_TYPE,
     * POINT_TYPE, LINE_TYPE and POLYGON_TYPE.
     */
    public static String EMPTY_VALUE = "";
    public static String VALUE_ONE = "1";
    public static String VALUE_THREE = "3";
    public static String VALUE_FOUR = "4";
    // 图层类型编码：属性表、点、线、面
    public static String ATTRIBUTE_TYPE = "1";
    public static String POINT_TYPE = "3";
    public static String LINE_TYPE = "4";
    public static String POLYGON_TYPE = "5";
    public static String VALUE_FIVE = "5";

    // json中的key值
    public static String VERSION_KEY = "version";
    public static String DATA_NAME_KEY = "dataName";
    public static String TABLE_TYPE_KEY = "tableType";
    public static String TABLE_NAME_KEY = "tableName";
    public static String SRID_KEY = "srid";
    public static String CODE_KEY = "code";
    public static String ZONE_CODE_KEY = "zonecode";
    public static String DEFINE_KEY = "define";
    /**
     * Keys for the added, updated and deleted record arrays, which AduDataExporter fills from the
     * _A, _U and _D change tables.
     */
    public static String INSERT_RECORD_KEY = "insertrecord";
    public static String UPDATE_RECORD_KEY = "updaterecord";
    public static String DELETE_RECORD_KEY = "deleterecord";
    /**
     * Compared against upper-cased column names in exportTableChanges: PK_UID sets setHasGeometry
     * and MZGUID identifies deleted rows.
     */
    public static String PK_UID_COLUMN = "PK_UID";
    public static String MZGUID_COLUMN = "MZGUID";
    public static String GEOMETRY_TYPE = "GEOMETRY";

    public static String UPLOAD_KEY = "upload";
    public static int DEFAULT_LIMIT = 5;
    /**
     * Registry table from which AduDataExporter reads table names, layer type, geometry column and
     * SRID, through the columns below.
     */
    public static String GEODATASET_TABLE = "FL_SYS_GEODATASET";

    public static String OBJECTID_COLUMN = "OBJECTID";
    public static String GEODATASET_VERSION_COLUMN = "I_VERSION";
    public static String TABLE_NAME_COLUMN = "S_TABLE_NAME";
    public static String TYPE_COLUMN = "L_TYPE";
    public static String GEOMETRY_COLUMN_NAME = "S_GEOMETRY_COLUMN";
    public static String COORD_DIMENSION_COLUMN = "L_COORD_DIMENSION";
    public static String SRID_COLUMN = "L_SRID";
    public static String INDEXTYPE_COLUMN = "L_INDEXTYPE";
    public static String XMIN_COLUMN = "L_XMin";
    public static String YMIN_COLUMN = "L_YMin";

    /**
     * Assigned in the static initializer; several pairs hold the same text, such as
     * ERR_SOURCE_DB_MISSING and ERR_DB_NOT_FOUND_MSG, or ERR_DB_CONNECT and ERR_DB_CONNECT_ALT.
     */
    public static String MSG_DOWNLOAD_STATUS;
    public static String ERR_TABLE_CREATE;
    public static String ERR_SOURCE_DB_MISSING;
    public static String ERR_DB_CONNECT;
    public static String ERR_INCREMENT_INFO;
    public static String MSG_NO_CHANGES;
    public static String ERR_DB_NOT_FOUND_MSG;
    public static String ERR_DB_CONNECT_ALT;
    public static String MSG_NO_CHANGES_ALT;
    public static String ERR_INCREMENT_INFO_ALT;
    public static String ERR_NO_COPYBACK_TABLE;
    public static String ERR_NO_INCREMENT_SUPPORT;

    public static int DEFAULT_STATUS = 0;
    public static int NO_INDEX = -1;
    public static int FIRST_INDEX = 1;

    public static String PROJECT_CONFIG_FILE_NAME = "project.config";

    public static String DELETE_PROJECT_PATH_KEY = "DELETE_PROJECT_PATH";

    // 上次上传的工程数据目录(MapSettings)
    public static String OLD_PROJECT_PATH_KEY = "OLD_PROJECT_PATH";

    static {
        String basePhotoPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/mapzone3/照片/";
        // AduDataExporter copies ERR_SOURCE_DB_MISSING, ERR_DB_CONNECT, ERR_TABLE_CREATE,
        // ERR_INCREMENT_INFO and MSG_NO_CHANGES into its errorMessage.
        ERR_SOURCE_DB_MISSING = "数据库不存在";

        ERR_DB_CONNECT = "数据库连接打开失败";

        ERR_TABLE_CREATE = "表创建失败";

        MSG_DOWNLOAD_STATUS = "正在下载数据，已经下载";

        ERR_INCREMENT_INFO = "增量信息生成失败";

        MSG_NO_CHANGES = "未检测到更新内容";

        ERR_DB_NOT_FOUND_MSG = "数据库不存在";

        ERR_DB_CONNECT_ALT = "数据库连接打开失败";

        MSG_NO_CHANGES_ALT = "未检测到更新内容";

        ERR_INCREMENT_INFO_ALT = "增量信息生成失败";

        ERR_NO_COPYBACK_TABLE = "数据库中没有FS_SYN_COPYBACKTABLES表";

        ERR_NO_INCREMENT_SUPPORT = "数据不支持生成增量";
    }

}
