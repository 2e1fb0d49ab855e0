/*
 * Marker interface with no methods, implemented by EditableListView and RecordListAdapter.
 */
package com.draderio.mapzone.widget.listview;

public interface ListViewCallback {
}
