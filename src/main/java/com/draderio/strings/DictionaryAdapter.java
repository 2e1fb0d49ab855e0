/*
 * Feeds a ListView with DictNode entries. It keeps the full list from the constructor and a
 * separate display list; setItems replaces the display list with a filtered subset and resetItems
 * restores the full list, and both refresh the list. Each row shows the node's codeName in a
 * recycled view with a fixed height.
 */
package com.draderio.strings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.dictcache.DictNode;

import java.util.ArrayList;
import java.util.List;

public class DictionaryAdapter extends BaseAdapter {
	/**
	 * A separate list, filled by copying elements, so filtering never changes allItems.
	 */
	private List<DictNode> items = new ArrayList<>(); // 当前显示的字典项
	/**
	 * Holds the constructor's list by reference and is returned as is by getAllItems.
	 */
	private List<DictNode> allItems; // 所有的字典项
	private Context context;

	public DictionaryAdapter(Context context, List<DictNode> items) {
		this.context = context;
		this.allItems = items;
		resetItems();
	}

	public void setItems(List<DictNode> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public void resetItems()
	{
		this.items.clear();
		this.items.addAll(allItems);
		notifyDataSetChanged();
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
		// The id is just the position, so ids shift whenever the display list is filtered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		try{
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.item_dictionary, parent,
						false);

				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.dic_item);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(items.get(position).getCodeName());
			holder.title.setTag(position);
			float scale = context.getResources().getDisplayMetrics().density;
			// The row height is fixed at 32 dp in pixels: with density 2.0 that is 64 px.
			convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (32 * scale)));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		private TextView title;
	}

	public List<DictNode> getAllItems() {
		return allItems;
	}
}
