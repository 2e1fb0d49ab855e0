/*
 * Static helpers that take an AdjunctHandler as their first argument. validate forwards store,
 * group and file to the handler's own validate and returns its boolean; reset, launch and
 * bindStore mirror the handler's reset, launch and setMapStore signatures.
 */
package com.calvira.dradavo.base.model;

import android.app.Activity;
import android.content.Context;

import com.calvira.dradavo.base.store.MapRecordStore;
import com.calvira.dradavo.base.store.RecordStore;

public final class HandlerUtils {

    public static boolean validate(AdjunctHandler handler, Context context, RecordStore store, AdjunctGroup group, AdjunctFileInfo file) {
        return handler.validate(store,group,file);
    }

    public static void reset(AdjunctHandler handler) {

    }

    public static void launch(AdjunctHandler handler, Activity activity, boolean removeOnCancel) {

    }

    public static void bindStore(AdjunctHandler handler, MapRecordStore store) {

    }
}
