/*
 * An ImageView that drops its drawable when it is detached from a window, so a detached view no
 * longer holds the image.
 */
package main.com.mapzone_utils_camera.photo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
