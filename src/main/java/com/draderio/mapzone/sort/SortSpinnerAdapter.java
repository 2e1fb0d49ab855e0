/*
 * Supplies the sort field options to each row's spinner, with one text view per option showing the
 * field's toString.
 */
package com.draderio.mapzone.sort;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class SortSpinnerAdapter extends BaseAdapter {
    private ArrayList<SortField> fields;
    private Context context;

    public SortSpinnerAdapter(Context context, ArrayList<SortField> fields) {
        this.context = context;
        this.fields = fields;
    }

    @Override
    public int getCount() {
        return fields.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                // The framework layout's root is a text view, which the cast below relies on.
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            SortField item = getItem(position);
            TextView text = (TextView) convertView;
            // Position 0 is the placeholder. In the closed spinner it shows empty with a hint. In
            // the drop-down, BaseAdapter routes drop-down views here with a parent that is not the
            // Spinner, so it shows its key.
            if (!(parent instanceof Spinner) || position != 0) {
                text.setText(item.toString());
            } else {
                text.setText("");
                text.setHint("请选择排序字段");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public SortField getItem(int position) {
        return fields.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
