/*
 * Callback for a data row being selected or the selection being reset.
 */
package cn.dradavo.mapzone.ui;

import com.draderio.layer.config.DataRow;

public interface SelectionListener {
    void onReset();
    void onSelected(DataRow row);
}
