/*
 * Lists file-browser entries, each a map holding an icon resource id under "icon" and a name under
 * "name". A "path" value may ride along but is not displayed. setData swaps in a new list and
 * refreshes the view; setItems simply delegates to it.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 文件浏览列表：每项为 "icon"(图标资源) "name"(名称) "path"(路径)
 */
public class FileListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map<String, Object>> items = new ArrayList<>();

    public FileListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<Map<String, Object>> items) {
        // The list reference is kept as passed, not copied. A null list is allowed, and getCount
        // then reports 0.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setItems(List<Map<String, Object>> items) {
        setData(items);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_list_item, parent, false);
        }
        // "icon" must hold an Integer resource id, because a missing value would fail when unboxed
        // for setImageResource. "name" must be a String or null.
        Map<String, Object> item = items.get(position);
        ((ImageView) convertView.findViewById(R.id.iv_icon_file_list_item)).setImageResource((Integer) item.get("icon"));
        ((TextView) convertView.findViewById(R.id.tv_name_file_list_item)).setText((String) item.get("name"));
        return convertView;
    }
}
