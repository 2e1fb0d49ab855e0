/*
 * Builds a video thumbnail cell. bind stacks a full-size image, a centred play icon, a duration
 * label and the label's outline copy, and onLayout positions the first three by child index.
 * OutlineTextView keeps a second, stroke-painted TextView in step with itself, so the pair draws
 * black text with a light outline on top. bind must add the children in the order image, icon,
 * label, because onLayout reads children 0 to 2 without checking their type or count.
 */
package main.com.mapzone_utils_camera.photo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvetec_utils_camera.R;

import main.com.mapzone_utils_camera.model.VideoRecord;
import main.com.mapzone_utils_camera.image.GridCallback;

public class MediaItemView extends RelativeLayout {

    public MediaItemView(Context context) {
        super(context);
    }

    /**
     * Field initializers run after super(context), so resources are already reachable here.
     */
    private int textSize = getResources()
        .getDimensionPixelSize(R.dimen.text_size_normal);

    private int textHeight = getResources().getDimensionPixelSize(
        R.dimen.size20dp);
    private int playIconSize = getResources().getDimensionPixelSize(
        R.dimen.size60dp);

    /**
     * Previous children are cleared first, so the same view can be rebound to another record.
     */
    public void bind(VideoRecord record, GridCallback imageBinder) {
        this.removeAllViews();
        RelativeLayout.LayoutParams imgLayoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);

        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER);

        OutlineTextView textView = new OutlineTextView(getContext());
        // A zero duration leaves the label empty and attaches it as the image view's tag before
        // loadImage receives that view; otherwise the label shows the formatted duration.
        if (record.getDuration() == 0) {
            imageView.setTag(textView);
        } else {
            textView.setText(record.getFormattedDuration());
        }
        imageBinder.loadImage(record, imageView);
        addView(imageView, imgLayoutParams);

        LayoutParams iconLayoutParams = new LayoutParams(playIconSize,
            playIconSize);

        ImageView iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setImageResource(R.drawable.ic_play);
        addView(iconView, iconLayoutParams);

        LayoutParams textLayoutParams = new LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, textHeight);

        textView.setGravity(Gravity.RIGHT
            | Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTextColor(0xFF000000);
        // addView with params calls setLayoutParams, which the label forwards to its outline. The
        // outline added next therefore shares the same params object, and it is drawn last, over
        // the label.
        addView(textView, textLayoutParams);
        this.addView(textView.getOutlineTextView());
    }

    /**
     * Mirrors text, gravity, size and layout params onto a companion view painted as a 1px stroke;
     * the owner must add that companion to the same parent, as bind does.
     */
    public class OutlineTextView extends TextView {

        private TextView outlineView = null;

        public OutlineTextView(Context context) {
            super(context);

            outlineView = new TextView(context);
            outlineView.setBackgroundColor(Color.TRANSPARENT);
            applyOutlineStyle();
        }

        public void applyOutlineStyle() {
            TextPaint paint = outlineView.getPaint();
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);

            outlineView.setTextColor(Color.parseColor("#F0F8FF"));
        }

        public TextView getOutlineTextView() {
            return outlineView;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top,
            int right, int bottom) {
            // MediaItemView.onLayout never positions the companion, so it takes this view's bounds
            // here and overlaps the label exactly.
            super.onLayout(changed, left, top, right, bottom);
            outlineView.layout(left, top, right, bottom);
        }

        @Override
        public void setGravity(int gravity) {
            super.setGravity(gravity);
            outlineView.setGravity(getGravity());
        }

        @Override
        public void setLayoutParams(ViewGroup.LayoutParams params) {
            super.setLayoutParams(params);
            outlineView.setLayoutParams(params);
        }

        @Override
        public void setText(CharSequence text, BufferType type) {
            super.setText(text, type);
            // TextView's constructor calls setText before outlineView is assigned, hence the null
            // check.
            if (outlineView != null) {
                outlineView.setText(getText());
            }
        }

        @Override
        public void setTextSize(float size) {
            super.setTextSize(size);
            outlineView.getPaint().setTextSize(getTextSize());
        }

        @Override
        public void setTextSize(int unit, float size) {
            super.setTextSize(unit, size);
            outlineView.getPaint().setTextSize(getTextSize());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: a 200 by 200 cell with a 60px icon and 24px text puts the icon at 70..130 on
        // both axes and the label at y 152..200, x 0..188.
        int width = r - l;
        int height = b - t;

        getChildAt(0).layout(0, 0, width, height);
        View view = getChildAt(1);
        int offsetLeft = (width - playIconSize) / 2;
        int offsetTop = (height - playIconSize) / 2;
        view.layout(offsetLeft, offsetTop, offsetLeft + playIconSize,
            offsetTop + playIconSize);
        view = getChildAt(2);
        view.layout(0, height - (textSize * 2), width - (textSize / 2),
            height);

    }

}
