/*
 * Shows a query row bound to a single field, the first one the QueryDataSource returns, with a
 * label and either a value spinner or min/max boxes. bindValue must run first: it loads the field
 * list through refreshFieldLabel, then sets up the value widget through updateValueOptions.
 * getFilter and reloadValues both read that list. For dictionary fields the spinner holds only the
 * prompt until reloadValues fills it with options filtered by the bound value. getFilter turns the
 * row into a where-clause fragment or the incomplete marker "填写不完整".
 */
package cn.dradavo.mapzone.query;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.dictcache.DictNode;
import com.draderio.layer.config.FieldDefinition;

import java.math.BigDecimal;
import java.util.ArrayList;

public class KeyValueConditionView extends LinearLayout {

    private static final ArrayList<DictNode> defaultOptions = new ArrayList<DictNode>() {
        {
            add(new DictNode("--请选择--", "", ""));
        }
    };
    private View rootView;

    private QueryDataSource listener;
    //默认的view的模式为下拉选择
    private int viewMode = 0;
    /**
     * The value handed to bindValue; reloadValues uses it to filter the dictionary options.
     */
    public String selectedValue;
    private float density;
    private TextView fieldLabel;
    private Spinner valueSpinner;
    private LinearLayout rangeLayout;
    private EditText minEdit;
    private EditText maxEdit;
    /**
     * Dictionary options as last loaded by reloadValues; getFilter indexes it by spinner position.
     */
    public ArrayList<DictNode> valueOptions;
    ArrayList<FieldDefinition> fieldList;

    public KeyValueConditionView(Context context, ViewGroup parent, QueryDataSource listener) {
        super(context);
        this.listener = listener;
        density = context.getResources().getDisplayMetrics().density;
        rootView = LayoutInflater.from(context).inflate(R.layout.item_query_kv_view, parent, false);
        bindViews(rootView);
        // Sets 8dp of padding left and right, converted to pixels, so at density 2.0 each side is
        // 16 px.
        this.setPadding((int) (8 * density), (int) (0 * density), (int) (8 * density), (int) (0 * density));
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        this.addView(rootView);

    }

    private void bindViews(View view) {
        fieldLabel = (TextView) view.findViewById(R.id.query_kv_field_tv);
        valueSpinner = (Spinner) view.findViewById(R.id.query_kv_value_tv);
        rangeLayout = (LinearLayout) view.findViewById(R.id.ll_value_item_advanced_select);
        minEdit = (EditText) rangeLayout.findViewById(R.id.et_min_value_item_advanced_select);
        maxEdit = (EditText) rangeLayout.findViewById(R.id.et_max_value_item_advanced_select);
    }

    private void resetValueSpinner() {
        ArrayAdapter valueAdapter = new ArrayAdapter<DictNode>(getContext(), R.layout.item_spinner_query, defaultOptions);
        valueAdapter.setDropDownViewResource(R.layout.item_spinner_query);
        valueSpinner.setAdapter(valueAdapter);
    }

    /**
     * With a data source, labels the row with the first field's text and a colon, such as "Area:".
     * fieldList is assigned here and nowhere else.
     */
    private void refreshFieldLabel() {
        if (listener == null) {
            fieldLabel.setText("");
            return;
        }
        //获得第一个字段的选项Label显示
        fieldList = listener.getFields();
        if (fieldList != null) {
            fieldLabel.setText(fieldList.get(0).toString() + ":");
        }
    }

    /**
     * A non-empty value disables the spinner so the preset value stays fixed. Without a data
     * source there are no fields, so the spinner just shows the prompt.
     */
    private void setTextFieldValue(String value) {

        if (listener == null) {

            resetValueSpinner();
            return;
        }
        if (!TextUtils.isEmpty(value)) {
            valueSpinner.setEnabled(false);
            valueSpinner.setClickable(false);
        }
        updateValueOptions(0, value);
    }

    /**
     * Builds the clause for the first field. Numeric: min 5 with a blank max gives "F >= 5", while
     * both blank or a bound that is not a number gives the incomplete marker. Dictionary: uses the
     * selected entry's code with quotes doubled, unless the prompt is selected. Plain: uses the
     * selected text unless it is the prompt.
     */
    public String getFilter() {
        String condition = "填写不完整";
        FieldDefinition field = fieldList.get(0);
        if (field.isNumeric()) {
            String max = maxEdit.getText().toString();
            String min = minEdit.getText().toString();
            condition = buildRangeClause(min, max);
            if (!TextUtils.isEmpty(condition)) {
                condition = field.fieldName + condition;
            } else {
                condition = "填写不完整";
            }
        } else if (field.isDictionary()) {
            int selection = valueSpinner.getSelectedItemPosition();
            DictNode selectedValue = valueOptions.get(selection);
            if (selectedValue == null || selectedValue.name.equals("--请选择--")) {
                return "填写不完整";
            }
            condition = field.fieldName + " = '" + quoteLiteral(selectedValue.code) + "'";
        } else {
            // 单值字段
            String value = valueSpinner.getSelectedItem().toString();
            if (!"--请选择--".equals(value)) {
                condition = field.fieldName + " = '" + quoteLiteral(value) + "'";
            }

        }
        return condition;
    }

