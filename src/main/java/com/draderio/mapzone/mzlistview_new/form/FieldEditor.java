/*
 * Edits one grid cell's value. bind points the editor at a ValueCell, loads its FieldDefinition
 * and looks up a Rule for that table and field. When input arrives through onValueSelected, an
 * empty entry is first replaced by a default, then the rule is checked, then the decimal and
 * length limits, and only if all of these pass is the value written through the CellTextProvider.
 * A failed rule or a limit warning opens a dialog instead, and confirming it runs the same save
 * and closes the current panel. bind and setListener must be called before any input, because the
 * save path reads the bound field and the listener directly.
 */
package com.draderio.mapzone.mzlistview_new.form;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draderio.grid.cell.ValueFormat;
import com.draderio.panel.NumberPanel;
import com.draderio.panel.Panel;
import com.draderio.panel.PanelController;
import com.draderio.panel.PanelManager;
import com.draderio.dictionary.rule.Rule;
import com.draderio.dictionary.rule.RuleRegistry;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.mapzone.mzlistview_new.CellListener;
import com.draderio.mapzone.mzlistview_new.MzListContract;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.MzDialogBuilder;

/**
 * 字段编辑器：处理用户输入、校验规则与值写入。
 *
 * 输入完成后按顺序执行：默认值填充 → 校验规则 → 精度/长度超限警告 → 保存。
 * 校验不通过时，根据规则级别弹出不同提示：
 * <ul>
 *   <li>级别为 0：阻止保存</li>
 *   <li>其他级别：提示后询问是否强制保存</li>
 * </ul>
 */
public class FieldEditor implements PanelController {

    private Context context;
    /**
     * Cell being edited. bind sets it together with fieldDef, and every input and panel callback
     * reads both.
     */
    private ValueCell field;
    private MzListContract listener;
    /**
     * Used for saving, for finding rows and for preparing cells. setStore can replace it.
     */
    private CellTextProvider store;
    /**
     * Optional hook. It can stop a value before it is stored, and it is told about each successful
     * save.
     */
    private CellListener validator;
    private FieldDefinition fieldDef;
    /** 字段校验规则，可能为 null。 */
    private Rule checker;

    public FieldEditor(Context context, CellTextProvider store) {
        this.context = context;
        this.store = store;
    }

    @Override
    public int getIndex() {
        // Reports the field's maximum length, the same limit that buildWarning checks.
        return fieldDef.maxLength;
    }

    /**
     * 空输入时使用默认值：可计算字段用计算结果，可编辑字段用文本。
     */
    private String withDefault(String input) {
        // Only an empty string is replaced, and calculated takes priority over editable. A field
        // that is neither keeps the empty input. Example: an empty entry on a calculated field
        // becomes fieldDef.getValue().
        if (input.isEmpty()) {
            if (fieldDef.calculated) {
                input = fieldDef.getValue();
            } else if (fieldDef.editable) {
                input = fieldDef.extraText;
            }
        }
        return input;
    }

    private boolean saveValue(String input) {
        // Returns true when the value was not stored, either because the validator stopped it or
        // because the store rejected it. Returns false after a successful save. onValueSelected
        // returns this result as its own.
        if (validator != null) {
            if (validator.validateValue(field, input)) {
                return true;
            }
        }

        MzLog.logDebug("data保存，[" + this.fieldDef.fieldName + "]录入属性值：" + input);
        // On a store failure the user sees a toast and nothing after this point runs, so the
        // listener, the calculated definition and the validator hear nothing.
        if (!store.saveValue(field, input)) {
            Toast.makeText(context, "保存失败!", Toast.LENGTH_LONG).show();
            return true;
        }

        // The listener is notified only after the store accepted the value. A calculated field
        // then also keeps the entered text on its definition, and the validator is told last.
        listener.onCellEdited(field);
        if (fieldDef.calculated) {
            fieldDef.saveValue(input);
        }

        if (validator != null) {
            validator.saveValue(field, input);
        }

        return false;
    }

