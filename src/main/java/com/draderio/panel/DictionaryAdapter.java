/*
 * List adapter that renders dictionary nodes as text rows and tints the rows that are in the
 * selected set. Highlighting applies only in multi-select mode, which setChoiceMode turns on.
 * setItems and setSelectedItems replace the backing lists and trigger a redraw.
 */
package com.draderio.panel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.dictcache.DictNode;

import java.util.ArrayList;
import java.util.List;

public class DictionaryAdapter extends BaseAdapter {

    /**
     * Caches the label view in the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        private TextView label;
    }

    private Context context;
    private List<DictNode> items = new ArrayList<>();
    private boolean multiSelect;
    private ArrayList<DictNode> selectedItems = new ArrayList<>();
    /**
     * Passed to FieldDefinition.formatTitle; setting it does not redraw, so it applies only to
     * rows drawn afterwards.
     */
    private int displayType;


    public DictionaryAdapter(Context context, List<DictNode> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(List<DictNode> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DictNode getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change when setItems replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_dictionary, parent, false);
            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.dic_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DictNode n = items.get(position);
        String view = FieldDefinition.formatTitle(displayType, n);
        holder.label.setText(view);

        // Outside multi-select every row gets the white background, even when it is in
        // selectedItems.
        boolean checked = multiSelect && selectedItems.contains(n);

        if (checked) {
            convertView.setBackgroundResource(R.drawable.selector_blue_grey);
        } else {
            convertView.setBackgroundResource(R.drawable.selector_white_grey);
        }

        return convertView;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show on the next redraw; null becomes
     * an empty list.
     */
    public void setSelectedItems(ArrayList<DictNode> selectedItems) {
        if (selectedItems == null) {
            this.selectedItems = new ArrayList<>();
        } else {
            this.selectedItems = selectedItems;
        }
        notifyDataSetChanged();
    }

    public void setChoiceMode(int choiceMode) {
        // Only mode 1 turns on highlighting.
        this.multiSelect = 1 == choiceMode;
        notifyDataSetChanged();
    }
}
