package com.calvira.dradavo.util;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Gives each test a settings instance bound to its context, as the application's start does,
 * even when an earlier test in the same JVM left a context-less instance behind.
 */
public final class TestSettings {
    public static MapSettings fresh(Context context) throws Exception {
        Field field = MapSettings.class.getDeclaredField("objInstance");
        field.setAccessible(true);
        field.set(null, null);
        return MapSettings.getInstance(context);
    }
}
