/*
 * Nests the base adapter that MZListview hands pages to. It is an expandable list adapter that
 * handles menu item clicks, and its selectGroup and setTable do nothing by default.
 */
package com.draderio.mapzone.widget.listview;

import android.annotation.SuppressLint;
import android.view.MenuItem;
import android.widget.BaseExpandableListAdapter;

import com.draderio.layer.config.DataRowSet;

public interface MZListViewListener {

	@SuppressLint("NewApi")
	public static abstract class ListViewAdapter
			extends BaseExpandableListAdapter implements MenuItem.OnMenuItemClickListener {

		public void selectGroup(int position) {
		}

		protected void setTable(DataRowSet table) {
		}

	}

}
