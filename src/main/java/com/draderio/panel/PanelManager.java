/*
 * Static factory and registry for input panels. createPanelByFormat picks a panel class from the
 * field's value format, letting a date-format rule on the field's table override that format, and
 * records the result as currentPanel. createPanel then sets the title, target and controller and,
 * for dictionary and tree formats, the dictionary and display settings. showPanel builds a panel
 * and shows it on a FragmentActivity. currentPanel and currentDialog (the GPS dialog) are static
 * references shared by all callers, cleared by closePanel, clearPanel and resetDialog, so only the
 * latest panel of each kind is tracked.
 */
package com.draderio.panel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.draderio.rules.model.DateFormatField;
import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.popup.InputHistoryManager;
import com.draderio.grid.cell.ValueFormat;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class PanelManager {
    /**
     * Last panel built by createPanelByFormat or createHistoryPanel.
     */
    private static Panel currentPanel;
    /**
     * GPS dialog from createGpsDialog, tracked apart from currentPanel and closed before it.
     */
    private static GpsPanel currentDialog;

    public static boolean showPanel(TextView target, FieldDefinition field, String str, PanelController controller, DictTree dictTree) {
        String tip = "";
        Context context = target.getContext();
        // Panels are fragments, so any other context gets a long toast and false.
        if (!(context instanceof FragmentActivity)) {
            tip = "当前页面无法弹出面板,面板只能在FragmentActivity 显示";
        } else {
            FragmentActivity contextwrapper = (FragmentActivity) context;
            Panel dialog = createPanel(context, field, str, controller, dictTree);
            dialog.show(contextwrapper);
            return true;
        }
        Toast.makeText(context, tip, Toast.LENGTH_LONG).show();
        return false;
    }

    private static boolean supportsMultiSelect(FieldDefinition field) {
        // A field whose table is not found counts as single-select.
        TableDefinition table = DataManager.getInstance().findLayer(field.tableName);
        if (table != null) {
            return table.getTableInfo().isMultiSelectField(field.fieldName);
        }
        return false;
    }

    //关闭面板
    public static void dismissPanel() {
        // Only fragment-based panels are dismissed here, and the stored reference is kept.
        if (currentPanel instanceof BasePanelFragment) {
            ((BasePanelFragment) currentPanel).dismiss();
        }
    }

    public static Panel getPanel() {
        return currentPanel;
    }

    public static boolean closePanel() {
        boolean closed = false;
        // Closes at most one: the GPS dialog if present, otherwise the panel, and clears the
        // reference it closed. Returns the close result, or false when nothing is tracked.
        if (currentDialog != null) {
            closed = currentDialog.close();
            currentDialog = null;
        } else if (currentPanel != null) {
            closed = currentPanel.close();
            currentPanel = null;
        }
        return closed;
    }

    public static Panel createPanel(Context context, FieldDefinition field, String value,
                                    PanelController controller, DictTree dictTree) {
        ValueFormat format = field.getUniFormat();
        Panel panel = createPanelByFormat(context, format, field);
        panel.setTitle(field.aliasName);
        panel.setTarget(value);
        panel.setController(controller);
        if ((format == ValueFormat.UniValueFormatLevelDictionary
                || format == ValueFormat.UniValueFormatNoLevelDictionary)
                && panel instanceof ChoicePanelFragment) {
            // A date-format rule for the field may have overridden the format in
            // createPanelByFormat, so the cast is made only when a ChoicePanelFragment was built.
            ChoicePanelFragment chose = (ChoicePanelFragment) panel;
            chose.setDictionary(dictTree);
            // When the dictionary is one of the warning constants, a message is shown and the
            // choice mode keeps the panel's default.
            if (!showDictWarning(context, dictTree)) {
                int mode = getChoiceMode(field);
                chose.setChoiceMode(mode);
            }
            chose.setItemLayout(field.getDisplayMode());
        }
        if (format == ValueFormat.UniValueFormatTreeCategorg && panel instanceof TreeCategoryFragment) {
            TreeCategoryFragment chose = (TreeCategoryFragment) panel;
            chose.setDictionaryProvider(dictTree);
            chose.onIndexChanged(field.getDisplayMode());
        }
        return panel;
    }

    public static HistoryPanel createHistoryPanel(FieldDefinition field, String target) {
        HistoryPanel panel = new HistoryPanel();
        // Registered at once, replacing any panel tracked before.
        currentPanel = panel;
        boolean multiSelect = supportsMultiSelect(field);//是否支持多选

        ArrayList<String> historyItems = InputHistoryManager.getInstance().getHistory(target);
        panel.setFieldKey(target);
        panel.setHistoryItems(historyItems);
        // Click handling follows whether the field is a dictionary field, while the column count
        // follows the table's multi-select setting: one wide column for multi-select and three
        // otherwise.
        panel.setMultiSelect(field.isDictionary());
        panel.setColumnCount(multiSelect ? 1 : 3);
        return panel;
    }

    private static int getChoiceMode(FieldDefinition field) {
        int mode = ChoicePanelFragment.DEFAULT_CHOICE_MODE;
        TableDefinition table = DataManager.getInstance().findLayer(field.tableName);
        // Multi-select fields get mode 1.
        if (table.getTableInfo().isMultiSelectField(field.fieldName)) {
            mode = 1;
        }
        return mode;
    }

    public static boolean showDictWarning(Context context, DictTree dictTree) {
        String msg = "";
        // The tree is compared by reference with the shared DictTree constants.
        if (DictTree.EMPTY == dictTree){
            msg ="没有获取到字典表，请检查字典表是否已经在数据结构中注册。";
        } else if (DictTree.NO_ITEMS == dictTree){
            msg ="没有获取到字典项，请检查字典表内是否配置相应的字典数据。";
        } else if (DictTree.PARENT_NOT_FOUND == dictTree){
            msg ="该字段属于级联字段，录入时请保证父级字段有值。";
        } else if (DictTree.TOO_MANY_ITEMS == dictTree){
            msg ="该字段字典项超过30000项，请检查字典表配置是否正确。";
        }
        // Any matched constant shows a one-button dialog titled with the root folder name and
        // returns true.
        if  (!TextUtils.isEmpty(msg)){
            DialogUtils.showConfirmCallbackDialog(context,
                    MapSettings.getInstanceNoContext().getRootFolderName(),
                    msg, new DialogUtils.ClickHandler() {
                        @Override
                        public void onClickListener_try(View view, Dialog dialog) throws Exception {
                            dialog.dismiss();
                        }
                    });
            return true;
        }
        return false;
    }


    public static Panel createPanelByFormat(Context context, ValueFormat format, FieldDefinition fieldDefinition) {
        TableDefinition layer = DataManager.getInstance().getLayerByName(fieldDefinition.tableName);
        // Each date-format rule whose field name matches case-insensitively is applied, so with
        // several matches the last one wins; types other than date, time or datetime leave the
        // format as it is.
        List<DateFormatField> dateFormatFields = layer.getTableInfo().getDateFormatFields();
        for (DateFormatField field : dateFormatFields) {
            if (fieldDefinition.fieldName.toLowerCase().equals(field.getFieldName().toLowerCase())) {
                String type = field.getFieldType().toLowerCase();
                switch (type) {
                    case "date":
                        format = ValueFormat.UniValueFormatDate;
                        break;
                    case "time":
                        format = ValueFormat.UniValueFormatTime;
                        break;
                    case "datetime":
                        format = ValueFormat.UniValueFormatDateAndTime;
                        break;
                }
            }
        }
        Panel panel;
        switch (format) {
            // Int maps to input mode 2 (whole numbers), and Double maps to 1 (point key enabled).
            case UniValueFormatInt:
            case UniValueFormatDouble:
                NumberPanel numPanel = new NumberPanel();
                numPanel.setInputMode(format == ValueFormat.UniValueFormatInt ? 2 : 1);
                panel = numPanel;
                break;
            case UniValueFormatDate:
            case UniValueFormatTime:
            case UniValueFormatDateAndTime:
                // The picker mode comes from getPickerMode, and the other settings come from the
                // field definition.
                DateTimePanel datePanel = new DateTimePanel();
                datePanel.setPickerMode(getPickerMode(format));
                datePanel.applyConfig(fieldDefinition);
                panel = datePanel;
                break;
            case UniValueFormatLevelDictionary:
            case UniValueFormatNoLevelDictionary:
                ChoicePanelFragment choice = new ChoicePanelFragment();
                panel = choice;
                break;
            case UniValueFormatTreeCategorg:
                TreeCategoryFragment tree = new TreeCategoryFragment();
                panel = tree;
                break;
            case UniValueFormatGPSX:
            case UniValueFormatGPSY:
            case UniValueFormatGPSZ:
                // GPS formats build a GpsPanel but track it as currentPanel, not currentDialog.
                panel = GpsPanel.create(context);
                break;
            // Any other format falls back to free text input.
            default:
                panel = new TextInputPanel(context);
                break;
        }
        currentPanel = panel;
        return panel;
    }

    public static int getPickerMode(ValueFormat format) {
        // Time maps to 1, Date to 2, DateAndTime to 3, and any other format to 0.
        int pickerMode = 0;
        switch (format) {
            case UniValueFormatDate:
                pickerMode = 2;
                break;
            case UniValueFormatDateAndTime:
                pickerMode = 3;
                break;
            case UniValueFormatTime:
                pickerMode = 1;
                break;
            default:
                break;
        }
        return pickerMode;
    }

    public static void clearPanel(Panel panel) {
        if (currentPanel != null) {
            // Clears only when the given panel is the one tracked, so closing an older panel
            // leaves a newer registration in place.
            if (currentPanel == panel) {
                currentPanel = null;
            }
        }
    }

    public static GpsPanel createGpsDialog(Activity context, DataRow record) {
        // Replaces any tracked GPS dialog without closing it.
        currentDialog = GpsPanel.create(context, record);
        return currentDialog;
    }

    public static void resetDialog() {
        // Drops the reference only; the dialog itself is not closed.
        currentDialog = null;
    }
}
