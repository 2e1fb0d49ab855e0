/*
 * Holds one record of a named table as a JSON object of lower-cased column names to string values,
 * tracks its edit state, and turns values into SQL literals, filter clauses and dictionary display
 * text. Table and field definitions, business actions and data providers are all looked up from
 * the DataManager singleton by table name. setValue moves a saved row into editing; save and
 * saveField hand the row to the table's provider, then mark it saved and pass a fresh copy to
 * onCopy.
 */
package com.draderio.layer.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.draderio.action.BusinessAction;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.NumberParser;

public class DataRow implements DataRowTypes {
    /**
     * Maps column position to column name; when null, positional reads follow the key order of
     * values instead. Copies share the same map.
     */
    private Map<Integer, String> columnNames;
    private String tableName;


    /**
     * setValue stores keys lower-cased and the getters lower-case names before lookup, so
     * mixed-case keys placed here through setValues or a constructor are not found by name.
     */
    private JSONObject values;
    private RowState state;
    /**
     * Set by setValueObject or fetched through the table's ValueSource; copyFrom clears it.
     */
    private Object cachedValue;
    /**
     * Filled on the first getPrimaryKeyName call and reused afterwards.
     */
    private String primaryKeyName; // 缓存主键名称

    /**
     * Set when a non-null value object is assigned; it lets save go ahead even when every column
     * is blank.
     */
    private boolean valueChanged = false;

    /**
     * New empty row without a column map, so positional access follows key order.
     */
    public DataRow(String tableName) {
        this.tableName = tableName;
        values = new JSONObject();

        setState(RowState.DataRowNew);
    }

    /**
     * Resolves the definition on every call, so a re-registered table is picked up.
     */
    private TableDefinition getTable() {
        return DataManager.getInstance().getLayerByName(tableName);
    }

