/*
 * Keeps one DataProvider per connection id for the life of the process and creates a
 * SQLiteDataProvider on the first request.
 */
package com.draderio.mapzone.data.provider;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ProviderCache {
    private static Map<String, DataProvider> providers = new HashMap<String, DataProvider>();

    public static DataProvider getProvider(Context context, ConnectionInfo connInfo) {
        // Lookup is by id only, so a later ConnectionInfo with the same id but another path gets
        // the first provider.
        if (providers.containsKey(connInfo.id)) {
            return providers.get(connInfo.id);
        }
        DataProvider provider = new SQLiteDataProvider(context, connInfo.connectionString);
        providers.put(connInfo.id, provider);
        return provider;
    }

    public static void clear() {
        // Replaces the map without closing the cached providers.
        providers = new HashMap<String, DataProvider>();
    }

}
