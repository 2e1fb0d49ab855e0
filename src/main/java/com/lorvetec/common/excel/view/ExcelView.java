/*
 * Compound view that inflates a header container above a RecyclerView body and lets a GridAdapter
 * fill both. setAdapter stores the adapter, asks it for a header view to place in the header
 * container, then has it attach itself to the RecyclerView. Creating this view also sets the
 * shared BorderDrawable border to red at 2 dp, which applies to every BorderDrawable in the
 * process.
 */
package com.lorvetec.common.excel.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.excel.adapter.GridAdapter;

public class ExcelView extends FrameLayout {

    private FrameLayout headLayout;
    private RecyclerView bodyView;
    private GridAdapter adapter;

    public ExcelView(Context context) {
        this(context, null, 0);
    }

    public ExcelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExcelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.view_excel_content_layout, this, true);

        initViews();
    }

    private void initViews() {
        DisplayMetrics dm = getResources()
                .getDisplayMetrics();
        // The width scales with screen density, so on a density of 3.0 the border becomes 6 px.
        BorderDrawable.setBorder(Color.RED, (int) (2 * dm.density));

        headLayout = (FrameLayout) findViewById(R.id.fl_head_excel_view_content_layout);
        bodyView = (RecyclerView) findViewById(R.id.rc_body_excel_view_content_layout);
    }

    public void setExcelListen(ExcelListener excelListen){
    }

    private void setTitleView(View view) {
        // Clears the previous header so that refreshHeader replaces it rather than stacking a
        // second one.
        headLayout.removeAllViewsInLayout();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headLayout.addView(view, params);
    }

    public void refreshHeader() {
        if (adapter != null) {
            // A null header view leaves the current header in place.
            View headView = adapter.createView(getContext());
            if (headView != null) {
                setTitleView(headView);
            }
        }
    }

    public void setAdapter(GridAdapter adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            refreshHeader();
            adapter.attachTo(getContext(), bodyView);
        }
    }
}
