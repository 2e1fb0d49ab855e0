/*
 * Scans attribute tables for stored values that break their field definitions, and returns one
 * result per offending row and check. checkFields walks each named table and each of its fields.
 * It reads a flag mask through FlagLookup and chooses length, illegal-character, decimal-place and
 * empty checks from it. Each check is an SQL string built by a helper and run by runQuery, which
 * feeds the rows to a ResultCollector. The collector turns each row into a CheckResult tagged with
 * an error type from 0 to 4, and the lists are joined in table-then-field order.
 */
package cn.dradavo.mapzone.helper;

import android.database.Cursor;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.RowCallback;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;

import java.util.ArrayList;
import java.util.List;

public class FieldChecker {

    // 对属性表要素 进行检查
    public static List<CheckResult> checkFields(List<String> tableNames) {
        // The lookup may be null; the flag then stays 0, which runs the length and character
        // checks but not the empty check.
        FlagLookup mConfig = MapzoneApplication.getInstance().getCallback();

        // 结果集
        List<CheckResult> resultList = new ArrayList<CheckResult>();

        DataProvider dbProvider = DataManager.getInstance().getMetaProvider();

        for (String tableName : tableNames) {
            TableDefinition tableDefinition = DataManager.getInstance().findLayer(tableName);
            // Table names with no definition are skipped and add no results.
            if (tableDefinition == null) {
                continue;
            }
            // The uid field is selected as the first column, so each result's record id comes from
            // it.
            String key = tableDefinition.getUidField();

            ArrayList<FieldDefinition> fieldList = tableDefinition.getFields();
            if (fieldList == null) continue;

            for (FieldDefinition field : fieldList) {
                String fieldName = field.fieldName;

                int flag = 0;

                if (mConfig != null) {
                    flag = mConfig.lookupFieldFlags(tableName, fieldName);
                }

                // 针对是否超出长度
                if ((flag == 0) || ((flag & 2) > 0)) {

                    // 数字类型  在数据库中 字段长度是有意义的，文本类型的字段长度只是存储的是输入的字符数
                    if (field.fieldType != DataRowTypes.FieldType.FIELD_TYPE_INTEGER && field.fieldType != DataRowTypes.FieldType.FIELD_TYPE_DOUBLE) {
                        int maxLen = field.maxLength;// 字段的最大长度
                        List<CheckResult> rowList = runQuery(dbProvider, buildLengthCheckSql(tableName, key, fieldName, maxLen), tableDefinition, field, 0, maxLen);
                        resultList.addAll(rowList);
                    }
                }

                // 针对是否包含非法字符
                if ((flag == 0) || ((flag & 4) > 0)) {
                    // Integer fields get one query of type 1. Double fields get two: type 2 for
                    // characters and type 3 for decimal places.
                    if (field.fieldType == DataRowTypes.FieldType.FIELD_TYPE_INTEGER) {
                        // 检查 包含非整数字符
                        List<CheckResult> rowList = runQuery(dbProvider, buildTextCheckSql(tableName, key, fieldName, true), tableDefinition, field, 1, -1);
                        resultList.addAll(rowList);
                    } else if (field.fieldType == DataRowTypes.FieldType.FIELD_TYPE_DOUBLE) {
                        // 检查 包含非数字字符
                        List<CheckResult> rowList = runQuery(dbProvider, buildTextCheckSql(tableName, key, fieldName, false), tableDefinition, field, 2, -1);
                        resultList.addAll(rowList);
                        // 检查 小数位数超出最大长度
                        int maxLen = field.decimalDigits;// 字段的小数点位数
                        List<CheckResult> rowList2 = runQuery(dbProvider, buildDecimalCheckSql(tableName, key, fieldName, maxLen), tableDefinition, field, 3, maxLen);
                        resultList.addAll(rowList2);
                    }
                }

                // 针对是否为空
                if ((flag & 8) > 0) {
                    String sql = buildEmptyCheckSql(tableName, key, fieldName);
                    List<CheckResult> rowList = runQuery(dbProvider, sql, tableDefinition, field, 4, -1);
                    resultList.addAll(rowList);

                }

            }
        }

        return resultList;
    }

    /**
     * Returns rows whose value is non-blank, nonzero, and equal to neither its CAST as double nor
     * its CAST as int; for example "12a" differs from both 12.0 and 12, so it is reported. For an
     * integer field a value that differs from its CAST as int is reported, so 1.5 is too.
     */
    private static String buildTextCheckSql(String tableName, String key, String fileName, boolean integer) {
        // 只查询 _M 表中存在的记录
        StringBuilder sb = new StringBuilder();
        // Table, key and field names are spliced in unquoted, so they must be plain column and
        // table identifiers.
        sb.append("SELECT ").append(key).append(",").append(fileName);
        sb.append(" FROM ").append(tableName);
        sb.append(" where MZGUID IN(SELECT MZGUID FROM ").append(tableName).append("_M)");
        sb.append(" AND ").append(fileName).append(" is not null");
        sb.append(" and trim(").append(fileName).append(")").append(" !=\"\"");
        sb.append(" and ").append(fileName).append(" != 0");
        sb.append(" and ").append(fileName).append(" != 0.0");
        if (integer) {
            sb.append(" and CAST(").append(fileName).append(" as int)!=").append(fileName);
            return sb.toString();
        }
        // 排除可转换为数字的值
        sb.append(" and (").append("CAST(").append(fileName).append(" as double)!=").append(fileName).append(" and ").append("CAST(").append(fileName).append(" as int)!=").append(fileName).append(") ");
        return sb.toString();
    }

