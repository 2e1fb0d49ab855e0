/*
 * Callback contract for list item clicks; one variant also receives a view type, which the
 * listener reports from getViewType.
 */
package cn.dradavo.mapzone.wiget;

import android.view.View;
import android.widget.ListView;

public abstract interface ListItemListener {
	public abstract int getViewType();

	public abstract void onItemClickAt(ListView listView, View view, int viewType,
	                                int id, long position);

	public abstract void onItemClick(ListView listView, View view, int id,
                                     long position);
}
