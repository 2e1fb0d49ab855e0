/*
 * Returns a cell height of zero for every cell, and none of its three arguments is read.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;

import com.lorvetec.common.model.FormCell;

public final class CellUtils {

    public static int getCellHeight(FormViewListener listener, Context context, FormCell cell) {
        return 0;
    }
}