    // 获取长度判断的Sql
    private static String buildLengthCheckSql(String tableName, String key, String fileName, int maxLength) {
        // 只查询 _M 表中存在的记录
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(key).append(",").append(fileName);
        sb.append(" FROM ").append(tableName);
        sb.append(" where  MZGUID IN(SELECT MZGUID FROM ").append(tableName).append("_M)");
        // Reports values longer than the limit. For example, with a limit of 10 an
        // eleven-character value is reported and a ten-character one is not.
        sb.append(" AND length(").append(fileName).append(")").append(" > ").append(maxLength);

        return sb.toString();
    }

    // 获取不允许为空判断的Sql
    private static String buildEmptyCheckSql(String tableName, String key, String fileName) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(" ").append(key).append(",").append(fileName);
        sb.append(" FROM ").append(tableName);
        // Unlike the other queries, this one is not limited to rows whose MZGUID is in the _M
        // table; it matches values that are null or blank after trim.
        sb.append(" where ").append(" trim(").append(fileName).append(")==\"\"").append("  OR ").append(fileName).append(" is null");

        return sb.toString();
    }

    // 执行查询，获得所有的结果
    private static List<CheckResult> runQuery(DataProvider dbProvider, String sql, TableDefinition tableDefinition, FieldDefinition field, int errorType, int maxLength) {
        // Each query gets its own collector, so error type and limit stay tied to that field and
        // check.
        ResultCollector collector = new ResultCollector(tableDefinition, field.aliasName, errorType, maxLength);
        dbProvider.fillRows(collector, sql);
        return collector.getResults();
    }

    // 获取小数位数判断Sql
    private static String buildDecimalCheckSql(String tableName, String key, String fileName, int maxLength) {
        // 只查询 _M 表中存在的记录
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(" ").append(key).append(",").append(fileName);
        sb.append(" FROM ").append(tableName);
        sb.append(" where ").append(" MZGUID IN(SELECT MZGUID FROM ").append(tableName).append("_M)");
        // Only values that equal their numeric cast are measured, so text with letters is left to
        // the character check.
        sb.append(" AND (").append("CAST(").append(fileName).append(" as double)==").append(fileName).append(" or ").append("CAST(").append(fileName).append(" as int) ==").append(fileName).append(" ) and");
        // Decimal places are the total length minus the integer part's length minus one for the
        // point. For example, 3.14159 gives 7 - 1 - 1 = 5, reported when the limit is 2. A whole
        // number like 12 gives 2 - 2 - 1 = -1 and is never reported.
        sb.append(" length(").append(fileName).append(") - length(").append("CAST(").append(fileName).append(" as int))-1 > ").append(maxLength);
        return sb.toString();
    }

    /**
     * Collects rows from the native cursor into CheckResults; readCursor does nothing, so rows
     * arrive only through readNativeCursor.
     */
    static class ResultCollector implements RowCallback {
        private final String layerName;
        private final String fieldName;
        private final String tableName;

        int errorType = -1;
        private final int maxLength;
        private List<CheckResult> results;

        public ResultCollector(TableDefinition tableDefinition, String fieldName, int errorType, int maxLength) {
            this.tableName = tableDefinition.getName();
            this.layerName = tableDefinition.getDisplayName();
            this.fieldName = fieldName;
            this.errorType = errorType;
            this.maxLength = maxLength;
            this.results = new ArrayList<>();
        }

        public List<CheckResult> getResults() {
            return results;
        }

        @Override
        public void readCursor(Cursor cursor) {
        }

        @Override
        public void readNativeCursor(UniNativeDBCursor cursor) {
            // A cursor that is already closed adds no results.
            if (cursor.isClosed())
                return;

            while (cursor.moveToNext()) {
                // Column 0 is the uid and column 1 the field value, matching the SELECT order of
                // every builder.
                String recordId = cursor.getValue(0);
                String values = cursor.getValue(1);

                CheckResult info = new CheckResult(this.layerName, this.tableName, fieldName, recordId, values, errorType, maxLength);
                this.results.add(info);
            }
        }
    }

    // 要素检查结果
    public static class CheckResult {

        private String dataSource;
        private String tableName;

        private String fieldName;
        private String recordId;
        private String value;
        private int errorType;// 错误的类型
        private final int maxLength;// 字段最大长度

        public CheckResult(String dataSource, String tableName, String fieldName, String recordId, String value, int errorType, int maxLength) {
            this.dataSource = dataSource;
            this.tableName = tableName;
            this.fieldName = fieldName;
            this.recordId = recordId;
            this.value = value;
            this.errorType = errorType;
            this.maxLength = maxLength;
        }

        public String getRecordId() {
            return recordId;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getValue() {
            return value;
        }

        // 获取错误的信息
        public String getErrorMessage() {
            // Types 0 and 3 append the limit when it is 0 or more. Types 1, 2 and 4 have fixed
            // text, and any other type returns null.
            String error = null;
            switch (errorType) {
                case 0:
                    error = "输入的内容超出最大长度" + (maxLength >= 0 ? maxLength : "");
                    break;
                case 1:
                    error = "输入的整数中包含非法字符";
                    break;
                case 2:
                    error = "输入的数字包含非法字符";
                    break;
                case 3:
                    error = "输入的小数位数超出最大度" + (maxLength >= 0 ? maxLength : "");
                    break;
                case 4:
                    error = "当前字段不允许为空";
                    break;
            }
            return error;
        }

        public String getDataSource() {
            return dataSource;
        }

        public String getTableName() {
            return tableName;
        }

    }

    /**
     * Returns a bit mask per table and field; 0 selects the default length and character checks.
     */
    public interface FlagLookup {
        int lookupFieldFlags(String tableName, String fieldName);
    }

}
