/*
 * View that draws a single label through a LabelElement renderer and its LabelTextBuilder,
 * anchored at a point computed from the view's size. setLabel swaps both and redraws, and nothing
 * is drawn until a renderer has been set.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import f.a.a.a.a.d.label.LabelElement;
import f.a.a.a.a.d.label.LabelTextBuilder;

public class LabelTestView extends View {
    private LabelElement renderer;
    private LabelTextBuilder labelInfo;
    private PointF center;

    public LabelTestView(Context context) {
        super(context);
    }

    public LabelTestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LabelTestView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLabel(LabelElement renderer, LabelTextBuilder labelInfo) {
        this.labelInfo = labelInfo;
        this.renderer = renderer;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderer != null) {
            renderer.draw(canvas, center, labelInfo);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int[] location = new int[2];

        float density = getResources().getDisplayMetrics().density;
        // The anchor sits 20dp left of the horizontal centre, at mid-height: a view 400 px wide at
        // density 2 gives x = 200 - 40 = 160.
        int delta = (int) (20 * density);

        location[0] = getWidth() / 2 - delta;
        location[1] = getHeight() / 2;

        center = new PointF(location[0], location[1]);
    }

}
