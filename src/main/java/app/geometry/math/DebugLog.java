/*
 * Passes error messages to Android's Log.e only for tags listed in allowedTags, under one
 * class-wide lock.
 */
package app.geometry.math;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class DebugLog {
    private static final List<String> allowedTags = Arrays.asList(new String[0]);

    public static synchronized void logError(String tag, String message) {
        if (allowedTags.contains(tag)) {
            Log.e(tag, message);
        }
    }
}
