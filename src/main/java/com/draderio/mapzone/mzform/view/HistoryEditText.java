/*
 * Text field that can show a history icon at its right edge and send taps on that icon to a
 * separate listener. Padding, tap-area width and the icon are computed once and shared by every
 * instance through static fields. The icon needs setShowHistory(true) first, then enableHistory
 * with a non-empty URL, which stores the listener and draws the icon; onTouchEvent then hands a
 * release over the icon area to that listener.
 */
package com.draderio.mapzone.mzform.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.draderio.R;
import com.draderio.grid.cell.Cell;
import com.calvira.dradavo.listener.ViewClickListener;

/**
 * 带历史记录按钮的编辑框
 *
 */
public class HistoryEditText extends EditText {
    private static int paddingLeft = -1;
    private static int paddingRight = -1;
    private static int clickAreaWidth = -1;
    private static Drawable historyIcon;

    private View.OnClickListener clickListener;
    private boolean showHistory = false;

    public HistoryEditText(Context context) {
        super(context);
        Cell.StateFlag initialState = Cell.StateFlag.CellYNStateA;
        // Only the first instance fills the static sizes; at density 2.0 the padding becomes 12 px
        // per side and the tap area 48 px.
        if (paddingLeft == -1) {
            float density = getResources().getDisplayMetrics().density;
            paddingLeft = paddingRight = (int) (6 * density);
            clickAreaWidth = (int) (24 * density);
            getDrawableRight();
        }

        setPadding(paddingLeft, 0, paddingRight, 0);
    }

    /**
     * 获取历史按钮图标
     */
    private Drawable getDrawableRight() {
        if (historyIcon == null) {
            float density = getResources().getDisplayMetrics().density;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_history_icon);
            OffsetBitmapDrawable bitmapDrawable = new OffsetBitmapDrawable(bitmap, 0, 14 * density / 2, (int) (8 * density));
            // The icon is 12 dp square, e.g. 24x24 px at density 2.0, and cached for all
            // instances.
            bitmapDrawable.setBounds(0, 0, (int) (12 * density), (int) (12 * density));
            historyIcon = bitmapDrawable;
        }
        return historyIcon;
    }


    /**
     * 激活历史功能
     *
     * @param spikeUrl      为空时不激活
     * @param clickListener 点击监听
     */
    public void enableHistory(String spikeUrl, ViewClickListener clickListener) {
        // Does nothing unless setShowHistory(true) came first and spikeUrl is non-empty; the URL
        // itself is not stored.
        if (showHistory && !TextUtils.isEmpty(spikeUrl)) {
            this.clickListener = clickListener;
            updateDrawables();
        }
    }


    /**
     * 显示历史按钮图标
     */
    public void updateDrawables() {
        if (!showHistory) {
            return;
        }
        Drawable[] drawables = new Drawable[4];
        // Only the right slot (index 2) is filled, so any left, top or bottom compound drawable is
        // removed.
        drawables[2] = getDrawableRight();
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a release within clickAreaWidth pixels of the right edge, while the icon is set,
        // goes to the history listener and is consumed; other touches keep normal editing
        // behaviour.
        if (showHistory && getCompoundDrawables()[2] != null && event.getX() > getWidth() - clickAreaWidth && event.getAction() == MotionEvent.ACTION_UP) {
            clickListener.onClick(this);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
    }

    /**
     * 设置编辑框状态（当前不做处理）
     *
     * @param state 状态flag
     */
    public void setState(Cell.StateFlag state) {
    }

    public void setShowHistory(boolean showHistory) {
        // Only changes the flag: setting false does not remove an icon already shown, it just
        // stops the drawable updates and touch handling from acting.
        this.showHistory = showHistory;
    }

    public void refreshDrawables() {
        if (!showHistory) {
            return;
        }
        Drawable[] drawables = new Drawable[4];
        drawables[2] = getDrawableRight();
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

}
