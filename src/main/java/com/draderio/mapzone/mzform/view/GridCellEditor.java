/*
 * Edits one grid cell at a time. bindCell attaches a view, its cell, the cell's data row and the
 * rule registered for the field; the history panel then reports chosen values through
 * onValueSelected. Values go through commitValue, which validates them, lets the optional uniform
 * handler veto them, saves the row, writes the cell and updates the view text. GPS X, Y and Z
 * fields are parsed from one "X-Y-Z" string, and only the matching part is saved. next and
 * isEnabled follow the chain of editable cells stored in each view's tag.
 */
package com.draderio.mapzone.mzform.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.panel.Panel;
import com.draderio.dictionary.rule.RuleRegistry;
import com.draderio.layer.config.DataRowTypes.FieldType;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.grid.cell.Cell;
import com.draderio.grid.cell.IndexedCell;
import com.draderio.mapzone.uniform.view.UniFormCallback;

/**
 * @description: 表格控件的输入控制器
 */
public class GridCellEditor extends BaseFieldEditor {

    private IndexedCell cellInfo;
    private TextView currentView;
    private CellInputListener callback;

    public GridCellEditor(Context context, CellInputListener cb) {
        super(context);
        callback = cb;
    }

    /**
     * Drops the bound cell and field; bindCell must run again before the next commit or check.
     */
    public void clear() {
        currentView = null;
        cellInfo = null;
        fieldDef = null;
        validator = null;
    }

    /**
     * Saves the field's own coordinate, then reports the other two parts to the handler as
     * "other-alt". For example, for an X field with input "10-20-5", the handler gets "20-5". If
     * the handler vetoes the value, both steps are skipped.
     */
    private void commitCoordinate(String value, String axis, String alt) {
        if (uniformHandler != null && uniformHandler.validateCellValue(cellInfo, value)) {
            return;
        }

        // Unlike commitValue, this does not set the view text; only the row and the cell change.
        saveValue(value, value);

        if (uniformHandler != null) {
            String composed = axis + '-' + alt;
            uniformHandler.onCellTextChanged((Cell) cellInfo, composed);
        }
    }

    // 解析“X-Y-Z”格式的坐标并按字段类型保存对应分量
    private boolean parseCoordinates(String value) {
        // Expects "X-Y-Z". Any other number of parts shows a failure message. A dash is a
        // separator only after a digit, so a negative coordinate keeps its sign.
        String digits[] = value.split("(?<=\\d)-");

        // Three parts are required. For example, "-1.5-2-3" splits into "-1.5", "2" and "3".
        if (digits != null && digits.length == 3) {
            String axis = digits[0];
            String alt = digits[2];
            String depth = digits[1];

            // X takes the first part and Y the second, and the other part goes to the handler.
            // Only X and Y are checked here; Z goes through commitValue with full validation.
            if (fieldDef.fieldType == FieldType.FIELD_TYPE_GPSX
                    || fieldDef.fieldType == FieldType.FIELD_TYPE_GPSY) {
                String important = fieldDef.fieldType == FieldType.FIELD_TYPE_GPSX ? axis : depth;
                String comment = fieldDef.fieldType == FieldType.FIELD_TYPE_GPSX ? depth : axis;
                int check = checkAndSave(important, important);
                if (check == -1) {
                    return false;
                }

                // 1 means the value is over length in paused-map mode, so it is cut before saving.
                if (check == 1) {
                    important = truncateToLimit(important);
                }
                commitCoordinate(important, comment, alt);
            } else if (fieldDef.fieldType == FieldType.FIELD_TYPE_GPSZ) {
                commitValue(alt, alt, true);
            }

            return true;
        }

        showMessage("坐标获取失败", "");
        return false;
    }

    private boolean isGpsField() {
        FieldType type = fieldDef.fieldType;
        return type == FieldType.FIELD_TYPE_GPSX
                || type == FieldType.FIELD_TYPE_GPSY
                || type == FieldType.FIELD_TYPE_GPSZ;
    }

    private UniFormCallback uniformHandler;

    // 设置单元格监听器
    public void setUniformHandler(UniFormCallback l) {
        uniformHandler = l;
    }

