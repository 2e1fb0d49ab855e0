/*
 * Scrollable container holding one UniFormView over a rounded-rectangle background, with margins
 * sized from the toolbar height. The form view is built in the constructor, and onSizeChanged
 * reapplies margins and padding at each size change.
 */
package com.draderio.mapzone.mzform.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.draderio.screen.DisplayUtil;

/**
 * 功能：滚动的表单视图
 */
public class ScrollFormView extends ScrollView {
    private UniFormView formView;
    private int margin;

    public ScrollFormView(Context context) {
        this(context, null);
    }

    public ScrollFormView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBackground(context);
        initFormView(context);
    }

    private void initBackground(Context context) {
        setBackgroundColor(Color.WHITE);
        // The context must be an Activity; a 168 px toolbar gives a 14 px margin, applied later in
        // onSizeChanged.
        margin = DisplayUtil.getToolbarHeight((Activity) context) / 12;
    }

    private void initFormView(Context context) {
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        formView = new UniFormView(context);
        formView.setScrollFormView(this);
        // This replaces the white colour set in initBackground.
        setBackgroundDrawable(new RoundRectBackgroundDrawable(0xFFADADAD, 0, formView.paddingBottomPx, 0.0F));
        // A right margin of minus twice paddingBottomPx widens the form to the right by that
        // amount.
        params.rightMargin = (int) -(formView.paddingBottomPx * 2);
        addView(formView, params);
    }

    public UniFormView getFormView() {
        return formView;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent must supply MarginLayoutParams; left, top and right get margin and
        // paddingBottomPx padding, the bottom gets zero.
        MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
        int padding = (int) formView.paddingBottomPx;
        params.setMargins(margin, margin, margin, 0);
        setPadding(padding, padding, padding, 0);
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
