/*
 * Callback that receives the clicked view and its NamedValue item and returns a boolean.
 */
package com.lorvetec.common.model;

import android.view.View;

public interface OnCellClickListener {
    boolean onCellClick(View view, NamedValue item);
}
