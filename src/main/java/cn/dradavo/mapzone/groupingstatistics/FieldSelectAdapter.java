/*
 * Backs a list of field definitions from which the user picks up to a limit, four unless
 * setMaxSelection changes it. setItems supplies the rows, getView draws each field's text with a
 * check icon shown only for selected fields, and toggleSelection adds or removes a field and
 * refreshes the list. The selection list is held by reference, so getSelectedItems and
 * setSelectedItems share it with the caller.
 */
package cn.dradavo.mapzone.groupingstatistics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;

import com.draderio.layer.config.FieldDefinition;

import java.util.ArrayList;

public class FieldSelectAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<FieldDefinition> items = new ArrayList<FieldDefinition>();
    /**
     * Membership is tested with contains and removed with remove, so both depend on
     * FieldDefinition.equals. The list's order is the order in which fields were selected.
     */
    private ArrayList<FieldDefinition> selectedItems = new ArrayList<FieldDefinition>();
    private int maxSelection = 4;

    public FieldSelectAdapter(Context context) {
        this.context = context;
    }

    private boolean isSelected(FieldDefinition item) {
        return this.selectedItems.contains(item);
    }

    public void setMaxSelection(int max) {
        this.maxSelection = max;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FieldViewHolder holder;

        // A new row is inflated only when the list has no view to reuse. The holder kept in the
        // view's tag spares reused rows the findViewById calls.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            view = inflater.inflate(R.layout.item_listview_grouping_statistics_setting,
                    parent, false);
            holder = new FieldViewHolder();
            holder.fieldName = ((TextView) view.findViewById(R.id.field_name));
            holder.checkIcon = ((ImageView) view.findViewById(R.id.ib_check_show_field));
            view.setTag(holder);
        } else {
            holder = (FieldViewHolder) view.getTag();
        }
        FieldDefinition item = getItem(position);
        holder.fieldName.setText(item.toString());
        if (isSelected(item)) {
            // The icon is hidden as INVISIBLE, so the row keeps its width.
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public FieldDefinition getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Returns true when the field was removed or added, and false when adding would pass
     * maxSelection. Example with the default limit 4: with four fields selected, tapping a fifth
     * shows the toast and returns false with nothing changed, while tapping a selected one removes
     * it and returns true.
     */
    public boolean toggleSelection(int position) {
        FieldDefinition item = getItem(position);
        // remove returns false when the field was not selected, so this branch is the add path.
        if (!this.selectedItems.remove(item)) {
            if (this.selectedItems.size() >= this.maxSelection) {
                Toast.makeText(this.context, "最多允许选择" + this.maxSelection + " 个字段", Toast.LENGTH_LONG)
                        .show();
                return false;
            }
            this.selectedItems.add(item);
        }

        notifyDataSetChanged();
        return true;
    }

    public ArrayList<FieldDefinition> getSelectedItems() {
        return this.selectedItems;
    }

    public void setSelectedItems(ArrayList<FieldDefinition> selectedItems) {
        // Stores the caller's list itself, without copying it or refreshing the view, so later
        // toggles change that list.
        this.selectedItems = selectedItems;
    }

    public void clearSelection() {
        this.selectedItems.clear();
        notifyDataSetChanged();
    }

    class FieldViewHolder {

        ImageView checkIcon;
        TextView fieldName;

        FieldViewHolder() {
        }
    }

    /**
     * Replaces the rows without calling notifyDataSetChanged, so a list already on screen shows
     * them only after the next refresh.
     */
    public void setItems(ArrayList<FieldDefinition> items) {
        this.items = items;
    }
}
