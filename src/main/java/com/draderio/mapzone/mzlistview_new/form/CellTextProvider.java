/*
 * Base provider of display text for grid cells: getText ignores the row and returns getLabel for
 * the column, which gives an empty string unless a subclass overrides it.
 */
package com.draderio.mapzone.mzlistview_new.form;

import android.content.Context;

import com.draderio.mapzone.mzlistview_new.CellValueHandler;

/**
 * 网格视图文本显示提供者
 *
 */
public abstract class CellTextProvider extends CellValueHandler {

    public CellTextProvider(Context context) {
        super(context);
    }

    public String getText(int row, int column) {
        return getLabel(column);
    }

    @Deprecated
    public String getLabel(int column) {
        return "";
    }
}
