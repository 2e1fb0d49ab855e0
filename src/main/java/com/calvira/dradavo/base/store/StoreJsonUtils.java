/*
 * Static helper offering a JSON conversion entry point for a RecordStore.
 */
package com.calvira.dradavo.base.store;

import org.json.JSONObject;

public final class StoreJsonUtils {
    public static JSONObject toJson(RecordStore store) {
        return null;
    }
}
