/*
 * Static entry points taking a file info with a new timestamp or location.
 */
package com.calvira.dradavo.base.model;

public final class AdjunctFiles {
    public static void setTimestamp(AdjunctFileInfo file, long timestamp) {
    }

    public static void setLocation(AdjunctFileInfo file, GeoPoint location) {
    }
}
