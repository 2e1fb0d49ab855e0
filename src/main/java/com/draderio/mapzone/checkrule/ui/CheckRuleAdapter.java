/*
 * Binds a list of CheckRule objects to rows that show the rule name and a menu button. Row clicks
 * go to the item listener and button clicks to the menu listener. Both listeners recover the row
 * position from tags set in getView: the row's keyed tag POSITION_TAG_KEY, and the button's plain
 * tag. A nonzero menuMode hides the menu button.
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.datacheck.CheckRule;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

public class CheckRuleAdapter extends BaseAdapter {

	public static final int POSITION_TAG_KEY = R.id.tag_key_position;

	private ArrayList<CheckRule> items = new ArrayList<CheckRule>();
	private LayoutInflater inflater;
	private int menuMode;
	private ViewClickListener itemClickListener;
	private ViewClickListener menuClickListener;

	public CheckRuleAdapter(Context context, ViewClickListener itemClickListener, ViewClickListener menuClickListener) {
		inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.menuClickListener = menuClickListener;
	}

	/**
	 * Keeps the caller's list reference as is; the caller must call notifyDataSetChanged
	 * afterwards for the list to redraw.
	 */
	public void setItems(ArrayList<CheckRule> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public CheckRule getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_group_check_rule_list, parent, false);
			convertView.setOnClickListener(itemClickListener);
			// Visibility is set only when a row is first inflated, so recycled rows keep it and
			// setMenuMode must be called before the list is first drawn.
			convertView.findViewById(R.id.imb_menu_item_check_rule_list).setVisibility(menuMode != 0 ? View.GONE : View.VISIBLE);
		}
		final CheckRule item = items.get(position);
		TextView nameTextView = ViewHolder.findView(convertView, R.id.tv_name_item_check_rule_list);
		nameTextView.setText(item.getRuleName());
		ImageButton menuButton = ViewHolder.findView(convertView, R.id.imb_menu_item_check_rule_list);
		menuButton.setOnClickListener(menuClickListener);
		menuButton.setTag(position);// 保存position的位置信息，点击的时候使用，注意menu的tag键可以不必和父布局的tag键（即convertView的tag键）一样
		// Uses the keyed tag because ViewHolder.findView keeps its view cache in the row's plain
		// tag, which setTag(Object) would overwrite.
		convertView.setTag(POSITION_TAG_KEY, position);
		return convertView;
	}

	public void setMenuMode(int mode) {
		this.menuMode = mode;
	}
}
