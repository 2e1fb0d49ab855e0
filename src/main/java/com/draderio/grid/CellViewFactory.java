/*
 * Builds the TextViews that show grid cells and works out the text they display. Each view takes
 * its size, colour, boldness, gravity and background from a CellStyle through applyStyle. Cells
 * with a click listener become non-editable inputs, and the rest become plain single-line labels.
 * formatValue turns a row's raw field value into display text using the field definition and, for
 * dictionary fields, the row's DictTree. createStateDrawable gives the background for a numeric
 * cell state.
 */
package com.draderio.grid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.draderio.grid.cell.ValueFormat;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.mapzone.mzform.view.HistoryEditText;
import com.calvira.dradavo.listener.ViewClickListener;

public class CellViewFactory {
    private static void applyStyle(TextView label, CellStyle style) {
        label.setTextSize(style.getTextSize());
        label.setTextColor(style.getTextColor());
        TextPaint paint = label.getPaint();
        // Bold is drawn through the paint's fake-bold flag rather than a bold typeface.
        paint.setFakeBoldText(style.isBold());
        label.setGravity(style.getGravity());
        label.setBackgroundColor(style.getBackgroundColor()); //设置背景颜色
    }

    private static TextView createLabel(Context context, CellStyle style) {
        TextView label = new TextView(context);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        applyStyle(label, style);
        return label;
    }

    public static TextView createTextView(Context context, CellStyle style) {
        // Unlike createLabel, this view is neither single-line nor ellipsized, so long text wraps.
        TextView view = new TextView(context);
        applyStyle(view, style);
        return view;
    }

    /**
     * @param onCellClickListener listener为null则使用简单Label，不为null则自定义ReadOnlyInput
     */
    public static TextView createCellView(Context context, CellStyle style, ViewClickListener onCellClickListener) {
        TextView view;
        if (onCellClickListener != null) {
            view = createReadOnlyInput(context, style);
            view.setOnClickListener(onCellClickListener);
        } else {
            view = createLabel(context, style);
        }
        return view;
    }

    private static TextView createReadOnlyInput(Context context, CellStyle style) {
        EditText input = new HistoryEditText(context);
        input.clearFocus();
        // TYPE_NULL keeps the soft keyboard from opening. With focus disabled in touch mode, the
        // first tap goes to the click listener instead of focusing the field.
        input.setInputType(InputType.TYPE_NULL);
        input.setFocusable(false);
        input.setFocusableInTouchMode(false);
        input.setSingleLine(true);
        input.setEllipsize(TextUtils.TruncateAt.END);
        applyStyle(input, style);
        return input;
    }

    public static Drawable createStateDrawable(int state, boolean bold) {
        Drawable result = null;
        // States 1 and 3 share one colour and state 2 picks its colour from bold; any state
        // outside 0 to 3 returns null.
        switch (state) {
            case 0:
                result = new ColorDrawable(Color.WHITE);
                break;
            case 1:
                result = new ColorDrawable(0xFFF4F5F9);
                break;
            case 2:
                if (bold) {
                    result = new ColorDrawable(0x38ED0000);
                } else {
                    result = new ColorDrawable(0xffffffff);
                }
                break;
            case 3:
                result = new ColorDrawable(0xFFF4F5F9);
                break;
        }
        return result;
    }

    public static String formatValue(DataRow row, FieldDefinition fieldDef) { //根据数据给属性列赋值
        // A null fieldDef names no column to read, so its value shows empty.
        String rawValue = fieldDef == null ? "" : row.getString(fieldDef.fieldName);
        if (fieldDef == null) {
            return rawValue;
        }
        String value = rawValue;
        // Numeric fields are formatted by the field definition, while non-dictionary text and
        // empty values pass through unchanged.
        if (fieldDef.isNumeric()) {
            return fieldDef.formatValue(rawValue);
        } else {
            if (!rawValue.isEmpty() && fieldDef.isDictionary()) {
                DictTree dictTree = row.getLookupResult(fieldDef);
                int pos = -1;
                String key = "";
                String name = "";
                DictNode node;
                if (dictTree == null) {
                    return rawValue;
                } else { //有字典信息

                    // In the tree-category format the raw value is a list of prefixed codes, which
                    // resolveTreeNames handles.
                    if (fieldDef.getUniFormat() == ValueFormat.UniValueFormatTreeCategorg){

                        if (!TextUtils.isEmpty(rawValue)) {
                            value = resolveTreeNames(rawValue, dictTree);
                        }
                    } else{
                        // Without a comma the value is a single key. Code '01' whose node is named
                        // 'Forest' shows as '01-Forest', or just 'Forest' for a tree-category
                        // field, and an unknown key keeps the raw value.
                        pos = rawValue.indexOf(",");
                        if (pos < 0) {
                            node = dictTree.getNodeByKey(rawValue); //根据编码拿到树节点
                            if (node != null) {
                                name = node.name;
                                if (fieldDef.fieldType == DataRowTypes.FieldType.FIELD_TYPE_TREE_CATEGORY) {
                                    value = name;
                                } else {
                                    if (rawValue.equals(name)) {
                                        value = rawValue; //根据原始值赋值
                                    } else {
                                        value = rawValue + "-" + name;
                                    }
                                }
                            }
                        } else {
                            // With commas, each key is looked up on its own and shown as its
                            // node's 'code-name', and the results are joined by commas. Keys with
                            // no node are left out.
                            StringBuffer sbuffer = new StringBuffer();
                            String[] keys = rawValue.split(",");
                            int keyCount = keys.length;
                            for (int i = 0; i < keyCount; i++) {
                                key = keys[i];
                                node = dictTree.getNodeByKey(key);
                                if (node != null) {
                                    sbuffer.append(node.code);
                                    sbuffer.append("-");
                                    sbuffer.append(node.name);
                                    if (i != keyCount - 1) {
                                        sbuffer.append(",");
                                    }
                                }
                            }
                            value = sbuffer.toString();
                        }
                    }
                }
            }
        }

        return value;
    }

    public static String resolveTreeNames(String rawValue, DictTree dictTree) {
        // Each comma-separated item must look like 'prefix_code'. 'A_01,B_02' gives 'A' plus the
        // name of node 01, followed directly by 'B' plus the name of node 02, with no separator
        // between items.
        String[] fields = rawValue.split(",");

        StringBuilder valueBuilder = new StringBuilder();

        for (String item : fields){
            String[] elements = item.split("_");
            // Items with no '_', or whose code has no node, add nothing; only the first two '_'
            // parts are used.
            if (elements != null && elements.length > 1) {
                String key = elements[1];
                // Lookup here is by node code, whereas formatValue looks nodes up by key.
                DictNode curTreeNode = dictTree.getNodeByCode(key);
                if (curTreeNode != null) {
                    valueBuilder.append(elements[0]);
                    valueBuilder.append(curTreeNode.name);
                }
            }
        }

        return valueBuilder.toString();
    }
}
