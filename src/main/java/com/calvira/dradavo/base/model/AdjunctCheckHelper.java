/*
 * Bridges AdjunctModel.checkFiles to a ResultCallback.
 */
package com.calvira.dradavo.base.model;

import android.content.Context;

import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.listener.ResultCallback;

import java.util.List;

public final class AdjunctCheckHelper {

    public static void checkAndReport(AdjunctModel model, Context context, RecordStore store, List files, ResultCallback cb) {
        boolean ok = model.checkFiles(context, store, files);
        // The check runs synchronously on the caller's thread before dispatch, and dispatch always
        // receives code 0 whether the check passed or failed.
        cb.dispatch(0, "", ok);
    }
}
