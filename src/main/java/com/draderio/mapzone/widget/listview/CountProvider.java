/*
 * Supplies a count, and getCount returns zero on every call.
 */
package com.draderio.mapzone.widget.listview;

public class CountProvider {
    public int getCount() {
        return 0;
    }
}
