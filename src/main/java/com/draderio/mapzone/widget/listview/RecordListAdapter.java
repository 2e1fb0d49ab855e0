/*
 * Abstract expandable list adapter used by EditableListView. selectItem does nothing unless a
 * subclass overrides it.
 */
package com.draderio.mapzone.widget.listview;

import android.annotation.SuppressLint;
import android.widget.BaseExpandableListAdapter;

@SuppressLint("NewApi")
abstract class RecordListAdapter extends BaseExpandableListAdapter implements
		ListViewCallback {

	public void selectItem(int selectItem) {
	}
}
