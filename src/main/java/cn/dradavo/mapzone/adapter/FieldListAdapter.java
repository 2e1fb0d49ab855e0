/*
 * Lists a table's field definitions on top of SelectableListAdapter, each row showing alias, name,
 * database type and code filter. Tapping a row opens a one-entry delete popup; the choice flows
 * through FieldDeleteItemListener and then FieldDeleteConfirmListener before the row is removed
 * from items. The row action instead opens StructFieldActivity for that field. Rows reuse views
 * through a holder stored in the view's tag, and text size and color are applied only when a view
 * is first inflated.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.StructFieldActivity;
import cn.dradavo.mapzone.view.BasePopup;

import com.draderio.layer.config.FieldDefinition;

import java.util.ArrayList;
import java.util.List;

public class FieldListAdapter extends SelectableListAdapter<FieldDefinition> {

    private int textColor;
    private float textSize = 14;

    public FieldListAdapter(Context context, List<FieldDefinition> list) {
        super(context, list);
        showExtraButton = true;
        textColor = context.getResources().getColor(R.color.dimgrey);
    }

    @Override
    protected View newItemView(int i, View view, ViewGroup viewGroup) {
        // A recycled view already carries its holder and its styling, so only a null view is
        // inflated, wired to a new holder and styled.
        FieldViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.temlayeredit_fieldlist_item, viewGroup, false);
            holder = new FieldViewHolder();
            holder.aliasView = (TextView) view.findViewById(R.id.layeredit_field_alias);
            holder.nameView = (TextView) view.findViewById(R.id.layeredit_field_name);
            holder.typeView = (TextView) view.findViewById(R.id.layeredit_field_type);
            holder.dictionaryView = (TextView) view.findViewById(R.id.layeredit_field_dictionary);
            view.setTag(holder);
            applyTextStyle(holder);
        } else {
            holder = (FieldViewHolder) view.getTag();
        }
        // Row data is rebound on every call, for new and recycled views alike, so a reused view
        // never keeps another field's text.
        FieldDefinition field = items.get(i);
        holder.aliasView.setText(field.aliasName);
        holder.nameView.setText(field.fieldName);
        holder.typeView.setText(field.dbTypeLabel());
        holder.dictionaryView.setText(getFieldTypeName(field));
        return view;
    }

    @Override
    protected void onItemAction(View view, int position) {
        Intent intent = new Intent(context, StructFieldActivity.class);
        FieldDefinition field = getItem(position);
        // Table and field name let StructFieldActivity locate the field, and openStatus is sent as
        // 4.
        intent.putExtra("openStatus", 4);
        intent.putExtra("tableName", field.tableName);
        intent.putExtra("fieldName", field.fieldName);
        context.startActivity(intent);
    }

    @Override
    protected void onItemClick(View view, int position) {
        // These are parallel lists: the icon and the title at index 0 form the delete entry that
        // FieldDeleteItemListener checks for.
        ArrayList<Integer> ics = new ArrayList<Integer>();
        ics.add(R.drawable.ic_sketch_delete_pressed);
        ArrayList<String> titles = new ArrayList<String>();
        titles.add("删除");
        new BasePopup(context, view, ics, titles, true, new FieldDeleteItemListener(this, position));
    }

    /**
     * The dictionary column shows the field's code filter string.
     */
    private String getFieldTypeName(FieldDefinition field) {
        return field.getCodeFilter();
    }

    private void applyTextStyle(FieldViewHolder holder) {
        holder.aliasView.setTextSize(textSize);
        holder.nameView.setTextSize(textSize);
        holder.typeView.setTextSize(textSize);
        holder.dictionaryView.setTextSize(textSize);

        holder.aliasView.setTextColor(textColor);
        holder.nameView.setTextColor(textColor);
        holder.typeView.setTextColor(textColor);
        holder.dictionaryView.setTextColor(textColor);
    }

    /**
     * Caches the four row TextViews so that findViewById runs only once per inflated view.
     */
    private class FieldViewHolder {
        TextView aliasView;
        TextView nameView;
        TextView typeView;
        TextView dictionaryView;
    }
}
