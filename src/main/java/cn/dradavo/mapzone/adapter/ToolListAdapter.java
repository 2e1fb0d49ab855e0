/*
 * Lists tables by display name in a tool menu, one row per table in the list given at
 * construction. Rows are inflated once and reused. The icon view is looked up but never changed,
 * so it shows whatever the layout sets.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.layer.config.TableDefinition;

import java.util.ArrayList;
import java.util.List;

public class ToolListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The empty default is replaced by the constructor argument, which is held rather than copied.
     */
    private  List<TableDefinition> items =new ArrayList<>();

    public ToolListAdapter(Context context, List<TableDefinition> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TableDefinition getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Position serves as the id, so ids follow list order.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_layout_listview_tool, parent, false);
        }
        // Both views are found again on every bind, since no holder is cached on the row.
        ImageView icon = (ImageView) convertView.findViewById(R.id.im_menu_icon_childtable_tool);
        TextView textView = (TextView) convertView.findViewById(R.id.im_menu_text_childtable_tool);
        TableDefinition item = getItem(pos);
        // Only the display name is bound, from the table at this position.
        textView.setText(item.getDisplayName());
        return convertView;
    }


}
