/*
 * Lists style choices, each a label beside an InvertStyleView drawn from a value and the shared
 * color, and shows the selected index on a gray background. The row count is the shorter of the
 * two arrays, so both can be indexed for every row.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.view.InvertStyleView;

public class InvertStyleAdapter extends BaseAdapter {

    private Context context;
    private String[] labels;
    private int[] values;
    private int color;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedIndex = -1;

    public InvertStyleAdapter(Context context, String[] labels, int[] values, int color) {
        this.context = context;
        this.labels = labels;
        this.values = values;
        this.color = color;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    private String getLabel(int position) {
        return labels != null ? labels[position] : "";
    }

    @Override
    public int getCount() {
        // For example, 5 labels and 4 values give 4 rows.
        return Math.min(labels.length, values.length);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so a gray background from an earlier selection
        // cannot carry over to another row.
        convertView = LayoutInflater.from(context).inflate(R.layout.item_invert_style_setting, parent, false);
        TextView labelView = (TextView) convertView.findViewById(R.id.tv_invert_style);
        InvertStyleView im_invert_style = (InvertStyleView) convertView.findViewById(R.id.im_invert_style);
        im_invert_style.setValue(values[position]);
        im_invert_style.setColor(color);
        labelView.setText(getLabel(position));

        if (selectedIndex != -1 && position == selectedIndex) {
            convertView.setBackgroundColor(Color.GRAY);
        }

        return convertView;
    }
}
