/*
 * Binds a list of dictionary entries to single-TextView rows. Each row shows the entry's
 * toString(), and the row whose position equals the selected index is tinted. Callers move the
 * highlight through setSelectedIndex, which also triggers a redraw.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.dictcache.DictDomain;

import java.util.ArrayList;
import java.util.List;

public class DictionaryAdapter extends BaseAdapter {

	private List<DictDomain> items = new ArrayList<DictDomain>();
	private Context context;
	/**
	 * -1 matches no position, so no row is highlighted until setSelectedIndex is called.
	 */
	private int selectedIndex = -1;

	public DictionaryAdapter(Context context, List<DictDomain> items) {
		this.context = context;
		this.items = items;
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
		this.notifyDataSetChanged();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_dictionary_list, parent, false);
		}

		// The cast relies on the root of the inflated row layout being a TextView.
		TextView nameView = (TextView) convertView;
		
		Object item = getItem(position);
		nameView.setText(item.toString());

		if (position == selectedIndex) {
			convertView.setBackgroundColor(0x8800CCFF); // semi transparent color
		} else {
			// A recycled row may still carry the highlight from an earlier position, so every row
			// that is not selected clears its background.
			convertView.setBackgroundDrawable(null);
		}
		return convertView;
	}
}
