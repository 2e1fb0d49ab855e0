/*
 * Callback that receives the data row a user selected.
 */
package com.draderio.mapzone.mzlistview_new.jianchi;

import com.draderio.layer.config.DataRow;

public interface SelectionCallback {
    void onSelect(DataRow record);
}
