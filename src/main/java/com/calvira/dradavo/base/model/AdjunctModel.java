/*
 * Per-record attachment contract, reached through RecordStore.getAdjunctModel. It exposes files
 * grouped under string keys, checks a file list either as a direct boolean or through a callback
 * in verifyFiles and verifyFilesAsync, checks one file against an item as an OperationResult, and
 * loads an item's files through a callback.
 */
package com.calvira.dradavo.base.model;

import android.content.Context;

import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.common.OperationResult;

import java.util.List;
import java.util.Map;

public interface AdjunctModel {

    Map<String, List<AdjunctFileInfo>> getFileMap();
    boolean checkFiles(Context context, RecordStore store, List<AdjunctFileInfo> items);
    void verifyFiles(Context context, RecordStore store, List<AdjunctFileInfo> items, ResultCallback<Boolean> cb);
    void verifyFilesAsync(Context context, RecordStore store, List<AdjunctFileInfo> items, ResultCallback<Boolean> cb);
    OperationResult<Boolean> checkItem(RecordStore store, AdjunctGroup.AdjunctItem item, AdjunctFileInfo adjunctFile);
    void loadFiles(RecordStore recordStore,AdjunctGroup.AdjunctItem item, ResultCallback<List<AdjunctFileInfo>> resultCallback);
}
