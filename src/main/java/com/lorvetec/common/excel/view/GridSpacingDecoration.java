/*
 * Spaces a grid with a fixed column count into equal gaps and paints divider lines over those
 * gaps. getItemOffsets gives each item a gap on its top and left, and adds right and bottom gaps
 * only on the outer edge. onDraw draws the outer left edge, a horizontal line under each visible
 * row and a vertical line at the right of each column, all spanning the children currently
 * attached.
 */
package com.lorvetec.common.excel.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing; //两个之间的空间大小
    private final int columns;
    private final int itemCount;
    private Paint dividerPaint;


    public GridSpacingDecoration(int itemCount, int columns, int spaceColor, int spacing) {
        this.itemCount = itemCount;
        this.columns = columns;
        this.spacing = spacing;

        // 分隔线画笔
        dividerPaint = new Paint();
        dividerPaint.setColor(spaceColor);
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStyle(Paint.Style.FILL);
        // The stroke is twice the gap and centred on each child edge, so spacing pixels fall into
        // the gap and spacing pixels lie over the child.
        dividerPaint.setStrokeWidth(2 * spacing);
    }

    /**
     * With 3 columns and 6 items, position 5 is in the last column (5 % 3 == 2) and in the last
     * row (5 >= 3), so it gets spacing on all four sides, while position 4 gets none on its right.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // 算出当前位置
        int position = parent.getChildAdapterPosition(view);

        // 左、上始终留间隔，最后一列补右间隔，最后一行补下间隔
        outRect.set(spacing, spacing, isLastColumn(position) ? spacing : 0,
                isLastRow(position) ? spacing : 0);
    }

    /**
     * 绘制分隔线
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // 子view的个数
        int childCount = parent.getChildCount();
        // 获取首个、首行最后一个以及最后一个view
        View start = parent.getChildAt(0);
        // Indexes here are attached children, not adapter positions; when fewer than a full row of
        // children is attached this returns null and nothing is drawn.
        View lastColumn = parent.getChildAt(this.columns - 1);
        View end = parent.getChildAt(childCount - 1);

        // 如果view存在
        if (start != null && lastColumn != null && end != null) {
            // 上、下、左、右边界
            int top = start.getTop();
            int bottom = end.getBottom();
            int left = start.getLeft();
            int right = lastColumn.getRight();

            // 绘制起点到终点--》绘制一条竖线
            c.drawLine(left, top, left, bottom, dividerPaint);

            for (int i = 0; i < childCount; i += this.columns) {
                // 在每行底部绘制一条横线
                View child = parent.getChildAt(i);
                float downSpacing = child.getBottom();
                c.drawLine(left, downSpacing, right, downSpacing, dividerPaint);
            }

            for (int i = 0; i < this.columns; ++i) {
                View child = parent.getChildAt(i);

                // 从上到下，每个分栏，绘制一条竖线
                float rightSpacing = child.getRight();
                c.drawLine(rightSpacing, top, rightSpacing, bottom, dividerPaint);
            }
        }

    }

    /**
     * 判断是否是最后一列
     * @param position 在item中的位置
     */
    private boolean isLastColumn(int position) {
        return position % this.columns == this.columns - 1;
    }

    /**
     * 判断是否是最后一行
     * @param position 当前item的位置
     */
    private boolean isLastRow(int position) {
        return position >= this.itemCount - this.columns;
    }
}
