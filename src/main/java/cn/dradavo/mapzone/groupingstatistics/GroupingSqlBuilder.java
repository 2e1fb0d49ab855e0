/*
 * Builds the SQLite statement for grouped statistics over one table from a list of group fields, a
 * list of summed fields and an optional raw WHERE text. buildSummarySql wraps a grouped detail
 * query in an outer query that groups again and sorts by every group field; the detail query can
 * be combined by UNION ALL with subtotal and total queries. When columns are selected, a
 * dictionary field that belongs to a relation group is expanded into all fields of that group.
 * Field lists are held by reference and read on each build, so setters take effect on the next
 * call.
 */
package cn.dradavo.mapzone.groupingstatistics;

import android.text.TextUtils;

import com.draderio.action.BusinessAction;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.util.MzLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupingSqlBuilder implements Serializable {

    private ArrayList<String> groupFields = new ArrayList<String>();
    private ArrayList<String> sumFields = new ArrayList<String>();
    private String whereClause = "";
    private String tableName;
    /**
     * A quoted SQL string literal written in place of group columns in subtotal and total rows.
     */
    private String totalLabel = "'合计'";
    /**
     * When false, the summary holds only the detail groups, with no subtotal or total rows.
     */
    private boolean useUnion = false;

    public GroupingSqlBuilder() {
        this("", null, null, "", false);
    }

    /**
     * The detail query, optionally followed by one UNION ALL subtotal query per depth from 1 to
     * groupFields.size() (the total).
     */
    private String buildBaseQuery() {
        MzLog.logDebug("");
        String baseQuery = buildSelectSql();
        if (this.useUnion) {
            baseQuery += buildUnionAll();
        }
        return baseQuery;
    }

    private String buildGroupBy() {
        MzLog.logDebug("");
        // Example with group fields [A, B]: " GROUP BY (CASE WHEN A ISNULL THEN '' ELSE A
        // END),(CASE WHEN B ISNULL THEN '' ELSE B END)". Mapping NULL to an empty string puts NULL
        // and empty values in one group. Only the listed fields are grouped, not the columns a
        // relation group expands into.
        StringBuffer sql = new StringBuffer();
        sql.append(" GROUP BY ");
        for (int k = 0; k < this.groupFields.size(); k++) {
            String field = this.groupFields.get(k);
            if (k != 0) {
                sql.append(",");
            }
            sql.append("(CASE WHEN ");
            sql.append(field);
            sql.append(" ISNULL THEN '' ELSE ");
            sql.append(field);
            sql.append(" END)");
        }
        return sql.toString();
    }

    private String buildOrderBy() {
        MzLog.logDebug("");
        StringBuffer sql = new StringBuffer();
        sql.append(" ORDER BY ");
        // Sorting by every group field keeps rows with the same first field adjacent, which
        // GroupingStatisticsView.buildGroupData relies on to split them into levels. Example: "
        // ORDER BY A ASC,B ASC".
        int size = this.groupFields.size();

        for (int i = 0; i < size; i++) {
            sql.append(this.groupFields.get(i));
            sql.append(" ASC");
            if (i != size - 1) {
                sql.append(",");
            }
        }
        return sql.toString();
    }

    private String buildSelectSql() {
        MzLog.logDebug("");
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append(buildSelectColumns());
        sql.append(" FROM [");
        sql.append(this.tableName);
        sql.append("]");

        // The clause is inserted as written; an empty or null clause adds nothing.
        if (!TextUtils.isEmpty(this.whereClause)) {
            sql.append(" WHERE " + this.whereClause);
        }
        sql.append(buildGroupBy());
        return sql.toString();
    }

    private String buildSelectColumns() {
        MzLog.logDebug("");
        StringBuffer sql = new StringBuffer();
        // The table must be a known layer and each group field must exist in it, since both
        // lookups are dereferenced without a check.
        TableDefinition tableDef = DataManager.getInstance().findLayer(getTableName());
        for (String fieldName : this.groupFields) {
            FieldDefinition fieldDef = tableDef.getField(fieldName);
            if ((fieldDef.isDictionary()) && (!TextUtils.isEmpty(fieldDef.getRelationGroup()))) {

                // Each field of the relation group becomes its own column, in relationIndex order.
                // Entries with an empty name are skipped.
                for (FieldDefinition def : findGroupedFields(fieldName)) {
                    if (!TextUtils.isEmpty(def.fieldName)) {
                        sql.append(",");
                        sql.append(def.fieldName);
                    }
                }
            } else {
                sql.append(",");
                sql.append(fieldName);
            }
        }

        for (String fieldName : this.sumFields) {
            sql.append(", SUM(");
            sql.append(fieldName);
            sql.append(") AS ");
            sql.append(fieldName);
        }
        // Every column was written with a leading comma, so dropping the first character removes
        // the surplus one. At least one column must be produced, or substring throws.
        return sql.toString().substring(1);
    }

    /**
     * Two group fields give the subtotals (depth 1) and the total (depth 2). A single group field
     * gives the total only.
     */
    private String buildUnionAll() {
        StringBuffer sql = new StringBuffer();
        for (int i = 1; i <= this.groupFields.size(); i++) {
            sql.append(" UNION ALL ");
            sql.append(buildUnionSql(i));
        }
        return sql.toString();
    }

    public void setUseUnion(boolean useUnion) {
        this.useUnion = useUnion;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String buildSummarySql() {
        MzLog.logDebug("");
        StringBuffer sql = new StringBuffer();
        // Example with group [A], sum [S] and union on: SELECT A, SUM(S) AS S FROM (SELECT A,
        // SUM(S) AS S FROM [t] GROUP BY ... UNION ALL SELECT label AS A,SUM(S) AS S FROM [t])
        // GROUP BY ... ORDER BY A ASC. The outer query regroups the combined rows so that detail
        // and labelled rows come out as one sorted set.
        sql.append("SELECT ").append(buildSelectColumns()).append(" FROM (")
                .append(buildBaseQuery()).append(")");
        sql.append(buildGroupBy());
        sql.append(buildOrderBy());
        return sql.toString();
    }

    public ArrayList<String> getSumFields() {
        return this.sumFields;
    }

    public String getTableName() {
        return this.tableName;
    }

    public GroupingSqlBuilder(String tableName) {
        this(tableName, null, null, "", false);
    }

    public ArrayList<String> getGroupFields() {
        return this.groupFields;
    }

    public String getWhereClause() {
        return this.whereClause;
    }

    /**
     * Null field lists keep the empty defaults, so the builds never see a null list from this
     * constructor. The setters below store whatever they receive.
     */
    public GroupingSqlBuilder(String tableName, ArrayList<String> groupFields,
            ArrayList<String> sumFields, String whereClause, boolean bUnion) {
        this.tableName = tableName;
        if (groupFields != null) {
            this.groupFields = groupFields;
        }
        if (sumFields != null) {
            this.sumFields = sumFields;
        }
        this.whereClause = whereClause;
        this.useUnion = bUnion;
    }

    public void setGroupFields(ArrayList<String> groupFields) {
        this.groupFields = groupFields;
    }

    public void setSumFields(ArrayList<String> sumFields) {
        this.sumFields = sumFields;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    // Subtotal query: the last "depth" group columns are replaced by the total label
    // and left out of the GROUP BY.
    private String buildUnionSql(int depth) {
        MzLog.logDebug("");
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        int groupCount = this.groupFields.size();
        TableDefinition tableDef = DataManager.getInstance().findLayer(getTableName());

        // Example with group fields [A, B], sum [S] and depth 1: A is kept and B is written as the
        // label AS B, giving SELECT A,label AS B,SUM(S) AS S. The test groupCount - depth <= k
        // marks the last depth positions.
        for (int k = 0; k < groupCount; k++) {
            String field = this.groupFields.get(k);
            FieldDefinition fieldDef = tableDef.getField(field);
            if ((fieldDef.isDictionary()) && (!TextUtils.isEmpty(fieldDef.getRelationGroup()))) {
                for (FieldDefinition def : findGroupedFields(field)) {
                    if (!TextUtils.isEmpty(def.fieldName)) {
                        appendUnionColumn(sql, def.fieldName, groupCount - depth <= k);
                    }
                }
            } else {
                appendUnionColumn(sql, field, groupCount - depth <= k);
            }
        }
        // Each column ends with a comma. The comma is kept as the separator before the SUM columns
        // and is dropped only when no SUM follows.
        if (this.sumFields.isEmpty() && sql.charAt(sql.length() - 1) == ',') {
            sql.setLength(sql.length() - 1);
        }

        groupCount = this.sumFields.size();
        for (int k = 0; k < groupCount; k++) {
            String field = this.sumFields.get(k);
            sql.append("SUM(");
            sql.append(field);
            sql.append(") AS ");
            sql.append(field);
            if (k != groupCount - 1) {
                sql.append(",");
            }
        }
        sql.append(" FROM [");
        sql.append(this.tableName);
        sql.append("]");
        if (!TextUtils.isEmpty(this.whereClause)) {
            sql.append(" WHERE " + this.whereClause);
        }
        // groupCount is reused here for the number of grouped columns, which the separator test
        // below depends on; the total (every group column replaced) has no GROUP BY.
        int num = groupCount = this.groupFields.size() - depth;
        if (num > 0) {
            sql.append(" GROUP BY ");
        }
        // Depth 1 with [A, B] groups by A alone. It uses the same NULL-to-empty mapping as the
        // detail query, so the subtotal groups match the detail groups.
        for (int k = 0; k < num; k++) {
            String field = this.groupFields.get(k);
            sql.append("(CASE WHEN ");
            sql.append(field);
            sql.append(" ISNULL THEN '' ELSE ");
            sql.append(field);
            sql.append(" END)");
            if (k != groupCount - 1) {
                sql.append(",");
            }
        }

        return sql.toString();
    }

    /**
     * The label column keeps the field's name through AS, so the outer summary query can select
     * and group it under the same name as the detail column.
     */
    private void appendUnionColumn(StringBuffer sql, String field, boolean labelled) {
        if (labelled) {
            sql.append(totalLabel);
            sql.append(" AS ");
        }
        sql.append(field);
        sql.append(",");
    }

    /**
     * Takes the fields the layer style lists for this field. When the style lists none, it takes
     * every table field with the same relation group instead. Either list is sorted in place by
     * ascending relationIndex.
     */
    private ArrayList<FieldDefinition> findGroupedFields(String fieldName) {
        TableDefinition tableDef = DataManager.getInstance().findLayer(this.tableName);
        BusinessAction style = DataManager.getInstance().getLayerStyle(tableDef);
        FieldDefinition fieldDef = tableDef.getField(fieldName);
        ArrayList<FieldDefinition> fields = tableDef.getFields();
        ArrayList<FieldDefinition> list = style.listFields(tableDef, fieldDef);
        if ((list == null) || (list.size() == 0)) {
            list = new ArrayList<FieldDefinition>();
            for (FieldDefinition field : fields) {
                if (field.getRelationGroup().equals(fieldDef.getRelationGroup())) {
                    list.add(field);
                }
            }
        }

        Collections.sort(list, new Comparator<FieldDefinition>() {
            @Override
            public int compare(FieldDefinition lhs, FieldDefinition rhs) {
                // Fields with equal relationIndex compare as 0 and keep their order, since
                // Collections.sort is stable.
                if (lhs.relationIndex > rhs.relationIndex)
                    return 1;
                else if (lhs.relationIndex == rhs.relationIndex)
                    return 0;
                else
                    return -1;
            }
        });
        return list;
    }
}
