/*
 * Keeps attachment records in memory, in lists keyed by the parent item's name. checkItem appends
 * to a group, and loadFiles returns a group sorted newest first. removeFile and verifyFilesAsync
 * delete records by id from every group. listForKey creates a missing group on demand, so group
 * lookups never return null. The map itself is shared with callers through getFileMap and putList.
 */
package com.lorvetec.common.form;

import android.content.Context;

import com.calvira.dradavo.base.model.AdjunctCheckHelper;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctGroup;
import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.common.OperationResult;
import com.calvira.dradavo.util.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttachmentStore implements AdjunctModel {

    /**
     * A null parent or null key maps to the empty-string key, so all ungrouped files share one
     * list.
     */
    protected HashMap<String, List<AdjunctFileInfo>> entriesByKey = new HashMap<>();

    @Override
    public OperationResult<Boolean> checkItem(RecordStore store, AdjunctGroup.AdjunctItem parent, AdjunctFileInfo file) {
        List<AdjunctFileInfo> list = listFor(parent);
        // There is no duplicate check: adding the same file twice lists it twice.
        list.add(file);
        return new OperationResult<Boolean>();
    }

    @Override
    public boolean checkFiles(Context context, RecordStore store, List<AdjunctFileInfo> files) {
        return false;
    }

    @Override
    public void verifyFilesAsync(Context context, RecordStore store, List<AdjunctFileInfo> files, ResultCallback<Boolean> callback) {
        // Each file is removed from every group before the callback reports true with code 0 and
        // an empty message.
        for (int i = files.size() - 1; i >= 0; i--) {
            AdjunctFileInfo file = files.get(i);
            removeFile(file);
        }
        callback.dispatch(0, "", true);
    }

    public List<AdjunctFileInfo> listFor(AdjunctGroup.AdjunctItem parent) {
        String name = parent != null ? parent.getName() : "";
        return listForKey(name);
    }

    public List<AdjunctFileInfo> listForKey(String key) {
        if (key == null) {
            key = "";
        }
        // The second null check handles a key that putList mapped to a null list; that list is
        // replaced with a new empty one.
        if (!entriesByKey.containsKey(key)) {
            entriesByKey.put(key, new ArrayList<AdjunctFileInfo>());
        }
        List<AdjunctFileInfo> list = entriesByKey.get(key);
        if (list == null) {
            list = new ArrayList<>();
            entriesByKey.put(key, list);
        }
        return list;
    }

    @Override
    public void loadFiles(RecordStore store, AdjunctGroup.AdjunctItem parent, ResultCallback<List<AdjunctFileInfo>> callback) {
        List<AdjunctFileInfo> files = listFor(parent);
        // Sorting happens in place, so the stored group keeps the newest-first order after the
        // call.
        sortByTime(files);
        callback.dispatch(0, "", files);
    }

    private void sortByTime(List<AdjunctFileInfo> list) {
        if (ListUtils.isEmpty(list)) {
            return;
        }
        Collections.sort(list, new Comparator<AdjunctFileInfo>() {
            @Override
            public int compare(AdjunctFileInfo self, AdjunctFileInfo other) {
                long time1 = self.getTimestamp();
                long time2 = other.getTimestamp();
                // The arguments are swapped to sort in descending order: timestamps 100 and 300
                // put 300 first.
                return Long.compare(time2, time1);
            }
        });
    }

    public void removeFile(AdjunctFileInfo info) {
        if (info == null) {
            return;
        }
        String id = info.getId();
        Set<String> keys = entriesByKey.keySet();
        for (String key : keys) {
            List<AdjunctFileInfo> list = entriesByKey.get(key);
            if (ListUtils.isEmpty(list)) {
                continue;
            }
            // Walking backwards lets removals shrink the list without skipping the next element.
            for (int i = list.size() - 1; i >= 0; i--) {
                AdjunctFileInfo file = list.get(i);
                if (!file.getId().equals(id)) {
                    continue;
                }
                list.remove(file);
            }
        }
    }

    @Override
    public Map<String, List<AdjunctFileInfo>> getFileMap() {
        // The live map is returned, so changes made by callers affect this store directly.
        return entriesByKey;
    }

    public void putList(String key, List<AdjunctFileInfo> list) {
        entriesByKey.put(key, list);
    }

    @Override
    public void verifyFiles(Context context, RecordStore store, List<AdjunctFileInfo> files, ResultCallback<Boolean> callback) {
        AdjunctCheckHelper.checkAndReport(this,context,store,files,callback);
    }
}
