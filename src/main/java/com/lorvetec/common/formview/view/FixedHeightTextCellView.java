/*
 * Shows a plain text cell with its value icon hidden and a value view whose height comes from the
 * cell definition.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lorvetec.common.R;
import com.lorvetec.common.model.FormCell;

public class FixedHeightTextCellView extends CellView {

    public FixedHeightTextCellView(Context context, int type) {
        super(context, 1, type);
        hideValueIcon();
    }

    private void hideValueIcon() {
        valueIcon.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_edit_cell_view_layout_h_text_view;
    }

    @Override
    public void setCell(FormCell cell) {
        super.setCell(cell);

        // The height is in dp and is converted to pixels: 40 at density 2.0 gives 80; zero or a
        // negative height keeps the layout's own height.
        int height = cell.getHeight();
        if (height > 0) {
            ViewGroup.LayoutParams layoutParams = valueView.getLayoutParams();
            float scale = getResources().getDisplayMetrics().density;
            layoutParams.height = (int) (height*scale);
        }
    }

    @Override
    public int getType() {
        return 13;
    }
}
