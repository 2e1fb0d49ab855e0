/*
 * Closes the delete-confirmation dialog on any button, then, unless cancel was pressed, removes
 * the chosen field from the adapter's list and redraws the list.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Dialog;
import android.view.View;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.view.DialogUtils;

class FieldDeleteConfirmListener extends DialogUtils.ClickHandler {
    final FieldDeleteItemListener parent;

    FieldDeleteConfirmListener(FieldDeleteItemListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClickListener_try(View view, Dialog dialog) {
        dialog.dismiss();
        int id = view.getId();
        if (id == R.id.dialog_cancel)//取消
            return;
        // The index is the row position that was captured when the popup menu was opened.
        parent.adapter.items.remove(parent.position);
        parent.adapter.notifyDataSetChanged();
    }
}
