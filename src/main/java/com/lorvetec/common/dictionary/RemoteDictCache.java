/*
 * A dictionary cache that fetches trees from a remote URL by parent code and keeps them in memory,
 * bounded at 500 entries.
 */
package com.lorvetec.common.dictionary;

import android.text.TextUtils;

import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.cache.remote.RegionFetcher;
import com.lorvetec.common.excel.listener.ResultCallback;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.RecordModel;

public class RemoteDictCache extends DictCache {

    private final String url;

    public RemoteDictCache(String name, String url) {
        super(name);
        this.url = url;
        this.setCapacity(500);
    }

    @Override
    public void query(FormCell field, RecordModel rowData, ResultCallback<CodeTree> callback) {
        String dictKey = field.getEffectiveDataKey();
        String parentCode = "";
        if (rowData != null && field.hasParent()) {
            parentCode = rowData.getValue(field.getParentKey());
        }
        // Without a parent value the data key itself becomes the lookup code, so a top-level field
        // queries with its own key.
        parentCode = !TextUtils.isEmpty(parentCode) ? parentCode : dictKey;
        CodeTree local = this.getEntry(parentCode);
        if (local != null) {
            callback.onSuccess(local);
        } else {

            RegionFetcher.queryChildren(url, parentCode, new com.calvira.dradavo.listener.ResultCallback<CodeTree>() {
                @Override
                protected void onResult(int msgCode, String msg, CodeTree response) throws Exception {
                    // A message code of zero means success. putEntry stores the response under its
                    // own name, while the next lookup uses parentCode, so a later hit needs the
                    // two to match.
                    if (msgCode == 0) {
                        RemoteDictCache.this.putEntry(response);
                        callback.onSuccess(response);
                    } else {
                        callback.onError(msg);
                    }

                }
            });
        }

    }
}
