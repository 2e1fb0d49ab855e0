/*
 * Draws the theme's listDivider drawable between the children of a linearly laid-out RecyclerView
 * and reserves room for it. The constructor reads the drawable and checks the orientation.
 * Vertical lists get a line under each child and horizontal lists get one to the right of each
 * child, and getItemOffsets adds the space the line is drawn into.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView条目分割线
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;

    /**
     * 方向(水平方向为0,垂直方向为1)
     */
    private int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        // ATTRS holds one attribute, so the drawable is read at index 0.
        final TypedArray ta = context.obtainStyledAttributes(ATTRS);
        divider = ta.getDrawable(0);  //listDivider
        // TypedArray instances are pooled, so it must be recycled once the drawable has been read.
        ta.recycle();
        // 设置方向
        setOrientation(orientation);
    }

    private void setOrientation(int orientation) {
        // Only the LinearLayoutManager constants, 0 for horizontal and 1 for vertical, are
        // accepted; any other value throws.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    /**
     * 画竖线
     */
    private void drawVertical(Canvas canvas, RecyclerView parent) {
        // Each vertical line spans the parent's height inside its top and bottom padding.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts just past the child's right margin, so it sits in the offset added
            // by getItemOffsets.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicHeight(); // 设置线的宽度为drawable的高度
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas); // 调用Drawable的draw方法将图片绘制到canvas上
        }
    }

    /**
     * 画横线
     */
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // For example, a child with bottom 200 and bottom margin 8, with a drawable of
            // intrinsic height 2, gets a line from 208 to 210.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight(); // 设置线的高度为drawable的高度
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // A vertical list stacks its items, so the separators between them are horizontal lines.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else
            drawVertical(c, parent);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The offset goes at the bottom for vertical lists and at the right for horizontal ones,
        // matching where onDraw paints.
        if (orientation == LinearLayoutManager.VERTICAL)
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        else
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
    }
}
