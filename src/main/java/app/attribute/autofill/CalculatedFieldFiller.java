/*
 * Fills destination fields from field-calculation bindings, using either the row's own values or a
 * related parent-table row. For each non-deleted row, current-table bindings are evaluated on the
 * row and written immediately, while parent-mode bindings are collected and then evaluated on a
 * single parent row. autoFill finds that parent through DataManager's parent table name and link
 * rule, while autoFillWithParent takes it from the caller. A value is either the concatenation of
 * comma-listed fields or a format string whose bracketed names are replaced by field values.
 * Problems are collected per row, and the last non-empty message is shown in a dialog.
 */
package app.attribute.autofill;

import android.text.TextUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LinkRule;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.draderio.rules.model.FieldCalcSource;
import com.draderio.rules.model.ValueBinding;
import com.draderio.rules.model.ValueSource;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 属性自动填写的功能 全局计算值
 */
public class CalculatedFieldFiller {

    /**
     * Only bindings of type 3 are handled here; mode 1 evaluates on the row itself, mode 2 on its
     * parent row, and any other mode writes nothing.
     */
    private static final int BINDING_TYPE_FIELD_CALC = 3;
    private static final int FIELD_CALC_TYPE_CURRENT_TABLE = 1;
    private static final int FIELD_CALC_TYPE_PARENT_TABLE = 2;

    /**
     * Empty handler; calling it has no effect.
     */
    public void onStatusChanged(int statusSketch) {

    }

    /**
     * Null and deleted rows are skipped, and only the last non-empty row message reaches the
     * dialog. There is no catch here, so an exception from any row propagates to the caller and
     * stops the remaining rows.
     */
    public void autoFill(MapControl mapControl, TableDefinition tableDefinition, List<DataRow> dataRows) {
        if (null == dataRows || dataRows.isEmpty()) {
            return;
        }

        MzLog.logInfo("属性自动填写功能->字段计算赋值方式开始");
        String resultMsg = "";
        for (DataRow dataRow : dataRows) {
            String currentMsg = "";

            if (null == dataRow || dataRow.getState() == DataRowTypes.RowState.DataRowDeleted) {
                continue;
            }

            currentMsg = fillCalcFields(mapControl, tableDefinition, dataRow);


            if (!TextUtils.isEmpty(currentMsg)) {
                resultMsg = currentMsg;
            }
        }

        if (!TextUtils.isEmpty(resultMsg)) {
            String title = MapSettings.getInstance().getAppName();

            DialogUtils.showMessageWithTitle(mapControl.getContext(), title, resultMsg);
        }

        MzLog.logInfo("属性自动填写功能结束");
    }

    /**
     * Returns the newline-prefixed problem text for one row, or an empty string. Current-table
     * values are written in binding order during the loop; the parent row is looked up only when
     * at least one parent-mode binding exists, and only once for all of them.
     */
    private String fillCalcFields(MapControl mapControl, TableDefinition tableDefinition, DataRow dataRow) {
        TableInfo tableInfo = tableDefinition.getTableInfo();
        List<ValueBinding> valueBindingList = tableInfo.getAutoFillFields();
        String resultMsg = "";

        if (valueBindingList != null && valueBindingList.size() > 0) {
            List<ValueBinding> dependentFields = new ArrayList<ValueBinding>();

            for (ValueBinding valueBinding : valueBindingList) {
                if (valueBinding.getType() != BINDING_TYPE_FIELD_CALC) {
                    continue;
                }

                String destName = valueBinding.getName();
                FieldDefinition fieldDefinition = tableInfo.applyMultiSelect(destName);
                if (null == fieldDefinition) {
                    resultMsg += "\n 目标字段(" + destName + ") 不存在";
                    continue;
                }

                String valueTemp = null;

                ValueSource valueSource = valueBinding.getSource();
                if (valueSource instanceof FieldCalcSource) {
                    FieldCalcSource fieldCalcSource = (FieldCalcSource) valueSource;

                    int calcType = fieldCalcSource.getMode();
                    if (calcType == FIELD_CALC_TYPE_CURRENT_TABLE) {
                        valueTemp = evaluateCalcRule(dataRow, fieldCalcSource);
                    } else if (calcType == FIELD_CALC_TYPE_PARENT_TABLE) {
                        // Deferring the binding lets one parent lookup serve every parent-mode
                        // binding; the continue also bypasses the write below.
                        dependentFields.add(valueBinding);

                        continue;
                    }
                }

                if (!TextUtils.isEmpty(valueTemp)) {
                    MzLog.logInfo("属性自动填写字段计算赋值获取，表名[" + dataRow.getTableName() + "]，字段值[" + destName + "=" + valueTemp + "]");
                    dataRow.setValue(destName, valueTemp);
                }
            }

            if (!dependentFields.isEmpty()) {
                // A null result, whether from a missing relation, link rule, link columns or
                // matching parent record, adds one message for the row and leaves every
                // parent-mode field unchanged.
                DataRow foreignRow = findRelatedRecord(dataRow);


                if (null != foreignRow) {
                    for (ValueBinding valueBinding : dependentFields) {
                        String destName = valueBinding.getName();
                        ValueSource valueSource = valueBinding.getSource();
                        // The cast holds because only bindings that passed the instanceof check
                        // were added to the list.
                        String valueTemp = evaluateCalcRule(foreignRow, (FieldCalcSource) valueSource);
                        if (!TextUtils.isEmpty(valueTemp)) {
                            MzLog.logInfo("属性自动填写字段计算赋值获取，表名[" + dataRow.getTableName() + "]，字段值[" + destName + "=" + valueTemp + "]");
                            dataRow.setValue(destName, valueTemp);
                        }
                    }
                } else {
                    resultMsg += "\n属性自动填写->字段计算赋值时,子表从主表获取字段值失败，原因：子表(" + dataRow.getTableName() + ")未查找到主子表关系或未查找到主表记录！";
                }
            }
        } else {
            MzLog.logInfo("未配置属性自动填写->字段计算赋值");
        }


        return resultMsg;
    }


