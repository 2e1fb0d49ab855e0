/*
 * Wraps the private "config" shared preferences for reading and writing string settings by name,
 * returning the caller's default when a name is unset.
 */
package com.draderio.layer.config;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigStore {
    private SharedPreferences preferences = null;

    public ConfigStore(Context context) {
        preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public String getString(String name, String defValue) {
        return preferences.getString(name, defValue);
    }

    public void putString(String name, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, value);
        // commit writes synchronously before returning; its success result is not checked.
        editor.commit();
    }
}
