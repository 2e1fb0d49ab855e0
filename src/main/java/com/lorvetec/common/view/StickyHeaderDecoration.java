/*
 * Draws a pinned month header over the top of a calendar RecyclerView. Each frame it reads the
 * month name of the first visible item from the adapter's days list and finds the first visible
 * month-title row. When that row belongs to a different month and has scrolled into the header
 * band, it shifts the pinned header up by the overlap, so the next title appears to push it off.
 */
package com.lorvetec.common.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

//悬浮头部ItemDecoration
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    Paint backgroundPaint;
    Paint textPaint;
    Paint dividerPaint;

    public StickyHeaderDecoration() {
        backgroundPaint = new Paint();
        textPaint = new Paint();
        dividerPaint = new Paint();


        backgroundPaint.setColor(Color.parseColor("#ffffff"));
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint.setColor(Color.parseColor("#ff6600"));
        textPaint.setAntiAlias(true);

        dividerPaint.setAntiAlias(true);
        dividerPaint.setColor(Color.parseColor("#dddddd"));
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);


        int childCount = parent.getChildCount();
        if (childCount <= 0) {
            return;
        }


        final float scale = parent.getContext().getResources().getDisplayMetrics().density;
        // 32dp rounded to pixels; e.g. density 3 gives 96.
        int headerHeight = (int)(32 * scale + 0.5f);


        // The adapter must be a CalendarList.CalendarAdapter; any other adapter throws here.
        CalendarList.CalendarAdapter adapter = (CalendarList.CalendarAdapter) parent.getAdapter();
        View topChild = parent.getChildAt(0);
        int topChildPosition = parent.getChildAdapterPosition(topChild);
        String topChildMonthTitle = adapter.days.get(topChildPosition).getName();

        String firstTitleMonthTitle = "";
        // These defaults leave the header in place when no title row is visible: headerHeight is
        // not below itself, so step stays 0.
        int firstTitleTop = headerHeight;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // 视图类型2为月份标题
            if (2 == parent.getChildViewHolder(child).getItemViewType()) {
                int position = parent.getChildAdapterPosition(child);
                firstTitleMonthTitle = adapter.days.get(position).getName();
                firstTitleTop = child.getTop();
                break;
            }
        }


        int topDelta = 0;
        if (!firstTitleMonthTitle.equals(topChildMonthTitle)) {
            int step = 0;
            // E.g. with a 96px header and the next month's title at top 40, step is 56 and the
            // header is drawn from -56 to 40.
            if (firstTitleTop < headerHeight) {
                step = headerHeight - firstTitleTop;
            }
            topDelta = topDelta - step;
        }

        int left = parent.getLeft();
        int right = parent.getRight();
        int top = 0 + topDelta;
        int fixHeight = headerHeight;

        canvas.drawRect(left, top, right, top + fixHeight, backgroundPaint);


        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(scale * 15 + 0.5f);
        // The y value is the text baseline, at half the header's bottom coordinate; with top 0 and
        // height 96 it is 48.
        canvas.drawText(topChildMonthTitle, parent.getRight() / 2, (top + fixHeight) / 2, textPaint);
    }

}
