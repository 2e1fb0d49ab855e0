/*
 * Lists tables with their display name and record count. setItems must be called before the list
 * is shown, because getCount reads items directly. Each bound row runs a count query against the
 * table's provider through countRecords, so the counts reflect the data when the row is drawn.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.TableDefinition;

import java.util.ArrayList;

/**
 * 属性表页面适配器
 */
public class TableStatAdapter extends BaseAdapter {

    private ArrayList<TableDefinition> items;

    /**
     * A single holder field that each getView call reassigns to the current row's holder.
     */
    private TableStatViewHolder holder;
    private Context context;

    public TableStatAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<TableDefinition> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new TableStatViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.property_shuxing_tables_lv_item, null);
            holder.nameView = convertView.findViewById(R.id.tablename_tv);
            holder.countView = convertView.findViewById(R.id.record_nums_tv);
            convertView.setTag(holder);
        } else {
            holder = (TableStatViewHolder) convertView.getTag();
        }
        TableDefinition table = (TableDefinition) getItem(position);
        if (table != null) {
            holder.nameView.setText(table.getDisplayName());
            // The count is turned into a String because setText(int) would treat the number as a
            // resource id.
            holder.countView.setText(countRecords(table) + "");
        }
        return convertView;
    }

    /**
     * Runs "select count (pk_uid) from [name]" with the table name in brackets and reads the first
     * column of the first row. A table named Plots gives "select count (pk_uid) from [Plots]".
     */
    private int countRecords(TableDefinition table) {
        int result = 0;
        DataRowSet recordSet = table.getProviderForTable()
                .queryTableInfo("select count (pk_uid) from [" + table.getName() + "]");
        DataRow row = recordSet.getRow(0);
        result = row.getIntAt(0);
        return result;
    }

    private class TableStatViewHolder {
        public TextView nameView;
        public TextView countView;
    }
}
