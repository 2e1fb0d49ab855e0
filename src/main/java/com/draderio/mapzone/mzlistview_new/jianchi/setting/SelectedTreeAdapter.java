/*
 * Backs the grid of selected tree nodes with an ordered list plus a set of codes, so each code
 * appears at most once and re-adding a present code is ignored. The dialog adds nodes through
 * addItem and reads the live list through getItems; each row's delete icon removes its node by
 * position and refreshes the grid.
 */
package com.draderio.mapzone.mzlistview_new.jianchi.setting;

import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.dictcache.DictNode;
import com.calvira.dradavo.listener.ViewClickListener;

public class	SelectedTreeAdapter extends android.widget.BaseAdapter {
	private	android.content.Context	context;
	private	java.util.List<DictNode>	items;
	/**
	 * Mirrors the codes in items; addItem and removeItem update both together.
	 */
	private	java.util.HashMap<String,String>	itemCodes;
	public	SelectedTreeAdapter(android.content.Context	context, java.util.List<DictNode>
			items){
		super();
		this.context =	context;
		this.items =	new java.util.ArrayList<>();
		this.itemCodes =	new java.util.HashMap<>();
		if(items	!= null) {
            for (DictNode item : items) {
                this.addItem(item);
            }
        }
	}
	@Override
	public	int	getCount() {
		return	this.items.size();
	}
	@Override
	public	android.view.View	getView(int	position, android.view.View	convertView,
			android.view.ViewGroup	parent) {
		// A fresh row is inflated on every call; convertView is not reused.
		android.view.View	view =	null;
		try {
			LayoutInflater inflat = LayoutInflater.from(this.context);
			view = inflat.inflate(R.layout.item_gridview_layout_select_tree_dialog, parent,
					false);
            DictNode item = this.getItem(position);
            TextView name = view.findViewById(
                    R.id.tv_name_item_show_select_tree_gridview);
            ImageView delete = view.findViewById(
                    R.id.icon_delete_item_show_select_tree_gridview);
			name.setText(item.toString());
			// The position tag stays correct because each removal calls notifyDataSetChanged,
			// which rebuilds rows with the shifted positions.
			delete.setTag(position);
			delete.setOnClickListener(deleteListener);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return	view;
	}
	@Override
	public	long	getItemId(int	position) {
		return	position;
	}

	private ViewClickListener deleteListener =	new ViewClickListener() {
		@Override
		public	void	onClick_try(android.view.View	v) {
			int	index =	(int) v.getTag();
			SelectedTreeAdapter.this.removeItem(index);
			SelectedTreeAdapter.this.notifyDataSetChanged();
		}
	};
	private	void	removeItem(int	index) {
        DictNode	item =	this.items.remove(index);
		this.itemCodes.remove(item.code);
	}

	@Override
    public	DictNode	getItem(int	position) {
		return	this.items.get(position);
	}

	/**
	 * Duplicates are detected by code, not by node identity.
	 */
	public	void	addItem(DictNode	item) {
		if(!this.itemCodes.containsKey(item.code)) {
			this.items.add(item);
			this.itemCodes.put(item.code, null);
		}
	}

    /**
     * Returns the internal list itself, so callers see later additions and removals.
     */
    public	java.util.List<DictNode>	getItems() {
		return	this.items;
	}

}
