/*
 * Checks and saves one field value of a data row, and shows a warning or confirmation dialog when
 * a rule fails or a value is too long or has too many decimals. A subclass first calls bind with a
 * field definition, a row and a rule. Its commitValue then calls checkAndSave to decide whether to
 * stop, truncate or save, and calls saveValue to write the row and record input history. When the
 * map setting isMapPaused is on, over-long input is reported in a single-button dialog and then
 * truncated instead of being confirmed, and the dialog field keeps at most one such dialog open.
 * Confirmation dialogs call commitValue again with validation off and then close the current
 * panel.
 */
package com.draderio.mapzone.mzform.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.draderio.panel.NumberPanel;
import com.draderio.panel.Panel;
import com.draderio.panel.PanelController;
import com.draderio.panel.PanelManager;
import com.draderio.dictionary.rule.Rule;
import com.draderio.grid.CellProvider;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.grid.cell.CellSource;
import com.draderio.grid.cell.CellTable;
import com.draderio.grid.cell.IndexedCell;
import com.draderio.grid.cell.ValueFormat;
import com.draderio.popup.InputHistoryManager;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import com.calvira.dradavo.view.MzDialogBuilder;

/**
 * 字段编辑器基类，实现带规则检查的字段弹出编辑界面。
 */
public abstract class BaseFieldEditor implements PanelController {
    /**
     * Field being edited. It is set by bind and read by the check, format and save methods, so
     * bind must run before any of them.
     */
    protected FieldDefinition fieldDef;

    /**
     * 数据来源。
     */
    protected DataSourceHolder holder;

    /**
     * Used to build every dialog this class shows.
     */
    protected Context context;
    protected Rule validator;
    /**
     * Set by any saveValue call that writes a changed value. Nothing in this class resets it,
     * including bind.
     */
    protected boolean modified = false;
    /**
     * Single-button warning dialog shown in paused-map mode. While it is non-null, another warning
     * is not opened. It is cleared on dismiss and by bind.
     */
    private AlertDialog dialog;

    public BaseFieldEditor(Context context) {
        this.context = context;
    }

    /**
     * Resolves the row being edited. A row passed to the constructor is used when present;
     * otherwise the row at index is taken from provider.
     */
    protected class DataSourceHolder {
        private CellProvider provider;
        private int index;
        private DataRow dataSource;

        public DataSourceHolder(DataRow ds) {
            dataSource = ds;
        }

        public DataRow getDataSource() {
            return dataSource == null ? provider.getRowAt(index) : dataSource;
        }
    }

    /**
     * Subclasses validate the value when needValidate is true and then store it. The confirm
     * dialog passes false, so a value the user chose to force is saved without another check.
     */
    protected abstract boolean commitValue(String uncheckedValue, String normalizedValue, boolean needValidate);

    public abstract TextView getTextView();

