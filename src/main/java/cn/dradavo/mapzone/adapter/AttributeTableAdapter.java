/*
 * Lists attribute tables, each with its display name and record count, and opens a record view or
 * a settings screen for the tapped table. Tables are supplied after construction through
 * setTables, which must happen before the list first asks for its count. Each bind runs a SQL
 * count on the table's provider. The table name is passed to the opened activity under the
 * "tableName" extra.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AttributeRecordActivity;
import cn.dradavo.mapzone.activity.AttributeSettingActivity;

import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.TableDefinition;

import java.util.ArrayList;

public class AttributeTableAdapter extends BaseAdapter {

    private Context context;
    /**
     * Stays null until setTables is called, and getCount and getItem read it directly.
     */
    private ArrayList<TableDefinition> tables;
    public AttributeTableAdapter(Context context) {
        this.context = context;
    }


    @Override
    public int getCount() {
        return tables.size();
    }

    @Override
    public Object getItem(int position) {
        return tables.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Goes into the shared holder field, which always points at the holder of the row
            // being bound right now.
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.attribute_table_lv_item, null);

            holder.tableNameView = (TextView) convertView.findViewById(R.id.tablename_tv);
            holder.recordNumsView = (TextView) convertView.findViewById(R.id.record_nums_tv);
            holder.layoutView = convertView.findViewById(R.id.attribute_table_lv_layout);
            holder.settingView = convertView.findViewById(R.id.attribute_setting);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final TableDefinition item = (TableDefinition) getItem(position);
        if(null != item) {
            holder.tableNameView.setText(item.getDisplayName());
            // The count is queried again every time the row is bound, including when it scrolls
            // back into view.
            holder.recordNumsView.setText("记录条数：" + countRecords(item));
        }
        holder.layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads tables at click time using the captured position, so it opens whatever
                // table sits there then; the settings listener below uses the item captured at
                // bind time instead.
                TableDefinition table = tables.get(position);
                Intent intent = new Intent(context, AttributeRecordActivity.class);
                intent.putExtra("tableName",table.getName());
                context.startActivity(intent);
            }
        });
        holder.settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AttributeSettingActivity.class);
                intent.putExtra("tableName", item.getName());
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    public void setTables(ArrayList<TableDefinition> tables) {
        // The list is held, not copied.
        this.tables = tables;
    }

    /**
     * Reused by each getView call; between calls it only refers to the last row that was bound.
     */
    private ViewHolder holder;

    private class ViewHolder {
        public TextView tableNameView;
        public TextView recordNumsView;
        public View settingView;
        public View layoutView;
    }
    private int countRecords(TableDefinition table) {
        // The table name goes in square brackets, so for a table named roads the query is select
        // count (pk_uid) from [roads].
        String sql = "select count (pk_uid) from [" + table.getName() + "]";
        DataRowSet rows = table.getProviderForTable().queryTableInfo(sql);
        // Expects at least one result row; the first column of the first row is the count.
        return rows.getRow(0).getIntAt(0);
    }
}
