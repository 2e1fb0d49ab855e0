/*
 * View contract for showing a list of dictionary nodes with a selectable choice mode.
 */
package com.draderio.panel;

import com.draderio.dictcache.DictNode;

import java.util.ArrayList;

public interface ItemListView {
    void setItems(ArrayList<DictNode> items);
    void clear();
    void setChoiceMode(int mode);

}
