/*
 * Looks up resource IDs by name and type in the context's own package; getIdentifier returns 0
 * when nothing matches, and callers receive that 0 unchanged.
 */
package com.draderio.popup;

import android.content.Context;

public class ResourceUtils {
	
	public static int getDimenId(Context context, String name) {
		return context.getResources().getIdentifier(name, "dimen", context.getPackageName()); 
	}
	
	public static int getViewId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName()); 
	}
	
	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName()); 
	}

}
