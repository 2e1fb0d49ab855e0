/*
 * Maps a connection's database type to a provider; only SQLite is handled, through the shared
 * cache.
 */
package com.draderio.mapzone.data.provider;

import android.content.Context;

import com.draderio.layer.config.DataRowTypes;

public class ProviderFactory implements DataRowTypes {

    public static DataProvider createProvider(Context context, ConnectionInfo connInfo) {
        switch (connInfo.dbType) {
            case SQLite:
                return ProviderCache.getProvider(context, connInfo);
        }
        // Any other type yields null.
        return null;
    }

    public static void clearCache() {
        ProviderCache.clear();
    }
}
