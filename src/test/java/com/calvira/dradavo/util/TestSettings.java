package com.calvira.dradavo.util;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Gives each test a settings instance bound to its context, as the application's start does,
 * even when an earlier test in the same JVM left an instance behind (MapSettings has no reset).
 */
public final class TestSettings {
    public static MapSettings fresh(Context context) {
        try {
            Field field = MapSettings.class.getDeclaredField("objInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return MapSettings.getInstance(context);
    }
}
