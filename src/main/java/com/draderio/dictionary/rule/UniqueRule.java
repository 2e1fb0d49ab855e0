/*
 * Checks that no other row in the rule's dictionary table has the same value for the rule's field.
 * The check can be limited to rows sharing the values of the fields listed in the expression.
 * validate builds a SELECT from the edited row and the new value and runs it through the table's
 * provider. getFieldsDescription and buildMessage turn the scope fields and the key into a
 * readable message, using field definitions when they are found.
 */
package com.draderio.dictionary.rule;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * 限定指定字段在某几个字段确定的作用域内必须唯一
 */

public class UniqueRule extends Rule {

    /**
     * Scope fields come from the comma-separated expression. The list stays empty when the
     * expression is blank, so uniqueness is then checked over the whole table.
     */
    private List<String> keyFields;

    public UniqueRule(String dictionaryName, String key, String expression, String message, int level) {
        super(dictionaryName, key, expression, message, level);
        keyFields = new ArrayList<>();
        parseFields(expression);
    }

    private void parseFields(String expression) {
        expression = expression.trim();
        if(expression.isEmpty()) {
            return;
        }

        List<String> fields = new ArrayList<String>();
        String [] names = expression.split(",");
        for(String name : names) {
            fields.add(name.trim());
        }

        this.keyFields = fields;
    }

    @Override
    public ValidationResult validate(DataRow row, String value) {

        if(null == row) {
            // Without a row there are no scope values or primary key to use, so the rule passes.
            return new ValidationResult(this, true);
        }

        String layerName = getDictionaryName();
        // The name is bracket-quoted unless it already contains [. For example, parcel becomes
        // [parcel].
        String table = layerName.indexOf('[') < 0 ? "[" + layerName + "]" : layerName;

        String whereClause = buildWhereClause(row, value);

        String sql = "SELECT * FROM " + table + " WHERE " + whereClause;

        DataManager manager = DataManager.getInstance();
        TableDefinition layerInfo = manager.findLayer(layerName);
        DataRowSet rs = layerInfo.getProviderForTable().queryTableInfo(sql);

        // Passes when no row matches, or when the only match has the same primary key as the row
        // being validated, meaning the row itself. Two or more matches fail.
        boolean result = rs.getRowCount() <= 0 || (rs.getRowCount() == 1 && rs.getRow(0).getPrimaryKeyValue().equals(row.getPrimaryKeyValue()));

        return new ValidationResult(this, result);
    }

    public String getFieldsDescription() {

        StringBuilder provisos = new StringBuilder();
        if(!keyFields.isEmpty()) {
            DataManager manager = DataManager.getInstance();
            String layerName = getDictionaryName();
            TableDefinition layer = manager.findLayer(layerName);
            for(String field : keyFields) {

                if(provisos.length() > 0) {
                    provisos.append(",");
                }

                if(null != layer) {

                    FieldDefinition ff = layer.getField(field);
                    String tip = ff != null ? ff.dbTypeLabel() : field;

                    provisos.append(tip);
                }
                else{
                    provisos.append(field);
                }
            }
        }

        if(provisos.length() > 0) {
            provisos.insert(0, "在相同的");
            provisos.append("下，");
        }

        return provisos.toString();
    }

    private String buildWhereClause(DataRow row, String value) {

        String key = getKey();
        StringBuilder clause = new StringBuilder();
        for(String field : keyFields) {
            // A scope field equal to the rule's own key, ignoring case, is skipped because the key
            // condition is appended last. Example: key code, expression "region,code", row region
            // A and value x'y give region='A' AND code='x''y'.
            if(!field.equalsIgnoreCase(key)) {
                clause.append(field)
                        .append("='")
                        .append(escapeSql(row.getString(field)))
                        .append("' AND ");
            }
        }

        clause.append(getKey())
                .append("='")
                .append(escapeSql(value))
                .append("'");

        return clause.toString();
    }

    // 转义字符串常量中的单引号
    private static String escapeSql(String text) {
        // Null stays null and is then appended inside the quotes as the text null.
        return text == null ? null : text.replace("'", "''");
    }


    @Override
    protected String buildMessage() {

        String provisos = getFieldsDescription();

        DataManager manager = DataManager.getInstance();
        String layerName = getDictionaryName();
        TableDefinition layer = manager.findLayer(layerName);
        String fieldName = getKey();
        if(null != layer) {
            FieldDefinition meta = layer.getField(getKey());
            if (null != meta) {
                fieldName = meta.toString();
            }
        }

        return provisos + fieldName  + "不允许相同";
    }

    @Override
    protected String getTypeName() {
        return "唯一";
    }

}
