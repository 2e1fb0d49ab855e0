/*
 * Tracks which attachment files are chosen, by id, for the handler that load looks up in
 * HandlerRegistry. The selection lives in selectedIds, while the files are read from the store's
 * adjunct file map on each call. For that reason load must run before any other method. The
 * allSelected flag changes only through setAllSelected; selectAll and checkAllSelected do not
 * update it.
 */
package com.lorvetec.common.selection;

import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctGroup;
import com.calvira.dradavo.base.model.AdjunctHandler;
import com.calvira.dradavo.base.model.HandlerRegistry;
import com.calvira.dradavo.base.store.RecordStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 附件数据选择器
 */
public class AdjunctSelector {

    /**
     * Ids of the chosen files; load replaces it with an empty list.
     */
    private List<String> selectedIds;
    /**
     * Group item definitions counted by getItemCount, separate from the files in the store's map.
     */
    private List<AdjunctGroup.AdjunctItem> items;

    private RecordStore model;
    private boolean allSelected;
    private SelectionListener listener;

    public AdjunctSelector() {
    }

    public void load(String key) {
        selectedIds = new ArrayList<>();
        AdjunctHandler table;
        table = HandlerRegistry.getInstance().getHandler(key);
        items = table.getGroup().getItems();
        model = table.getStore();
    }

    public RecordStore getModel() {
        return model;
    }

    public List<AdjunctFileInfo> getSelectedItems() {
        // A null map yields an empty list; otherwise the result follows map iteration order, not
        // selection order.
        Map<String, List<AdjunctFileInfo>> map = model.getAdjunctModel().getFileMap();
        if (map == null) {
            return new ArrayList<>();
        }

        List<AdjunctFileInfo> result = new ArrayList<>();
        for (List<AdjunctFileInfo> list : map.values()) {
            for (AdjunctFileInfo adjunctFile : list) {
                if (selectedIds.contains(adjunctFile.getId())) {
                    result.add(adjunctFile);
                }
            }
        }
        return result;
    }

    public boolean checkAllSelected() {
        Map<String, List<AdjunctFileInfo>> map = model.getAdjunctModel().getFileMap();
        if (map == null) {
            return false;
        }

        // Compares counts only: lists of 2 and 3 files with 5 ids selected returns true. A null
        // map returns false.
        int count = 0;
        for (List<AdjunctFileInfo> list : map.values()) {
            count += list.size();
        }
        return selectedIds.size() == count;
    }

    public boolean getAllSelected() {
        return allSelected;
    }

    public void selectAll() {
        // The listener is not notified, and a null map leaves the selection empty.
        selectedIds.clear();
        Map<String, List<AdjunctFileInfo>> map = model.getAdjunctModel().getFileMap();
        if (map == null) {
            return;
        }

        for (List<AdjunctFileInfo> list : map.values()) {
            for (AdjunctFileInfo adjunctFile : list) {
                selectedIds.add(adjunctFile.getId());
            }
        }
    }

    public int getItemCount() {
        return items.size();
    }

    public void setItemSelected(AdjunctFileInfo item, boolean selected) {
        if (selected) {
            // The check keeps ids unique, and the listener is told even when nothing changed.
            if (!isItemSelected(item)) {
                selectedIds.add(item.getId());
            }
        } else {
            // List.remove with a String removes the first matching id.
            selectedIds.remove(item.getId());
        }
        if (listener != null) {
            listener.onSelectionChanged(item, selected);
        }
    }

    public boolean isItemSelected(AdjunctFileInfo file) {
        return selectedIds.contains(file.getId());
    }

    public void clearSelection() {
        selectedIds.clear();
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }

    public AdjunctGroup.AdjunctItem getItem(int position) {
        return items.get(position);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public interface SelectionListener {
        void onSelectionChanged(AdjunctFileInfo item, boolean selected);
    }
}