    /**
     * Works like autoFill, but every row reads its parent-mode values from the given parentRow
     * instead of a looked-up one. A null parentRow only affects rows with parent-mode bindings,
     * and each of them gets the missing-parent message.
     */
    public void autoFillWithParent(MapControl mapControl, TableDefinition tableDefinition,List<DataRow> dataRows, DataRow parentRow) {
        if (null == dataRows || dataRows.isEmpty()) {
            return;
        }

        MzLog.logInfo("属性自动填写功能->字段计算赋值方式开始");
        String resultMsg = "";
        for (DataRow dataRow : dataRows) {
            String currentMsg = "";

            if (null == dataRow || dataRow.getState() == DataRowTypes.RowState.DataRowDeleted) {
                continue;
            }

            currentMsg = fillCalcFieldsWithParent(mapControl,tableDefinition, dataRow, parentRow);


            if (!TextUtils.isEmpty(currentMsg)) {
                resultMsg = currentMsg;
            }
        }

        if (!TextUtils.isEmpty(resultMsg)) {
            String title = MapSettings.getInstance().getAppName();

            DialogUtils.showMessageWithTitle(mapControl.getContext(), title, resultMsg);
        }

        MzLog.logInfo("属性自动填写功能结束");
    }

    private String fillCalcFieldsWithParent(MapControl mapControl, TableDefinition tableDefinition,DataRow dataRow, DataRow parentRow) {
        TableInfo tableInfo = tableDefinition.getTableInfo();
        List<ValueBinding> valueBindingList = tableInfo.getAutoFillFields();
        String resultMsg = "";

        if (valueBindingList != null && valueBindingList.size() > 0) {
            List<ValueBinding> dependentFields = new ArrayList<ValueBinding>();

            for (ValueBinding valueBinding : valueBindingList) {
                if (valueBinding.getType() != BINDING_TYPE_FIELD_CALC) {
                    continue;
                }

                String destName = valueBinding.getName();
                FieldDefinition fieldDefinition = tableInfo.applyMultiSelect(destName);
                if (null == fieldDefinition) {
                    resultMsg += "\n 目标字段(" + destName + ") 不存在";
                    continue;
                }

                String valueTemp = null;

                ValueSource valueSource = valueBinding.getSource();
                if (valueSource instanceof FieldCalcSource) {
                    FieldCalcSource fieldCalcSource = (FieldCalcSource) valueSource;

                    int calcType = fieldCalcSource.getMode();
                    if (calcType == FIELD_CALC_TYPE_CURRENT_TABLE) {
                        valueTemp = evaluateCalcRule(dataRow, fieldCalcSource);
                    } else if (calcType == FIELD_CALC_TYPE_PARENT_TABLE) {
                        dependentFields.add(valueBinding);

                        continue;
                    }
                }

                if (!TextUtils.isEmpty(valueTemp)) {
                    MzLog.logInfo("属性自动填写字段计算赋值获取，表名[" + dataRow.getTableName() + "]，字段值[" + destName + "=" + valueTemp + "]");
                    dataRow.setValue(destName, valueTemp);
                }
            }

            if (!dependentFields.isEmpty()) {


                // The same caller-supplied parent serves every row of the list.
                if (null != parentRow) {
                    for (ValueBinding valueBinding : dependentFields) {
                        String destName = valueBinding.getName();
                        ValueSource valueSource = valueBinding.getSource();
                        String valueTemp = evaluateCalcRule(parentRow, (FieldCalcSource) valueSource);
                        if (!TextUtils.isEmpty(valueTemp)) {
                            MzLog.logInfo("属性自动填写字段计算赋值获取，表名[" + dataRow.getTableName() + "]，字段值[" + destName + "=" + valueTemp + "]");
                            dataRow.setValue(destName, valueTemp);
                        }
                    }
                } else {
                    resultMsg += "\n属性自动填写->字段计算赋值时,子表从主表获取字段值失败，原因：子表(" + dataRow.getTableName() + ")未查找到主子表关系或未查找到主表记录！";
                }
            }
        } else {
            MzLog.logInfo("未配置属性自动填写->字段计算赋值");
        }


        return resultMsg;
    }

