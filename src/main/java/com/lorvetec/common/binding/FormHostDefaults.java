/*
 * Static default behaviour for the optional FormHost methods, used by BaseFormHost. Each method
 * takes the host as its first argument but ignores it. File and view events do nothing, the host
 * is reported as not read-only, every key is supported and the version is 0.
 */
package com.lorvetec.common.binding;

import android.content.Context;
import android.view.View;

import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.listener.ResultCallback;

import java.util.List;

public final class FormHostDefaults {

	public static void onFileAdded(FormHost host, Context context, AdjunctFileInfo file, RecordStore record) {
		// do nothing
	}

	public static void onFilesAdded(FormHost host, Context context, RecordStore itemKey, List<AdjunctFileInfo> files) {
		// do nothing
	}

	public static void confirmFilesAdded(FormHost host, Context context, RecordStore itemKey, List<AdjunctFileInfo> files, ResultCallback<Boolean> resultCallback) {
		// Answers through the callback at once with a false result, whatever files were passed.
		resultCallback.dispatch(0, "", false);
	}

	public static void onViewCreated(FormHost host, View view) {
		// do nothing
	}

	public static void onFileChanged(FormHost host, RecordStore context, AdjunctFileInfo file) {
		// do nothing
	}

	public static boolean isReadOnly(FormHost host) {
		return false;
	}

	public static boolean isSupported(FormHost host, String key) {
		return true;
	}

	public static int getVersion(FormHost host) {
		return 0;
	}

}
