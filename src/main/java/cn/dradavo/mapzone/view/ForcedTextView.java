/*
 * Single-line TextView whose marquee scrolls forever, because it always reports itself as focused.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 单行跑马灯文字：始终视为获得焦点，过长的坐标系名称会滚动显示。
 */
public class ForcedTextView extends TextView {

    public ForcedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 means the marquee repeats without limit.
        setMarqueeRepeatLimit(-1);
    }

    @Override
    public boolean isFocused() {
        // TextView only runs a marquee while focused. Always answering true keeps long text
        // scrolling without real focus.
        return true;
    }
}