    /**
     * A value counts as empty when it is "" or "0"; e.g. {"a":"","b":"0"} is empty, {"a":"1"} is
     * not. save uses this to skip writing blank rows.
     */
    private boolean isAllValuesEmpty() {
        try {
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String columnName = keys.next();
                String value = values.getString(columnName);
                if (!value.isEmpty() && !value.equals("0")) {
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * New and in-editing rows become saved; saved rows stay saved; each of these then gives onCopy
     * a fresh snapshot. A deleted row is left untouched.
     */
    private void updateStateAfterSave() {
        switch (state) {
            case DataRowNew:
                setState(RowState.DataRowSaved);
                onCopy(copy());
                break;
            case DataRowInEditing:
                setState(RowState.DataRowSaved);
                onCopy(copy());
                break;
            case DataRowSaved:
                onCopy(copy());
                break;
        }
    }

    /**
     * Only a saved row changes, to in-editing; a row that was never saved stays new until save
     * succeeds.
     */
    private void markEdited() {
        switch (state) {
            case DataRowNew:
                break;

            case DataRowSaved:
                setState(RowState.DataRowInEditing);
                break;

            case DataRowInEditing:
                break;

            case DataRowDeleted:
                break;

            default:
                setState(RowState.DataRowInEditing);
                break;
        }
    }

    public void setState(RowState state) {
        this.state = state;
    }

    /**
     * Gives "" for an unmapped index, or for an index at or past the number of stored values when
     * there is no map.
     */
    public String getKeyName(int columnIndex) {
        try {
            if (columnNames != null) {
                if (columnNames.containsKey(columnIndex)) {
                    return columnNames.get(columnIndex);
                }
                return "";
            }

            if (columnIndex < values.length()) {
                int index = 0;
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    if (columnIndex == index++) {
                        return key;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A missing column is logged and empty text is skipped, both leaving 0; e.g. "42" gives 42.
     */
    public long getLong(String columnName) {
        long result = 0;
        try {
            columnName = columnName.toLowerCase();
            String text = values.getString(columnName);
            if (!TextUtils.isEmpty(text)) {
                result = Long.parseLong(text);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * With columnNames this returns the value at that index. Without it, the index follows the key
     * order of values.
     */
    public String getValueAt(int col) {
        try {
            if (columnNames != null) {
                if (columnNames.containsKey(col)) {
                    // Mapped names are lower-cased to match stored keys; a mapped column absent
                    // from values ends in the catch and returns "".
                    String keyName = columnNames.get(col).toLowerCase();
                    return values.getString(keyName);
                }
                return "";
            }

            if (col < values.length()) {
                int index = 0;
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    if (col == index++) {
                        return values.getString(key);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A missing column returns "" without logging, unlike getLong.
     */
    public String getString(String columnName) {
        String result = "";
        try {
            columnName = columnName.toLowerCase();
            if (values.has(columnName)) {
                result = values.getString(columnName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Dictionary codes come back as their display names through formatValue.
     */
    public String getFormattedValue(String fieldName) {
        String value = getString(fieldName);
        return formatValue(value,fieldName);
    }

    /**
     * Returns the field itself, so edits made through it bypass markEdited and state tracking.
     */
    public JSONObject getValues() {
        return values;
    }

    //like "fieldA='valueA' and fieldB='valueB'"
    public String getWhereClause() {
        try {
            StringBuilder where = new StringBuilder();
            TableDefinition layer = DataManager.getInstance().getLayerByName(tableName);
            BusinessAction bs = DataManager.getInstance().getLayerStyle(layer);
            // Display field names come from the table's business action, lower-cased and comma
            // separated; each is paired with its getSqlValue literal, e.g. "s3,s" gives s3='x' and
            // s=5 when s is numeric. Any failure returns "".
            String dispFields = bs.getDisplayName().toLowerCase();
            String[] dispFieldArr = dispFields.split(",");
            for (int i = 0; i < dispFieldArr.length; i++) {
                if (i > 0) {
                    where.append(" and ");
                }
                String displayField = dispFieldArr[i];
                where.append(displayField + "=" + getSqlValue(displayField));
            }
            return where.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public RowState getState() {
        return state;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * 作用：判断数据状态是否被修改
     */
    public boolean isModified() {
        // New, in-editing and deleted rows all count as modified; only a saved row does not.
        return state != RowState.DataRowSaved;
    }

    public boolean isValueChanged() {
        return valueChanged;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Replaces the values object without touching state or valueChanged.
     */
    public void setValues(JSONObject values) {
        this.values = values;
    }

    /**
     * Textual or unknown fields are quoted with inner single quotes doubled, e.g. O'Neil becomes
     * 'O''Neil'; an empty numeric value becomes 0; other values pass through unquoted. A missing
     * column returns "".
     */
    public String getSqlValue(String fieldName) {
        try {
            fieldName = fieldName.toLowerCase().trim();
            String value = values.getString(fieldName);
            FieldDefinition def = DataManager.getInstance().getLayerByName(tableName).findField(fieldName);
            if (def == null) {
                return "'" + value.replace("'", "''") + "'";
            }

            if (def.isTextual()) {
                return "'" + value.replace("'", "''") + "'";
            }
            if (def.isNumeric() && value.isEmpty()) {
                return "0";
            }
            return value;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs the same checks as save except that valueChanged is not considered, then passes the
     * field name to saveDataWithKey where save passes null. The result is true on every path.
     */
    public boolean saveField(String fieldName) {
        try {
            if (!isModified()) {
                return true;
            }

            if (isAllValuesEmpty()) {
                return true;
            }
            TableDefinition layer = DataManager.getInstance().getLayerByName(tableName);
            BusinessAction bs = DataManager.getInstance().getLayerStyle(layer);
            // A rejection still reports true and leaves the state unchanged.
            if (!bs.acceptsObject(this)) {
                // 保存被阻止
                return true;
            }
            MzLog.logDebug("data保存字段,表名[" + tableName + "]，主键[" + getPrimaryKeyName() + "=" + getPrimaryKeyValue()
                    + "], 字段值[" + fieldName + "=" + getString(fieldName) + "]");
            // 保存逻辑
            DataManager.getInstance().getProvider(getTable().source.connectionId).saveDataWithKey(tableName, this, fieldName);
            updateStateAfterSave(); // 保存成功后更新状态
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Value of the primary key column, "" when the row has none.
     */
    public String getPrimaryKeyValue() {
        return getString(getPrimaryKeyName());
    }

    /**
     * 实现保存功能
     */
    public boolean save() {
        try {
            if (!isModified()) {
                return true;
            }

            // A blank row is still written when a value object was set.
            if (isAllValuesEmpty() && !isValueChanged()) {
                return true; //无任何数据
            }
            TableDefinition layer = getTable();
            BusinessAction bs = DataManager.getInstance().getLayerStyle(layer);
            if (!bs.acceptsObject(this)) {
                // 保存被阻止
                return true;
            }
            MzLog.logDebug("data保存,表名[" + tableName + "]，主键[" + getPrimaryKeyName() + "=" + getPrimaryKeyValue() + "]");
            // 保存逻辑
            DataManager.getInstance().getProvider(getTable().source.connectionId).saveDataWithKey(tableName, this, null);
            // State changes only after the provider call returns, so a thrown write leaves the row
            // modified.
            updateStateAfterSave(); // 保存成功后更新状态

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 作用：删除本条记录
     */
    public boolean delete() {
        try {
            if (state != RowState.DataRowSaved && state != RowState.DataRowInEditing) {
                return false;
            }

            DataManager.getInstance().getProvider(getTable().source.connectionId).saveData(tableName, this);
            state = RowState.DataRowNew;
            onCopy(null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A non-null object marks the row edited and raises valueChanged; null clears both the cache
     * and the flag but leaves the state.
     */
    public void setValueObject(Object value) {
        if (value != null) {
            cachedValue = value;
            markEdited();
            valueChanged = true;
        } else {
            cachedValue = null;
            valueChanged = false;
        }
    }

    public void setValueChanged(boolean valueChanged) {
        this.valueChanged = valueChanged;
    }

    /**
     * 智能转换
     */
    public int getIntAt(int index) {
        int result = 0;
        try {
            // Reads by position; NumberParser.parseIntOrZero handles non-numeric text.
            String strValue = getValueAt(index);
            result = NumberParser.parseIntOrZero(strValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Any parse failure, including empty text or "1.5", returns 0.
     */
    public int getInt(String columnName) {
        try {
            String value = getString(columnName);
            return Integer.valueOf(value);
        } catch (Exception e) {
        }
        return 0;
    }
    /**
     * Empty input gives "" and unknown fields pass through. Tree-category dictionary fields are
     * expanded by formatTreeValue; other dictionary fields show the node name for the stored key,
     * keeping the key when no node or name exists. Any exception returns the raw value.
     */
    public String formatValue(String value, String fieldName) {
        try {
            if (TextUtils.isEmpty(value)) return "";

            FieldDefinition def = getFieldDef(fieldName);
            if (def == null) return value;

            if (def.isDictionary()) {
                // Tree-category fields are also recognized by marker text in the definition's
                // toString.
                if (def.fieldType == FieldType.FIELD_TYPE_TREE_CATEGORY || def.toString().contains("树种组成")) {
                    return formatTreeValue(value, def);
                }

                DictTree tree = getLookupResult(def);
                DictNode node = tree.getNodeByKey(value);
                if (node != null) {
                    if (!TextUtils.isEmpty(node.name)) {
                        value = node.name;
                    }
                }
                return value;
            }

            // For non-dictionary fields this returns the value unchanged unless the field is of
            // the tree-category kind.
            return formatTreeValue(value, def);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Prefers the cached object; otherwise asks the table's ValueSource with the primary key
     * value, caches the answer and resets valueChanged. Null when the row has no key, the table
     * has no listener, or an error occurs.
     */
    public Object getValueObject() {
        try {
            if (cachedValue != null) {
                return cachedValue;
            }

            if (!getPrimaryKeyValue().equals("")) {
                ValueSource listener = DataManager.getInstance().getLayerByName(tableName)
                        .getListener();
                if (listener != null) {
                    cachedValue = listener.getValue(getPrimaryKeyValue());
                    valueChanged = false;
                    return cachedValue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Mapped column count when a map exists, else the number of stored values.
     */
    public int getColumnCount() {
        if (columnNames != null) {
            return columnNames.size();
        }
        return values.length();
    }

    /**
     * 作用：得到指定字段的主键，特指字段为关联组的时候返回“关联组字段1=字段1 AND 关联组字段2=字段2”
     */
    public String getFilterClause(FieldDefinition fieldDef) {
        // Excludes the field itself, so only the preceding fields of its relation group appear; a
        // field outside any group gives "".
        return buildCondition(fieldDef, false);
    }

    /**
     * 获得字段定义
     */
    public FieldDefinition getFieldDef(String fieldName) {
        // Null when the table is not registered.
        try {
            TableDefinition layer = DataManager.getInstance().getLayerByName(tableName);
            if (layer != null) {
                return layer.getField(fieldName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Empty hook that receives a snapshot after each successful save and null after delete;
     * subclasses can override it.
     */
    public void onCopy(DataRow dataRow) {

    }

    /**
     * The copy shares the column map but gets its own values parsed from their JSON text, the same
     * state and no value object.
     */
    public DataRow copy() {
        DataRow copy = new DataRow(tableName, this.columnNames);
        copy.copyFrom(this);
        return copy;
    }

    //获得主键名称
    public String getPrimaryKeyName() {
        try {
            // Falls back to "PK_UID" when the table name is empty or the layer is not found,
            // otherwise uses the layer's uid field.
            if (TextUtils.isEmpty(primaryKeyName)) {
                primaryKeyName = "PK_UID";
                if (!TextUtils.isEmpty(tableName)) {
                    TableDefinition layer = DataManager.getInstance().findLayer(tableName);
                    if (layer != null) {
                        primaryKeyName = layer.getUidField();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return primaryKeyName;
    }

    /**
     * 判断是否是显示名称字段
     */
    public boolean isPrimaryKey(String fieldName) {
        // Compares case-insensitively against the comma-separated display names of the record's
        // business action; false when the list is empty or on error.
        try {
            BusinessAction bs = DataManager.getInstance().getRecordStyle(this);
            String displayNames = bs.getDisplayName();//S3,S,
            if (displayNames.isEmpty()) {
                return false;
            }
            String[] displayNameArray = displayNames.split(",");
            for (int i = 0; i < displayNameArray.length; i++) {
                if (displayNameArray[i].toLowerCase().equals(fieldName.toLowerCase())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Turns null into "", lower-cases the name, trims text to maxLength only while MapSettings
     * reports the map paused, and drops one trailing dot from numeric fields, e.g. "12." becomes
     * "12". Then stores the value, marks the row edited, and calls save at once when DataManager
     * reports read-only. False only when the JSON put fails.
     */
    public boolean setValue(String fieldName, String value) {
        MzLog.logDebug("data保存，dataRow设置字段值:[" + fieldName + "=" + value + "]");
        try {
            value = TextUtils.isEmpty(value) ? "" : value;
            fieldName = fieldName.toLowerCase();
            FieldDefinition field = getFieldDef(fieldName);
            if (field != null) { // 超过字段长度的文本进行截取
                if (value.length() > field.maxLength
                        && MapSettings.getInstanceNoContext().isMapPaused()) {
                    String to = value.substring(0, field.maxLength);
                    MzLog.logDebug("data保存：截取字段（" + fieldName + "）值，最大长度" + field.maxLength + ", 截取前 " + value + ", 截取后 " + to);
                    value = to;
                }
                if (field.isNumeric()) {// 数值字段去除末尾的.
                    if (value.endsWith(".")) {
                        value = value.substring(0, value.length() - 1);
                    }
                }
            }
            values.put(fieldName, value);

            markEdited();
            if (DataManager.getInstance().isReadOnly()) {
                save();
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any failure, including the empty text of a missing column, returns 0.
     */
    public double getDouble(String columnName) {
        double result = 0;
        try {
            String value = getString(columnName);
            result = Double.valueOf(value);
        } catch (Exception e) {
        }
        return result;
    }
    public double getDoubleAt(int index) {
        double result = 0;
        try {
            String value = getValueAt(index);
            result = Double.valueOf(value);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Built from loaded data, so the row starts saved and is not modified until a value changes;
     * the given JSON object is kept without copying.
     */
    public DataRow(String tableName, Map<Integer, String> columns, JSONObject values) {
        this.tableName = tableName;
        this.columnNames = columns;
        this.values = values;
        setState(RowState.DataRowSaved);
    }

    /**
     * Empty new row whose positions resolve through the given column map.
     */
    public DataRow(String tableName, Map<Integer, String> columns) {
        this.tableName = tableName;
        this.columnNames = columns;
        values = new JSONObject();

        setState(RowState.DataRowNew);
    }

    /**
     * Round-trips the source values through JSON text so later edits on either row leave the other
     * alone; on a parse failure nothing is changed.
     */
    public void copyFrom(DataRow from) {
        try {
            String fieldsValue = from.values.toString();
            JSONObject values = new JSONObject(fieldsValue);
            this.cachedValue = null;
            this.valueChanged = false;
            this.values = values;
            this.state = from.state;
            this.columnNames = from.columnNames;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only tree-category fields whose value holds ':' or '_' are expanded. Each ':' part is split
     * on '_' into a prefix and a dictionary key, and the prefix plus the key's node name are
     * appended; parts with an empty or unknown key are skipped. E.g. "3_a:2_b" with nodes a named
     * X and b named Y gives "3X2Y".
     */
    private String formatTreeValue(String value, FieldDefinition def) {
        if (!(def.fieldType == FieldType.FIELD_TYPE_TREE_CATEGORY
                || def.toString().contains("树种组成")))
            return value;

        if (!(value.contains(":") || value.contains("_")))
            return value;
        String[] valueArray = value.split(":");
        if (valueArray.length == 0) return value;

        StringBuilder stringBuilder = new StringBuilder();
        DictTree tree = getLookupResult(def);
        for (int i = 0; i < valueArray.length; i++) {
            String dot = valueArray[i];
            String[] valueDot = dot.split("_");
            if (valueDot[1].isEmpty()) continue;

            DictNode node = tree.getNodeByKey(valueDot[1]);
            if (node == null) continue;

            stringBuilder.append(valueDot[0]);
            stringBuilder.append(node.name);
        }
        return stringBuilder.toString();
    }

    /**
     * 根据字段，拼接联动组查询条件
     *
     * @return "a='a001' AND b='b002'"
     */
    public String buildCondition(FieldDefinition currField, boolean bIncludeLastDot) {
        String condition = "";
        try {
            if (TextUtils.isEmpty(currField.relationGroup)) {
                if (bIncludeLastDot) {
                    condition = currField.fieldName + "='" + getString(currField.fieldName).replace("'", "''") + "'";
                }
                return condition;
            }
            TableDefinition layer = DataManager.getInstance().findLayer(tableName);
            ArrayList<FieldDefinition> flds = layer.getFields();
            BusinessAction recordStyle = DataManager.getInstance().getRecordStyle(this);
            ArrayList<FieldDefinition> flds2 = recordStyle.listFields(layer, currField);
            if (flds2 == null || flds2.size() == 0) {
                flds2 = new ArrayList<FieldDefinition>();
                for (FieldDefinition fld : flds) {
                    if (fld.relationGroup.equals(currField.relationGroup)) {
                        flds2.add(fld);
                    }
                }
            }
            flds = flds2;
            Collections.sort(flds, new Comparator<FieldDefinition>() {
                @Override
                public int compare(FieldDefinition lhs, FieldDefinition rhs) {
                    return lhs.relationIndex > rhs.relationIndex ? 1 : (lhs.relationIndex == rhs.relationIndex ? 0 : -1);
                }
            });

            for (int i = 0; i < flds.size(); i++) {
                FieldDefinition fldDefn = flds.get(i);
                String fldName = fldDefn.fieldName;
                boolean bLastField = fldName.equalsIgnoreCase(currField.fieldName);
                if (bLastField && !bIncludeLastDot)
                    break; //　如果不包含最后一个字段，则去掉最后字段
                if (i != 0) {
                    condition += " AND ";
                }
                condition += fldName + "='" + getString(fldName).replace("'", "''") + "'";

                if (bLastField) // 最后一个字段追加之后，退出
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return condition;
    }

    /**
     * 获取字典列表
     */
    public DictTree getLookupResult(FieldDefinition field) {
        try {
            DataManager dataManager = DataManager.getInstance();
            BusinessAction style = dataManager.getRecordStyle(this);
            if (TextUtils.isEmpty(field.relationGroup)) {// 非联动字段直接获得字典树
                String filter = style.getLabelFor(this, field);
                ArrayList<DictNode> nodes = dataManager.getFieldCatalogEntry(field, filter).getAllNodes();
                if (nodes.size() == 0) {
                    return DictTree.NO_ITEMS;
                }
                // 数量限制处理
                if (nodes.size() > 30000) {
                    return DictTree.TOO_MANY_ITEMS;
                }
                return dataManager.getFieldCatalogEntry(field, filter);
            }
            TableDefinition layer = dataManager.findLayer(tableName);
            ArrayList<FieldDefinition> flds = layer.getFields();
            ArrayList<FieldDefinition> flds2 = style.listFields(layer, field);
            if (flds2 == null || flds2.size() == 0) {
                flds2 = new ArrayList<>();
                for (FieldDefinition fld : flds) {
                    if (fld.relationGroup.equals(field.relationGroup)) {
                        flds2.add(fld);
                    }
                }
            }
            flds = flds2;
            // 按关联组的关联顺序排序
            Collections.sort(flds, new Comparator<FieldDefinition>() {
                @Override
                public int compare(FieldDefinition lhs, FieldDefinition rhs) {
                    return lhs.relationIndex > rhs.relationIndex ?
                            1 : (lhs.relationIndex == rhs.relationIndex ? 0 : -1);
                }
            });

            // The code table is found by the first group field's codeTablePk; without it or
            // without a treeField setting the result is EMPTY.
            TableDefinition codeTable = dataManager.findLayerByTitle(flds.get(0).codeTablePk);
            if (codeTable == null) {
                return DictTree.EMPTY;
            }
            if (TextUtils.isEmpty(codeTable.source.treeField)) {
                return DictTree.EMPTY;
            }

            // The second comma-separated entry of treeField names the filter column, e.g.
            // "code,pid" yields filters like pid=7; a treeField without a comma ends in EMPTY
            // through the catch.
            String pkUid = codeTable.source.treeField.split(",")[1];
            String filter = "";
            for (int i = 0; i < flds.size(); i++) {
                DictTree dictTree = dataManager.getFieldCatalogEntry(flds.get(i), filter);
                boolean equal = flds.get(i).fieldName.equalsIgnoreCase(field.fieldName);
                // The walk stops at the requested field, or at the last group field when the
                // requested one is not in the list.
                if (equal || i == flds.size() - 1) {
                    ArrayList<DictNode> nodes = dictTree.getAllNodes();
                    if (nodes.size() == 0) {
                        return DictTree.NO_ITEMS;
                    }
                    // 数量限制处理
                    if (nodes.size() > 30000) {
                        return DictTree.TOO_MANY_ITEMS;
                    }
                    // 最后一级获得字典树
                    return dictTree;
                }
                DictNode nodeByKey = dictTree.getNodeByKey(getString(flds.get(i).fieldName));
                if (nodeByKey != null) {
                    filter = pkUid + "=" + nodeByKey.getIdText();
                } else {
                    // The requested field returned above, so an earlier field whose value has no
                    // node ends the walk with PARENT_NOT_FOUND.
                    return equal ? DictTree.NO_ITEMS : DictTree.PARENT_NOT_FOUND;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DictTree.EMPTY;
    }
}
