/*
 * Two static format helpers: the HitResult one always returns null, and the String one returns its
 * input unchanged.
 */
package cn.dradavo.mapzone.application;

import app.layer.render.HitResult;

public final class MapzoneUtils {
    public static String format(AppCallback intf, HitResult hit) {
        return null;
    }

    public static String format(AppCallback intf, String str) {
        return str;
    }
}