    private void showAlert(String text) {
        // Single-button dialog (builder mode 1) that the back key cannot dismiss. The dialog is
        // created before the button listener is attached because the listener closes over it in
        // order to dismiss it.
        String userId = MapSettings.getInstanceNoContext().getUserId();
        MzDialogBuilder builder = new MzDialogBuilder(context, userId, 1);
        builder.setMessage(text);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        builder.setButtonListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 移动到下一个单元格。
     */
    @Override
    public void next() {
        // Asks the store to prepare a cell from the current one and refreshes that cell's text.
        // Nothing happens when the store returns null.
        ValueCell nextCell = lookupField(field);
        if (nextCell != null) {
            listener.refreshText(nextCell);
        }
    }

    /**
     * 构建警告消息，检查精度/长度超限。
     *
     * @return 超限描述文本，无超限返回空串
     */
    private String buildWarning(String input) {
        // The length check runs second and overwrites any decimal message, so at most one warning
        // is returned. Example: with maxLength 5, the six-character input 123456 yields the length
        // message. A maxLength of 0 or less turns the length check off.
        String out = "";
        if (fieldDef.getUniFormat() == ValueFormat.UniValueFormatDouble) {
            if (exceedsDecimals(input)) {
                out = "输入已超出最大小数位（" + fieldDef.decimalDigits + "），有可能会影响字段值的显示和数据入库、上传。";
            }
        }

        int maxLen = fieldDef.maxLength;
        if (maxLen > 0) {
            if (input.length() > maxLen) {
                out = "输入长度（" + input.length() + "）已超出最大长度（" + maxLen + "），有可能影响数据入库、上传。";
            }
        }

        return out;
    }

    public void setStore(CellTextProvider store) {
        this.store = store;
    }

    public void setListener(MzListContract listener) {
        this.listener = listener;
    }

    @Override
    public void setRange(int from, int to) {
        // Forwarded only when a listener has been set; otherwise the range change is dropped.
        if (listener != null) {
            listener.onValueChanged(from, to);
        }
    }

    @Override
    public boolean isEnabled() {
        // True only when store.prepareCell yields no cell for the current field. next() uses the
        // same call.
        ValueCell cell = store.prepareCell(field);
        return cell == null;
    }

    private ValueCell lookupField(ValueCell current) {
        return store.prepareCell(current);
    }

    private boolean exceedsDecimals(String s) {
        // Counts the characters after the last occurrence of the searched character and compares
        // that count with decimalDigits. Input without the character never exceeds the limit.
        // Example: a length of 7 with the character at index 3 gives 7 - 4 = 3 digits, which
        // exceeds a limit of 2.
        int dot = s.lastIndexOf(46);
        if (dot == -1) {
            return false;
        }
        int decimals = s.length() - (dot + 1);
        return decimals > fieldDef.decimalDigits;
    }

    private void handleCheckResult(Rule rule, final String input) {
        // Level 0 only shows a blocking alert. Any other level lets the user force the save.
        if (rule.getLevel() == 0) {
            showAlert(rule.getMessage() + "\n 当前字段值不允许保存!");
        } else {
            confirmForce(rule.getMessage() + "\n 是否需要强制保存当前的值？", input);
        }
    }

    private void confirmForce(String text, final String input) {
        String userId = MapSettings.getInstanceNoContext().getUserId();
        // Two-button confirmation (builder mode 0). The cancel button has no listener, so choosing
        // it saves nothing.
        MzDialogBuilder builder = new MzDialogBuilder(context, userId, 0);
        builder.setMessage(text);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The save result is not checked here. Either way, a locked NumberPanel is
                        // advanced and the current panel is closed.
                        saveValue(input);

                        Panel p = PanelManager.getPanel();
                        if (p instanceof NumberPanel) {
                            NumberPanel np = (NumberPanel) p;
                            if (np.isLocked()) {
                                np.saveAndNext();
                            }
                        }
                        PanelManager.closePanel();
                    }
                });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // With setCancelable(false) and no outside-touch dismissal, the user has to pick one of
        // the two buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public boolean onValueSelected(String input, String columnName) {
        try {
            TextUtils.isEmpty(columnName);
            // Defaults are applied before the checks, so the rule and the limits see the
            // substituted value.
            input = withDefault(input);

            // The rule runs only for non-empty input and only when the store finds the row. A
            // missing row skips validation rather than blocking the value.
            if (checker != null && !TextUtils.isEmpty(input)) {
                DataRow row = this.store.findRow(this.field);
                if (row != null) {
                    Rule.ValidationResult vr = checker.validate(row, input);
                    if (vr.isFailed()) {
                        handleCheckResult(vr.getRule(), input);
                        // Returning true reports that a dialog took over. From here the value is
                        // saved only if the user confirms.
                        return true;
                    }
                }
            }

            String warning = buildWarning(input);
            if (!warning.isEmpty()) {
                warning += "\n 是否需要强制保存当前值？";
                confirmForce(warning, input);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return saveValue(input);
    }

    public void setValidator(CellListener val) {
        validator = val;
    }

    /**
     * 将输入框绑定到指定字段：设置当前字段并加载对应的校验规则。
     */
    public void bind(TextView targetView, ValueCell column) {
        // Rebinding replaces the field, its definition and the rule. When no rule is registered,
        // checker becomes null and rule validation is skipped.
        this.field = column;
        this.fieldDef = column.getValue();

        RuleRegistry registry = RuleRegistry.getInstance();
        checker = registry.findRule(this.fieldDef.tableName, this.fieldDef.fieldName);
    }

    @Override
    public boolean onPanelValue(Panel pa, String def) {
        return false;
    }

    @Override
    public boolean onPanelValueWithText(Panel pa, String dataId, String data) {
        // Previews the text without saving. The limit warning is computed first and a failed
        // rule's message replaces it, then the panel shows the result, which is empty when the
        // text passes.
        String err = this.buildWarning(data);
        if (checker != null && !TextUtils.isEmpty(data)) {
            DataRow row = this.store.findRow(this.field);
            Rule.ValidationResult result = checker.validate(row, data);
            if (result.isFailed()) {
                err = result.getMessage();
            }
        }
        pa.setValue(err);
        return false;
    }
}