    /**
     数字类型的区间查询，最小值和最大值可以空，
     左边空而右边不空，表示为查询小于等于右边的值，
     左边不空而右边空，表示查询大于等于左边的值。
     */
    private String buildRangeClause(String min, String max) {
        // Returns a fragment starting with a space for getFilter to append to the field name, so
        // min 1 and max 9 give " between 1 and 9". Mode 0 falls through to "".
        int mode = rangeMode(min, max);
        if (((mode & 1) != 0 && !isNumber(min)) || ((mode & 2) != 0 && !isNumber(max))) {
            return "";
        }
        switch (mode) {
            case 1:
                return " >= " + min;
            case 2:
                return " <= " + max;
            case 3:
                return " between " + min + " and " + max;
        }
        return "";
    }

    /**
     * Accepts any text BigDecimal parses after trimming; callers pass only non-empty text.
     */
    private static boolean isNumber(String s) {
        try {
            new BigDecimal(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Doubles single quotes so the value stays inside its literal, turning it's into it''s.
     */
    private static String quoteLiteral(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * Adds 1 for a filled min and 2 for a filled max, so both filled gives 3.
     */
    private int rangeMode(String min, String max) {
        int mode = 0;
        if (!TextUtils.isEmpty(min)) {
            mode += 1;
        }
        if (!TextUtils.isEmpty(max)) {
            mode += 2;
        }
        return mode;
    }

    /**
     * The order matters: refreshFieldLabel loads fieldList, which setTextFieldValue and everything
     * after it depend on.
     */
    public void bindValue(String fieldPosition, String value) {
        selectedValue = value;
        refreshFieldLabel();
        this.setTextFieldValue(value);
    }

    /*
    一个字段是输入框或者是下拉框
     **/
    public void updateValueOptions(int pos, String value) {
        // Numeric fields switch to the range boxes. Dictionary fields get only the prompt until
        // reloadValues runs. Plain fields list the data source's value names after a prompt.
        FieldDefinition field = fieldList.get(pos);
        int viewMode = 0;
        if (field.isNumeric()) {
            viewMode = 2;
            setViewMode(viewMode);
            return;
        } else {
            viewMode = 1;
        }
        setViewMode(viewMode);
        if (field.isDictionary()) {
            resetValueSpinner();
        } else {
            ArrayList<String> o = listener.getValueNames(field);
            o.add(0, "--请选择--");
            ArrayAdapter adapter = new ArrayAdapter<String>(getContext(), R.layout.item_spinner_query, o);
            adapter.setDropDownViewResource(R.layout.item_spinner_query);
            valueSpinner.setAdapter(adapter);
            // indexOf gives -1 when the value is missing, so the new adapter stays on the prompt
            // at position 0.
            int index = o.indexOf(value);
            if (index > 0) {
                valueSpinner.setSelection(index);
            }

        }

    }

    /*
    刷新字典的数据来源
     */
    public void reloadValues() {
        // Only dictionary fields reload. Position 0 is the prompt when no value is bound, and
        // otherwise the first filtered option.
        if (fieldList.get(0).isDictionary()) {
            valueOptions = buildOptions(fieldList.get(0), selectedValue);
            ArrayAdapter adapter = new ArrayAdapter<DictNode>(getContext(), R.layout.item_spinner_query, valueOptions);
            adapter.setDropDownViewResource(R.layout.item_spinner_query);
            valueSpinner.setAdapter(adapter);

            valueSpinner.setSelection(0);
        }

    }

    /**
     * The prompt is added only when value is empty, so with a bound value every entry is a real
     * option. The list from filterOptions is changed in place.
     */
    public ArrayList<DictNode> buildOptions(FieldDefinition field, String value) {
        // 按取值过滤字典选项
        ArrayList<DictNode> valueOptions = listener.filterOptions(field, value);
        if (TextUtils.isEmpty(value)) {
            valueOptions.add(0, new DictNode("--请选择--", "", "--请选择--"));
        }

        return valueOptions;
    }

    /*
    切换界面
     */
    public boolean setViewMode(int type) {
        // Returns false when the mode is unchanged. Mode 2 shows the range boxes; other modes show
        // the spinner, and mode 0 also resets it to the prompt.
        if (viewMode == type) {
            return false;
        }
        this.viewMode = type;
        if (type == 2) {
            rangeLayout.setVisibility(View.VISIBLE);
            valueSpinner.setVisibility(View.GONE);
        } else {
            if (type == 0) {
                resetValueSpinner();
            }
            rangeLayout.setVisibility(View.GONE);
            valueSpinner.setVisibility(View.VISIBLE);

        }
        return true;
    }


}
