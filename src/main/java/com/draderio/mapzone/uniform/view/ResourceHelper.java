/*
 * Resolves a drawable resource name to its id in the app's own package, returning 0 when no such
 * drawable exists.
 */
package com.draderio.mapzone.uniform.view;

import android.content.Context;

public class ResourceHelper {
	public static int getDrawableId(Context context, String Name) {
		return context.getResources().getIdentifier(Name, "drawable", context.getPackageName());
	}

}
