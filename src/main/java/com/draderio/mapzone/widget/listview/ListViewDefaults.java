/*
 * Holds the fallback column width used when no measured width is available.
 */
package com.draderio.mapzone.widget.listview;

public class ListViewDefaults {

	public static float defaultColumnWidth = 160.0f;

}
