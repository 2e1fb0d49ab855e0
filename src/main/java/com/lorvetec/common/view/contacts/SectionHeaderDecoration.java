/*
 * Draws group headers for a RecyclerView from a map of item position to title text. getItemOffsets
 * reserves headerHeight above each position that is a key in the map, and onDraw paints the header
 * into that gap for every visible keyed child. onDrawOver paints a pinned copy of the current
 * group's header at the top of the list and pushes it upward as the next group's header arrives.
 * The layout manager must be a LinearLayoutManager, because onDrawOver casts to it.
 */
package com.lorvetec.common.view.contacts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;

import java.util.Map;

/**
 * RecyclerView分组标题线
 */
public class SectionHeaderDecoration
    extends RecyclerView.ItemDecoration {

    private Context context;
    private Map<Integer, String> titles;
    private Paint textPaint;
    private Paint backgroundPaint;

    private int textHeight;
    private int textBaseline;
    private int headerHeight;
    private int startMargin;// 标题文本起始边距

    public SectionHeaderDecoration(Context context, Map<Integer, String> titles) {
        this.context = context;
        Resources resources = this.context.getResources();
        this.titles = titles;

        this.headerHeight = resources.getDimensionPixelSize(R.dimen.item_decoration_title_height);

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setColor(ContextCompat.getColor(context, R.color.item_decoration_title_background));

        this.textPaint = new Paint();
        this.textPaint.setColor(ContextCompat.getColor(context, R.color.item_decoration_title_fontcolor));
        this.textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.item_decoration_title_fontsize));

        Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
        // textHeight spans the font box from top to bottom; textBaseline is the descent below the
        // baseline, used to step up from the box's bottom edge to the baseline.
        this.textHeight = (int)(fontMetrics.bottom - fontMetrics.top);
        this.textBaseline = (int)fontMetrics.bottom;
        this.startMargin = resources.getDimensionPixelOffset(R.dimen.item_decoration_title_start_margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = ((RecyclerView.LayoutParams)view.getLayoutParams()).getViewLayoutPosition();
        // Only positions that are keys in titles get extra top space, exactly headerHeight tall,
        // and onDraw fills that space.
        outRect.set(0, this.titles.containsKey(position) ? this.headerHeight : 0, 0, 0);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        int firstVisiblePos = ((LinearLayoutManager)parent.getLayoutManager()).findFirstVisibleItemPosition();
        // -1 means no item is visible, for example with an empty adapter, so no header is pinned.
        if (firstVisiblePos == -1) {
            return;
        }

        View firstVisibleView = parent.findViewHolderForAdapterPosition(firstVisiblePos).itemView;
        // getTitle walks back to the nearest keyed position, so any item in a group yields that
        // group's title; null means no group starts at or before this item.
        String title = getTitle(firstVisiblePos);
        if (title == null) {
            return;
        }

        // When the next item belongs to a different group and the first visible item's bottom is
        // above headerHeight, the incoming header is touching the pinned one, so the canvas shifts
        // up. Example: headerHeight 40 and a first view with top -30 and height 50 give bottom 20,
        // a shift of 20 - 40 = -20, and a pinned header spanning -20 to 20. flag pairs restore
        // with this save.
        boolean flag = false;
        //判断更新的情况
        if (getTitle(firstVisiblePos + 1) != null && !title.equals(getTitle(firstVisiblePos + 1))
            && (firstVisibleView.getHeight() + firstVisibleView.getTop() < headerHeight)) {
            c.save();
            flag = true;
            // 位移标题的绘画，只有部份标题会显示
            c.translate(0, firstVisibleView.getHeight() + firstVisibleView.getTop() - headerHeight);
        }
        // 标题背景
        c.drawRect(parent.getPaddingLeft(), parent.getPaddingTop(), parent.getRight() - parent.getPaddingRight(),
            parent.getPaddingTop() + headerHeight, this.backgroundPaint);

        // The baseline centers the font box in the header: bottom edge, minus half the spare
        // height, minus the descent. With headerHeight 40, textHeight 20 and textBaseline 5, the
        // baseline lands 40 - 10 - 5 = 25 below the header's top.
        c.drawText(title, firstVisibleView.getPaddingLeft() + startMargin,
            parent.getPaddingTop() + headerHeight - (headerHeight - textHeight) / 2 - textBaseline, this.textPaint);

        if (flag) {
            c.restore();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)child.getLayoutParams();
            // Keys are matched against layout positions here and in getItemOffsets, while
            // onDrawOver uses adapter positions.
            int position = layoutParams.getViewLayoutPosition();

            if (titles.containsKey(position)) {
                drawHeader(canvas, left, right, child, layoutParams, position);
            }
        }
    }

    private void drawHeader(Canvas c, int left, int right, View child, RecyclerView.LayoutParams layoutParams, int position) {
        // Subtracting the top margin places the header directly over the gap that getItemOffsets
        // reserved, spanning from top - headerHeight to top.
        int top = child.getTop() - layoutParams.topMargin;
        c.drawRect(left, top - headerHeight, right, top, this.backgroundPaint);
        c.drawText(titles.get(position), child.getPaddingLeft() + startMargin,
            top - (headerHeight - textHeight) / 2 - textBaseline, this.textPaint);
    }

    private String getTitle(int pos) {
        // Scans from pos down to 0 for the nearest keyed position, so the cost grows with the
        // distance back to the last header.
        for (int i = pos; i >= 0; i--) {
            if (this.titles.containsKey(i)) {
                return this.titles.get(i);
            }
        }
        return null;
    }
}