    @Override
    public void next() {
        // Moves to the next editable cell by tapping it for the user.
        TextView editCell = findNextEditCell(currentView);
        if (editCell != null) {
            editCell.performClick();
        }
    }

    @Override
    public void setRange(int before, int alt) {
        callback.onValueChanged(before, alt);
    }

    /**
     * 完成对文本框的内容保存以及单元格重绘。
     *
     * @param uiText 回显文本，为空时使用 text
     */
    @Override
    public boolean onValueSelected(String text, String uiText) {
        if (TextUtils.isEmpty(uiText)) {
            uiText = text;
        }
        if (isGpsField()) {
            parseCoordinates(text);
            // 地理坐标字段无论是否保存成功都返回 false
            return false;
        }

        return commitValue(text, uiText, true);
    }

    /**
     * Follows the tag_next_edit_cell links from view to view and skips read-only cells. Returns
     * the first editable EditText, or null when the chain ends or a link is not an EditText.
     */
    protected EditText findNextEditCell(TextView currentCell) {
        while (currentCell != null) {
            Object object = currentCell.getTag(R.string.tag_next_edit_cell);
            if (object != null && object instanceof EditText) {
                currentCell = (EditText) object;

                if (isEditable(currentCell)) {
                    return (EditText) currentCell;
                }

                continue;
            }

            break;
        }

        return null;
    }

    /**
     * Returns true when checkAndSave or the handler stopped the value here, and false otherwise.
     * If the value did not change, the view text is still reset to redraw, except for dictionary
     * fields. The handler is told only about real changes.
     */
    @Override
    public boolean commitValue(String text, String redraw, boolean needValidate) {
        if (needValidate) {
            int check = checkAndSave(text, redraw);
            if (check == -1) {
                return true;
            } else if (check == 1) {
                text = truncateToLimit(text);
            }
        }

        if (uniformHandler != null && uniformHandler.validateCellValue(cellInfo, text)) {
            return true;
        }

        String modified = saveValue(text, redraw);

        if (modified == null) {
            if (!fieldDef.isDictionary()) {
                currentView.setText(redraw);
            }
        } else {
            currentView.setText(redraw);
        }

        if (modified != null && uniformHandler != null) {
            uniformHandler.onCellTextChanged((Cell) cellInfo, modified);
        }

        return false;
    }

    @Override
    public int getIndex() {
        // Reports the field's maxLength.
        return fieldDef.maxLength;
    }

    @Override
    public String saveValue(String value, String text) {
        // The grid cell is written only when the row actually changed.
        String modified = super.saveValue(value, text);
        if (modified == null) {
            return null;
        }

        applyToCell(cellInfo, value);

        return modified;
    }

    @Override
    public boolean isEnabled() {
        // True when no editable cell follows, that is, when the current cell is the last one in
        // the chain.
        return findNextEditCell(currentView) == null;
    }

    protected boolean isEditable(TextView targetCell) {
        IndexedCell cell = (IndexedCell) targetCell.getTag();
        Cell.StateFlag flag = cell.stateFlag;

        // R, RC, N and NC state flags mark cells that cannot be edited; every other flag can be
        // edited.
        return (flag != Cell.StateFlag.CellYNStateR
                && flag != Cell.StateFlag.CellYNStateRC
                && flag != Cell.StateFlag.CellYNStateN
                && flag != Cell.StateFlag.CellYNStateNC);
    }

    @Override
    public TextView getTextView() {
        return currentView;
    }

    public void bindCell(TextView view, IndexedCell info, FieldDefinition fieldDef) {
        currentView = view;
        cellInfo = info;
        // The row comes from the cell's resolver by row key and index, and the rule is looked up
        // by table and field name, so fieldDef must not be null here.
        super.bind(fieldDef, cellInfo.getResolver().getCell(cellInfo.getRowKey(), cellInfo.getIndex()),
                RuleRegistry.getInstance().findRule(fieldDef.tableName, fieldDef.fieldName));
    }

    @Override
    public boolean onPanelValue(Panel panel, String inputValue) {
        return false;
    }
}
