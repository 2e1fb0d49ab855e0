/*
 * Contract for a pluggable attachment handler that HandlerRegistry returns by type. It holds a
 * group and record stores, creates a file entry for an item and media type, launches from an
 * Activity, processes a file or raw bytes, validates a file and can be reset.
 */
package com.calvira.dradavo.base.model;

import android.app.Activity;
import android.content.Context;

import com.calvira.dradavo.base.store.MapRecordStore;
import com.calvira.dradavo.base.store.RecordStore;

public interface AdjunctHandler {
    void setGroup(AdjunctGroup classify);
    AdjunctGroup getGroup();
    AdjunctFileInfo createFile(RecordStore store, AdjunctGroup.AdjunctItem item,  MediaType type);

    void launch(Activity activity, boolean removeOnCancel);
    boolean process(Context context, RecordStore store, AdjunctGroup classify, AdjunctFileInfo adjunctFile);
    boolean processBytes(Context context, byte[] bytes,AdjunctGroup classify, AdjunctFileInfo adjunctFile, RecordStore store);
    boolean validate(RecordStore store, AdjunctGroup classify, AdjunctFileInfo adjunctFile);
    void reset();
    RecordStore getStore();
    void setStore(RecordStore store);
    void setMapStore(MapRecordStore store);
}
