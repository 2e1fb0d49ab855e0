/*
 * Caches child views per row in a SparseArray kept in the row's plain tag, so each id is looked up
 * with findViewById only once per row. Other code must therefore store its data in keyed tags.
 */
package com.draderio.mapzone.checkrule.ui;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {
	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(View convertView, int id) {
		SparseArray<View> tag = (SparseArray<View>) convertView.getTag();
		if (tag == null) {
			tag = new SparseArray<View>();
			convertView.setTag(tag);
		}
		// On a miss the view is looked up once and cached; the result, even if null, is stored
		// under its id.
		View chidView = tag.get(id);
		if (chidView == null) {
			chidView = convertView.findViewById(id);
			tag.put(id, chidView);
		}
		return (T) chidView;
	}

}
