/*
 * Caches child views per parent in a SparseArray kept as the parent's tag, so repeated lookups
 * skip findViewById; a parent whose tag already holds anything else fails the cast.
 */
package com.draderio.popup;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder {
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static public <T extends View> T findView(final View view, final int id) {
		SparseArray<?> cache = (SparseArray<?>) view.getTag();
		if (cache == null) {
			cache = new SparseArray<View>();
			view.setTag(cache);
		}
		View obj = (View) cache.get(id);
		if (obj == null) {
			obj = view.findViewById(id);
			((SparseArray)cache).put(id, obj);
		}
		return (T) obj;
	}
}
