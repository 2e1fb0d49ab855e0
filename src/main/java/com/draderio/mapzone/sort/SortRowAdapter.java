/*
 * Draws one row per sort slot, with its 1-based rank, a direction icon and a spinner of field
 * options. Rows write straight into their SortField objects: tapping the icon flips the direction,
 * and choosing an option copies its key and title into the slot. The list reaches this adapter by
 * reference from the activity, so doClick sees these edits.
 */
package com.draderio.mapzone.sort;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draderio.R;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

public class SortRowAdapter extends BaseAdapter {
    private ArrayList<SortField> items = new ArrayList<>();
    private ArrayList<SortField> fieldOptions = new ArrayList<>();
    /**
     * The tag is the row's SortField, set in getView; redrawing swaps the icon.
     */
    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof SortField) {
                SortField field = (SortField) tag;
                field.toggleOrder();
                //排序描绘重贴
                notifyDataSetChanged();
            }
        }
    };
    private Context context;

    public SortRowAdapter(Context context, ArrayList<SortField> usedFields, ArrayList<SortField> fields) {
        this.context = context;
        // usedFields becomes the spinner options and fields becomes the rows. With the call from
        // SortListFragment, this puts the full option list in the spinner and the four slots in
        // the rows.
        this.fieldOptions = usedFields;
        this.items = fields;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewGroup imageParent;
            Spinner spinner;
            // Listeners are attached only when a view is first inflated, but the tags below are
            // rebound on every call, so a recycled view acts on its current slot.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_sort_list, parent, false);

                imageParent = convertView.findViewById(R.id.rl_image_item_sort_list);
                spinner = convertView.findViewById(R.id.sp_order_field_item_sort_list);

                imageParent.setOnClickListener(clickListener);
                spinner.setAdapter(new SortSpinnerAdapter(context, fieldOptions));
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Object tag = parent.getTag();
                        if (tag != null && tag instanceof SortField) {
                            SortField field = (SortField) tag;
                            SortField opt = fieldOptions.get(position);
                            // Copies into the existing slot instead of replacing it, so the list
                            // entry the activity holds changes too.
                            field.update(opt.getField(), opt.getTitle());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {
                imageParent = convertView.findViewById(R.id.rl_image_item_sort_list);
                spinner = convertView.findViewById(R.id.sp_order_field_item_sort_list);
            }

            TextView grade = convertView.findViewById(R.id.tv_grade_item_sort_list);
            ImageView image = convertView.findViewById(R.id.im_image_item_sort_list);
            SortField item = getItem(position);//用户选择过的，可能中间字段是空的，所以用固定长度

            grade.setText(Integer.toString(position + 1, 10));
            if (item.isAscending()) {
                image.setBackgroundResource(R.drawable.ic_order_by_asc);
            } else {
                image.setBackgroundResource(R.drawable.ic_order_by_desc);
            }
            // A slot whose key matches no option, such as blank padding, shows option 0, the
            // placeholder.
            spinner.setSelection(indexOfField(item.getField()));
            spinner.setTag(item);
            imageParent.setTag(item);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * field must be non-null; the first option with an equal key wins.
     */
    private int indexOfField(String field) {
        int num = 0;
        for (SortField sf : fieldOptions) {
            if (field.equals(sf.getField())) {
                return num;
            }
            num++;
        }
        return 0;//排序全部字段总有空数据
    }

    @Override
    public SortField getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
