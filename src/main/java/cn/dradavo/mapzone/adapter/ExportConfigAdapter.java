/*
 * Shows one checkbox row per export item. Items whose file exists start checked, and items whose
 * file is missing are disabled and shown unchecked. The user's choices are not stored on the
 * beans; they are kept as a set of unchecked positions. getSelectedItems combines that set with
 * each item's file existence to build the result.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.ExportDataConfigBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 数据配置导出的内容列表：存在的导出项默认勾选，不存在的置灰不可选。
 */
public class ExportConfigAdapter extends BaseAdapter {

    private ArrayList<ExportDataConfigBean> items;
    private LayoutInflater inflater;
    /**
     * Holds the list positions the user has unchecked. Every row counts as checked by default, so
     * an empty set means every existing item is selected.
     */
    private Set<Integer> unchecked = new HashSet<>();

    public ExportConfigAdapter(Context context, ArrayList<ExportDataConfigBean> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * 勾选且存在的导出项
     */
    public ArrayList<ExportDataConfigBean> getSelectedItems() {
        ArrayList<ExportDataConfigBean> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Example: with three items where item 1's file is missing and unchecked is {2}, only
            // item 0 is returned.
            if (items.get(i).isFileExist() && !unchecked.contains(i)) {
                selected.add(items.get(i));
            }
        }
        return selected;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ExportDataConfigBean getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_export_config, parent, false);
        }
        CheckBox checkBox = convertView.findViewById(R.id.cb_export_config_item);
        ExportDataConfigBean bean = items.get(position);
        // The old listener is cleared first, so that restoring a recycled row's state with
        // setChecked does not fire the previous row's listener and change unchecked.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(bean.getExportName());
        checkBox.setEnabled(bean.isFileExist());
        // A missing file always shows unchecked, whatever the set holds.
        checkBox.setChecked(bean.isFileExist() && !unchecked.contains(position));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // position is captured at bind time, so each toggle updates the entry for the row
                // currently shown.
                if (isChecked) {
                    unchecked.remove(position);
                } else {
                    unchecked.add(position);
                }
            }
        });
        return convertView;
    }
}
