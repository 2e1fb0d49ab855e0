/*
 * Linear layout that ignores the height limit from its parent and measures itself to the full
 * height of its children.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GpsSettingLinearLayout extends LinearLayout {

    public GpsSettingLinearLayout(Context context) {
        super(context);
    }

    public GpsSettingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GpsSettingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A huge AT_MOST height lets the children take all the room they need; MAX_VALUE is
        // shifted by two because a MeasureSpec keeps its mode in the top two bits.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
