/*
 * Holds the view-type constants that ContactAdapter returns and tests against. It also sets up a
 * grey anti-aliased fill paint and a cache keyed by position. Its draw and offset overrides are
 * empty, so attaching it adds no drawing and no spacing to rows.
 */
package com.lorvetec.common.view.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.cache.CodeNode;

import java.util.List;

public class ContactDecoration
    extends RecyclerView.ItemDecoration {

    /**
     * These must stay equal to the literals 1 and 2 that ContactAdapter.getItemViewType returns.
     */
    public static final int VIEW_TYPE_CONTENT = 1;
    public static final int VIEW_TYPE_TITLE = 2;
    private Paint dividerPaint;

    private final SparseArray<Object> sectionCache;

    public ContactDecoration(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        float dividerHeight = context.getResources().getDisplayMetrics().density;
        this.sectionCache = new SparseArray<>();
        this.dividerPaint = new Paint();
        this.dividerPaint.setColor(0xFF999999);
        this.dividerPaint.setStyle(Paint.Style.FILL);
        this.dividerPaint.setAntiAlias(true);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    }

    public void clearCache(List<CodeNode> contacts) {
        this.sectionCache.clear();
    }

}
