/*
 * Backs a single-choice list of coordinate strings in which a check image marks the chosen row.
 * selectedIndex is shared by getView, which defaults it to the first row, and by the listener from
 * getItemSelectListener, which moves it, reports the 1-based choice to the hosting activity and
 * redraws the list.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AreaOrLengthFieldSettingActivity;

import com.calvira.dradavo.listener.ItemClickListener;

import java.util.ArrayList;

public class CoordinateListAdapter extends BaseAdapter {
    private ArrayList<String> items; // 列表项数据
    private Context context;
    /**
     * -1 means nothing is chosen yet; getSelectedItem would ask items for index -1 and throw until
     * getView or a click has set it.
     */
    public int selectedIndex = -1; // 当前选中项的索引

    private ItemClickListener itemSelectListener = new ItemClickListener() {
        @Override
        public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
            // Clicking the row that is already selected does nothing, so the activity is only told
            // about real changes.
            if (position != selectedIndex) {
                selectedIndex = position;
                ((AreaOrLengthFieldSettingActivity) context).setCountCase("" + (position + 1));
                notifyDataSetChanged(); // 通知数据集已更改，刷新列表
            }
        }
    };

    public CoordinateListAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    public String getSelectedItem() {
        return getItem(selectedIndex);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The two child views are looked up and stored in a ViewHolder tag only for new rows;
        // recycled rows read them back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.coordinate_list_item, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.coordinate_name);
            holder.selectView = (ImageView) convertView.findViewById(R.id.coordinate_select);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 设置项目名称
        String itemName = items.get(position);
        holder.nameView.setText(itemName);

        // 设置选中标志的可见性
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        // Both branches are needed because a recycled row may still carry the mark from the
        // position it showed before.
        if (position == selectedIndex) {
            holder.selectView.setVisibility(View.VISIBLE);
        } else {
            holder.selectView.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        private TextView nameView;
        private ImageView selectView;


    }

    public ItemClickListener getItemSelectListener() {
        return itemSelectListener;
    }
}