    /**
     * Takes the parent table name from DataManager and the link rule between parent and child,
     * then queries the parent table for rows whose link column equals the child's link value. Only
     * the first matching row is returned; no match gives null.
     */
    private DataRow findRelatedRecord(DataRow dataRow) {
        DataRow resultRow = null;
        String tableName = dataRow.getTableName();
        DataManager dm = DataManager.getInstance();

        String parentTableName = dm.getParentTableName(tableName);
        if (TextUtils.isEmpty(parentTableName) ||
                !DataManager.getInstance().tableExists(parentTableName)) {
            MzLog.logInfo("属性自动填写->字段计算赋值,"
                    + "子表从主表获取字段失败，未找到主子表的关系或主表不存在");
            return null;
        } else {
            LinkRule lr = dm.getLinkRule(parentTableName, tableName);
            if (lr == null) {
                MzLog.logInfo("属性自动填写->字段计算赋值,子表从主表获取字段失败，未找到主子表的关系");
                return null;
            }

            String srcFields = lr.leftColumns();
            String destFields = lr.rightColumns();
            if (TextUtils.isEmpty(srcFields) || TextUtils.isEmpty(destFields)) {
                MzLog.logInfo("属性自动填写->字段计算赋值,子表从主表获取字段失败，未找到主子表的关系");
                return null;
            } else {
                // 单引号转义，防止字段值破坏查询条件
                String filter = srcFields + "='" + String.valueOf(dataRow.getString(destFields)).replace("'", "''") + "'";
                TableDefinition tableDef = dm.getTable(parentTableName);
                DataRowSet rowSet = tableDef.queryWhere("*", filter);
                if (rowSet.getRowCount() >= 1) {
                    resultRow = rowSet.getRow(0);
                }
            }
        }

        return resultRow;
    }

    /**
     * 计算值解析
     */
    private String evaluateCalcRule(DataRow dataRow,
                                    FieldCalcSource fieldCalcSource) {
        // An empty source gives an empty string, which callers treat as no value. A blank format
        // falls back to the comma-listed source fields; otherwise only the format is used and the
        // source field list is ignored.
        if (fieldCalcSource.isEmpty()) {
            return "";
        }


        String sourceField = fieldCalcSource.getSourceField();
        String expression = fieldCalcSource.getFormat();

        if (TextUtils.isEmpty(expression)) {
            return resolveCommaFields(dataRow, sourceField);
        }

        return expandBracketReferences(dataRow, expression);

    }

    /**
     * DataRow.getString results are appended directly; a missing field adds nothing.
     */
    private String resolveCommaFields(DataRow dataRow, String fieldsStr) {
        // Values are joined with no separator, so fields A,B holding 12 and 34 give 1234. Names
        // are not trimmed, so "A, B" looks up a name that starts with a space.
        StringBuilder sb = new StringBuilder();
        String[] fieldsInfo = fieldsStr.split(",");
        for (String sourceFieldInfo : fieldsInfo) {
            sb.append(dataRow.getString(sourceFieldInfo));
        }

        return sb.toString();
    }


    /**
     * Copies the expression one character at a time and replaces each [name] with
     * dataRow.getString(name), keeping text outside brackets as it is. For example, [A]-[B] with
     * A=12 and B=7 gives 12-7. Brackets cannot be escaped, and characters after an unclosed [ are
     * dropped because they stay in the buffer.
     */
    private String expandBracketReferences(DataRow dataRow, String expression) {
        StringBuilder result = new StringBuilder();
        StringBuilder sbBufStr = new StringBuilder();
        boolean isField = false;

        for (int i = 0; i < expression.length(); i++) {
            String character = expression.substring(i, i + 1);
            if ("[".equals(character)) {
                isField = true;
            } else if ("]".equals(character)) {
                result.append(dataRow.getString(sbBufStr.toString()));
                // Clearing the buffer lets the next bracketed name start empty; without it,
                // successive names would run together.
                sbBufStr.delete(0, sbBufStr.length());

                isField = false;
            } else {
                if (isField) {
                    sbBufStr.append(character);
                } else {
                    result.append(character);
                }
            }
        }

        return result.toString();
    }
}
