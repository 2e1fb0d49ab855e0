/*
 * Operations for one editing session: commit, close, move on, and add or remove selected
 * dictionary nodes before the value is read.
 */
package com.draderio.panel;

import com.draderio.dictcache.DictNode;

public interface PanelSession {
    void commit();
    void close();
    void next();
    boolean hasNext();
    void reset();
    boolean matches(String name);
    String getValue();
    void addItem(DictNode node);
    void removeItem(DictNode selected);
}
