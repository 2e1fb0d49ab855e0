/*
 * Represents one filter row: a field spinner, a relation spinner, and a value taken from either a
 * value spinner or a text box. getFilterItem reads the current widget state into an inner
 * QueryItem through getQueryItem and hands it to a DefaultQueryAdapter, which copies it into a
 * FilterItem. The field spinner must have a selection before getFieldValue or getFilterItem is
 * called, since both call toString on the selected item.
 */
package com.draderio.mapzone.widget.query;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.draderio.layer.config.FieldDefinition;

public class FilterItemView extends LinearLayout {
    private FieldDefinition structField;
    private DefaultQueryAdapter adapter = new DefaultQueryAdapter();
    public Spinner fieldSpinner;
    public Spinner relationSpinner;
    private EditText valueEdit;
    private Spinner valueSpinner;

    protected FilterItemView() {
        super(null);
    }

    /**
     * Degrades an incomplete row instead of failing: with no relation selected only the field is
     * kept, and when the value spinner is visible but has no selection the relation is dropped
     * too, so the result has blank relation and values.
     */
    private QueryItem getQueryItem() {
        String field = fieldSpinner.getSelectedItem().toString();
        if (relationSpinner.getSelectedItem() == null) {
            return new QueryItem(field, "", "");
        }

        QueryItem queryItem = new QueryItem(field,
                relationSpinner.getSelectedItem().toString(), "");
        // Visibility of the value spinner decides the value source: the spinner's selection when
        // it is shown, otherwise the text box.
        if (valueSpinner.getVisibility() == VISIBLE) {
            if (valueSpinner.getSelectedItem() == null) {
                return new QueryItem(queryItem.field, "", "");
            }

            queryItem.values = valueSpinner.getSelectedItem().toString();
        } else {
            String values = valueEdit.getText().toString();
            // The placeholder that FilterItem.toJson writes for empty values is read back as an
            // empty string, not taken as a literal value.
            if (!"[ 空 ]".equals(values)) {
                queryItem.values = values;
            }
        }

        return queryItem;
    }

    public QueryAdapter getAdapter() {
        return adapter;
    }

    /**
     * 获取字段名显示名称。
     */
    public String getField() {
        // Returns the alias of the bound FieldDefinition, or an empty string while none is bound,
        // whereas getFieldValue reads the field spinner instead.
        return (structField == null ? "" : structField.aliasName);
    }

    /**
     * 获取字段名称。
     */
    public String getFieldValue() {
        return fieldSpinner.getSelectedItem().toString();
    }

    public FilterItem getFilterItem() {
        QueryItem stringItem = getQueryItem();
        FilterItem item = adapter.toFilterItem(stringItem);

        return item;
    }

    public FieldDefinition getStructField() {
        return structField;
    }

    protected void setValue(String value) {
        valueEdit.setText(value);
    }
    /**
     * Inner (non-static) class, so each QueryItem is tied to a FilterItemView instance; it only
     * carries the three strings between getQueryItem and the adapter.
     */
    public class QueryItem {

        public String field;
        public String relation;
        public String values;

        public QueryItem(String field, String relation, String values) {
            this.field = field;
            this.relation = relation;
            this.values = values;
        }

        @Override
        public String toString() {
            return "field=" + field + ", relation=" + relation + ", values=" + values + "\n";
        }
    }

}
