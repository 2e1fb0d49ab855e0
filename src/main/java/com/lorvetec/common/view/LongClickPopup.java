/*
 * A wrap-content popup holding one clear button. It is shown centered horizontally and straddling
 * the top edge of a long-pressed cell. Clicking the button forwards the click to the listener set
 * through setCellClickListener, if any. showAt measures the content on demand to work out its
 * offsets.
 */
package com.lorvetec.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorvetec.common.R;

import main.com.mapzone_utils_camera.camera.util.ScreenUtils;

public class LongClickPopup extends PopupWindow {
    private OnCellClickListener cellClickListener;

    public LongClickPopup(Context context) {
        super(context);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_layout_long_click_cell, null, false);
        setContentView(contentView);

        bindClearButton(contentView);
    }

    private void bindClearButton(View contentView) {
        View clearButton = contentView.findViewById(R.id.tv_clear_base_cell_pop);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cellClickListener != null) {
                    // The listener receives the clear button view, and its boolean result is not
                    // used.
                    cellClickListener.onCellClick(v);
                }
            }
        });
    }

    public void setCellClickListener(OnCellClickListener cellClickListener) {
        this.cellClickListener = cellClickListener;
    }

    private int getViewHeight(View view) {
        if (view == null) {
            return 0;
        }
        return view.getBottom() - view.getTop();
    }

    private int getPopupHeight(Context mContext, PopupWindow popupWindow) {
        int popupHeight = popupWindow.getHeight();
        // The constructor sets the height to WRAP_CONTENT, a negative constant, so this branch
        // only applies after an exact height is set; otherwise the content is measured without
        // limits.
        if (popupHeight > 0) {
            return popupHeight;
        }
        popupWindow.getContentView().measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return popupWindow.getContentView().getMeasuredHeight();
    }

    public void showAt(Context context, View cellView) {
        int cellViewHeight = getViewHeight(cellView);
        int popupHeight = getPopupHeight(context, this);
        int screenWidth = ScreenUtils.getScreenWidth(context);
        // Valid because getPopupHeight has just measured the content view.
        int popWidth = getContentView().getMeasuredWidth();
        // The offset is relative to the anchor's left edge, so the popup is screen-centered only
        // when the cell starts at x 0; e.g. a 1080px screen and a 400px popup give 340.
        int xOffset = (screenWidth - popWidth) / 2;
        Log.e("xOffset", xOffset + "");
        // showAsDropDown places the popup below the anchor. Subtracting the cell height moves it
        // to the cell's top, and half the popup height more centers it on that edge; e.g. popup
        // 100 and cell 150 give -200.
        this.showAsDropDown(cellView, xOffset, -(popupHeight / 2 + cellViewHeight));
    }

    public interface OnCellClickListener {
        boolean onCellClick(View cellView);
    }
}
