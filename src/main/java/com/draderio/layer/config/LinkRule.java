/*
 * Interprets a mapping string of comma-separated leftField=rightField pairs between two tables and
 * turns it into SQL fragments, column lists and joined row values. Each method splits mapping
 * again on every call, first on commas and then each pair on "=". Index 0 of a pair names the left
 * table's field and index 1 the right table's. toWhereClause, rightColumns and rightValues read
 * index 1, so every pair must contain "="; toJoinCondition skips pairs without one.
 */
package com.draderio.layer.config;

import android.text.TextUtils;

//连接规则
public class LinkRule {
    /**
     * Never null in use, since every method splits it directly.
     */
    private String mapping;
    private String label;

    public String getLeftTable() {
        return leftTable;
    }

    private String leftTable;

    public String getRightTable() {
        return rightTable;
    }

    private String rightTable;

    public LinkRule(String left, String label, String leftTable, String rightTable, String mapping, String mapword) {
        this.leftTable = leftTable;
        this.rightTable = rightTable;
        this.mapping = mapping;
        this.label = label;
    }

    //获取一对多查询的sql语句
    public String toWhereClause(DataRow leftRow) {
        StringBuilder whereClause = new StringBuilder();

        String[] fields = mapping.split(",");
        for (int i = 0; i < fields.length; i++) {
            String[] leftRightFields = fields[i].split("=");
            // getSqlValue supplies the value text placed into the clause. For example, mapping
            // "id=pid" with a row whose id gives 5 yields "pid=5". The right name is appended as
            // split, without trimValue.
            String value = leftRow.getSqlValue(trimValue(leftRightFields[0]));
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append(leftRightFields[1] + "=" + value);
        }
        return whereClause.toString();
    }

    //获取一对多查询的右表的查询列
    public String rightColumns() {
        // Right field names in pair order, joined by commas; for example, "a=b, c=d" gives "b,d".
        String[] fields = mapping.split(",");


        String rightColums = "";
        for (int i = 0; i < fields.length; i++) {
            String[] leftRightFields = fields[i].split("=");
            if (i == fields.length - 1) {
                rightColums += trimValue(leftRightFields[1]);
            } else {
                rightColums += trimValue(leftRightFields[1]) + ",";
            }

        }
        return rightColums;
    }

    //获取标签
    public String getLabel() {
        return label;
    }

    //获取splite查询的链接条件
    public String toJoinCondition() {
        StringBuilder joinSql = new StringBuilder();

        String[] fields = mapping.split(",");
        boolean firstField = true;
        for (String field : fields) {
            String[] leftRightFields = field.split("=");
            // For example, with leftTable t1, rightTable t2 and mapping "id=pid,code=pcode", the
            // result is "t1.id=t2.pid AND t1.code=t2.pcode".
            if (leftRightFields.length > 1) {
                if (!firstField) {
                    joinSql.append(" AND ");

                }
                joinSql.append(leftTable);
                joinSql.append(".");
                joinSql.append(trimValue(leftRightFields[0]));
                joinSql.append("=");
                joinSql.append(rightTable);
                joinSql.append(".");
                joinSql.append(trimValue(leftRightFields[1]));
            }
            firstField = false;
        }
        return joinSql.toString();
    }

    //获取行中右表连接字段的值，有空值时返回空字符串
    public String rightValues(DataRow row) {
        String[] fields = mapping.split(",");

        String rightValues = "";
        for (int i = 0; i < fields.length; i++) {
            String[] leftRightFields = fields[i].split("=");
            // Any empty right value aborts with "", so callers get either all values or none.
            if (TextUtils.isEmpty(row.getString(trimValue(leftRightFields[1])))) {
                return "";
            }
            if (i == fields.length - 1) {
                // For example, "a=b,c=d" with b="1" and d="x" gives "1,x"; no separator follows
                // the last value.
                rightValues += row.getString(trimValue(leftRightFields[1]));
            } else {
                rightValues += row.getString(trimValue(leftRightFields[1])) + ",";
            }

        }
        return rightValues;
    }

    //获取行中左表连接字段的值，有空值时返回空字符串
    public String leftValues(DataRow row) {
        String[] fields = mapping.split(",");

        String leftValues = "";
        for (int i = 0; i < fields.length; i++) {
            String[] leftRightFields = fields[i].split("=");
            // Any empty left value aborts with "" before the rest are read.
            if (TextUtils.isEmpty(row.getString(trimValue(leftRightFields[0])))) {
                return "";
            }
            if (i == fields.length - 1) {
                leftValues += row.getString(trimValue(leftRightFields[0]));
            } else {
                leftValues += row.getString(trimValue(leftRightFields[0])) + ",";
            }

        }
        return leftValues;
    }

    //获取一对多查询的左表的查询列
    public String leftColumns() {
        // Reads only index 0, so a pair without "=" still contributes its whole text as a name;
        // for example, "a=b, c=d" gives "a,c".
        String[] fields = mapping.split(",");
        String leftColumns = "";
        for (int i = 0; i < fields.length; i++) {
            String[] leftRightFields = fields[i].split("=");
            if (i == fields.length - 1) {
                leftColumns += trimValue(leftRightFields[0]);
            } else {
                leftColumns += trimValue(leftRightFields[0]) + ",";
            }
        }
        return leftColumns;
    }

    //trim字段名,有可能会有空格,手动去除一下
    public String trimValue(String value) {
        // Null and "" are returned as they are; any other value loses leading and trailing
        // whitespace.
        if (TextUtils.isEmpty(value)) {
            return value;
        } else {
            return value.trim();
        }
    }

}