    /**
     * 检查输入值：-1 表示已弹出提示且不继续保存，1 表示需要截断后保存，0 表示可直接保存。
     */
    public int checkAndSave(String value, String normalizedValue) {
        // The rule check runs first, and empty input skips it. A failed rule of level 2 does not
        // stop the save and falls through to the length check. A failure at any other level shows
        // a message or a confirmation and returns -1.
        if (validator != null && !TextUtils.isEmpty(value)) {
            Rule.ValidationResult result = validator.validate(holder.getDataSource(), value);
            if (result.isFailed() && result.getRule().getLevel() != 2) {
                showSaveWarning(result.getRule(), value, normalizedValue);
                return -1;
            }
        }

        // Holds the length or decimal-digit warning; an empty string means the value fits.
        String warning = buildLengthWarning(value);
        if (!warning.isEmpty()) {
            // In paused-map mode the value is cut instead of confirmed: a warning dialog is shown
            // once, and 1 tells the caller to truncate. If a warning dialog is already open, no
            // second one is shown, but 1 is still returned.
            if (MapSettings.getInstanceNoContext().isMapPaused()) {
                if (dialog != null) {
                    return 1;
                }

                MapSettings instance = MapSettings.getInstanceNoContext();
                dialog = DialogUtils.showSingleButtonDialog(context, instance.getUserId(), warning);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BaseFieldEditor.this.dialog = null;
                    }
                });
                return 1;
            }

            // Otherwise the user decides. -1 stops this save, and the confirm button later commits
            // the untruncated value without validation.
            showConfirmDialog(warning + "\n 是否需要强制保存当前的值？", value, normalizedValue);
            return -1;
        }
        return 0;
    }

    /**
     * Returns the stored value. Returns null when the formatted value equals what the row already
     * holds; then nothing is written, modified keeps its value and history is not updated.
     */
    public String saveValue(String value, String normalized) {
        DataRow ds = holder.getDataSource();

        // Empty input is replaced by a default before the comparison, so clearing a field can
        // store the calculated value or the extra text.
        value = formatValue(value);

        if (value.equals(ds.getString(fieldDef.fieldName))) {
            // 值没有改变就不必保存了
            return null;
        }

        MzLog.logDebug("data保存，[" + fieldDef.fieldName + "],录入属性值：" + value);
        modified = true;
        ds.setValue(fieldDef.fieldName, value);
        ds.saveField(fieldDef.fieldName);

        // A calculated field also passes the saved value to its field definition.
        if (fieldDef.calculated) {
            fieldDef.saveValue(value);
        }

        // History records the display text passed as normalized, not the value that was stored.
        updateHistory(getTextView(), normalized);

        return value;
    }

    /**
     * Non-cancelable one-button message dialog that can only be closed by its button.
     */
    public void showMessage(String message, final String uniFormValue) {
        MapSettings instance = MapSettings.getInstanceNoContext();
        MzDialogBuilder builder = new MzDialogBuilder(context, instance.getUserId(), 1);
        builder.setMessage(message);
        builder.setCancelable(false);
        final AlertDialog d = builder.create();
        builder.setButtonListeners(new ViewClickListener() {

            @Override
            public void onClick_try(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    @Override
    public boolean onPanelValueWithText(Panel panel, String title, String userInput) {
        String length = buildLengthWarning(userInput);
        if (validator != null && !TextUtils.isEmpty(userInput)) {
            Rule.ValidationResult result = validator.validate(holder.getDataSource(), userInput);
            if (result.isFailed()) {
                length = result.getMessage();
            }
        }

        if (!MapSettings.getInstanceNoContext().isMapPaused()) {
            panel.setValue(length);
            return true;
        }

        if (!TextUtils.isEmpty(length)) {
            if (dialog != null) {
                return TextUtils.isEmpty(length);
            }

            MapSettings instance = MapSettings.getInstanceNoContext();
            dialog = DialogUtils.showSingleButtonDialog(context, instance.getUserId(), length);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    BaseFieldEditor.this.dialog = null;
                }
            });
        }

        return TextUtils.isEmpty(length);
    }

    /**
     * Empty input becomes the calculated value for calculated fields, or else the extra text for
     * editable fields. Non-empty input, and empty input for other fields, is returned unchanged.
     */
    private String formatValue(String value) {
        if (value.isEmpty()) {
            if (fieldDef.calculated) {
                value = fieldDef.getValue();
            } else if (fieldDef.editable) {
                value = fieldDef.extraText;
            }
        }
        return value;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Counts the digits after the last dot. With decimalDigits 2, "3.14159" has 5 digits, and 5 >
     * 2, so it overflows. A value without a dot never overflows.
     */
    private boolean isDecimalOverflow(String uncheckedValue) {
        int dot = uncheckedValue.lastIndexOf('.');
        if (dot != -1) {
            return uncheckedValue.length() - (dot + 1) > fieldDef.decimalDigits;
        }
        return false;
    }

    /**
     * Numeric formats are returned unchanged, so after checkAndSave returns 1 for a decimal
     * warning the value is not cut. Other values are cut to maxLength characters.
     */
    public String truncateToLimit(String uncheckedValue) {
        String value = uncheckedValue;
        if (!isNumericFormat(fieldDef)) {
            value = value.substring(0, fieldDef.maxLength);
        }
        return value;
    }

    /**
     * Length is checked first. With maxLength 10, a 12-character input gets the length message and
     * decimals are not checked. Only input that fits the length can get the decimal message, and
     * only for Double fields. A maxLength of 0 or less turns the length check off. The ending of
     * each message depends on paused-map mode, in which checkAndSave truncates instead of asking.
     */
    public String buildLengthWarning(String uncheckedValue) {
        boolean strictMode = MapSettings.getInstanceNoContext().isMapPaused();
        String warning = "";

        int limit = fieldDef.maxLength;
        final boolean exceedsLimit = limit > 0 && uncheckedValue.length() > limit;

        if (exceedsLimit) {
            warning = "输入内容长度超出字段限制长度(" + limit + ")";
            if (strictMode) {
                warning += "，超出部分无法录入。";
            } else {
                warning += "，有可能影响数据入库、上传。";
            }
        } else {
            ValueFormat dataFormat = fieldDef.getUniFormat();
            boolean exceedsDecimalDigits = isDecimalOverflow(uncheckedValue);

            if (exceedsDecimalDigits && dataFormat == ValueFormat.UniValueFormatDouble) {
                warning = "【" + fieldDef.toString() + "】字段最多可录入" + fieldDef.decimalDigits + "位小数";

                if (strictMode) {
                    warning += "，超出部分无法录入。";
                } else {
                    warning += "，有可能会影响字段值的显示和数据入库、上传。";
                }
            }
        }

        return warning;
    }

    /**
     * Double and Int formats count as numeric, and truncateToLimit leaves them unchanged.
     */
    private boolean isNumericFormat(FieldDefinition field) {
        ValueFormat uniFormat = field.getUniFormat();
        return uniFormat == ValueFormat.UniValueFormatDouble || uniFormat == ValueFormat.UniValueFormatInt;
    }

    // 根据校验规则的严重程度分别处理
    public void showSaveWarning(final Rule rule, final String value, String normalizedValue) {
        // Level 0 blocks the save and only shows a message. Any other level lets the user force
        // the save; checkAndSave never sends level 2 here.
        if (rule.getLevel() == 0) {
            showMessage(rule.getMessage() + "\n 当前字段值不允许保存!", normalizedValue);
        } else {
            // 显示确认对话框，是否允许输入?
            showConfirmDialog(rule.getMessage() + "\n 是否需要强制保存当前的值？", value, normalizedValue);
        }
    }

    /**
     * On confirm, the value is committed without validation. A locked number panel then moves on
     * with saveAndNext, and the current panel is closed. Cancel only dismisses. Back and outside
     * touches are disabled, so one of the two buttons must be used.
     */
    public void showConfirmDialog(String message, final String value, final String normalizedValue) {
        MapSettings instance = MapSettings.getInstanceNoContext();
        MzDialogBuilder builder = new MzDialogBuilder(context, instance.getUserId(), 0);
        builder.setMessage(message);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                commitValue(value, normalizedValue, false);

                Panel panel = PanelManager.getPanel();
                if (panel instanceof NumberPanel) {
                    NumberPanel np = (NumberPanel) panel;
                    if (np.isLocked()) {
                        np.saveAndNext();
                    }
                }
                PanelManager.closePanel();
            }
        });

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 将值写入单元格，并在单元格来源为表格时通知其变更。
     */
    public void applyToCell(IndexedCell cell, String value) {
        // A cell with no table is left untouched. The value goes to the cell's resolver, and only
        // a CellTable resolver is asked to notify the change.
        if (cell.getTable() != null) {
            CellSource source = cell.getResolver();
            source.setValue(cell, value);
            if (source instanceof CellTable) {
                CellTable table = (CellTable) source;
                table.notifyChange(cell);
            }
        }
    }

    /**
     * History is stored under a "table-field" key, and only for fields that CodeListChecker
     * accepts. After the entry is added, a HistoryEditText redraws its drawables.
     */
    private void updateHistory(TextView cell, String value) {
        if (cell == null) {
            return;
        }

        if (CodeListChecker.isValidCode(fieldDef.tableName, fieldDef.fieldName)) {
            String field = fieldDef.tableName + "-" + fieldDef.fieldName;
            InputHistoryManager manager = InputHistoryManager.getInstance();
            manager.addHistory(field, value);

            if (cell instanceof HistoryEditText) {
                ((HistoryEditText) cell).refreshDrawables();
            }
        }
    }

    /**
     * Replaces the field, the row and the rule, and forgets any open warning dialog; modified is
     * kept.
     */
    public void bind(FieldDefinition fieldDef, DataRow dataRow, Rule validator) {
        this.fieldDef = fieldDef;

        holder = new DataSourceHolder(dataRow);
        this.validator = validator;

        dialog = null;
    }
}
