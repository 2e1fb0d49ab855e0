/*
 * Shrinks a SurfaceView's layout params to match the camera preview's proportions against the
 * surface's current size, leaving them unchanged when the sizes already match.
 */
package main.com.mapzone_utils_camera.camera.view;

import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 相机预览画面视图布局工具类
 */
public class PreviewLayoutHelper {
    public static ViewGroup.LayoutParams adjustSurfaceLayout(SurfaceView surfaceView, int previewWidth, int previewHeight, int surfaceWidth, int surfaceHeight) {
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        // The view's params must be FrameLayout.LayoutParams, which means a FrameLayout parent;
        // any other type throws ClassCastException here.
        FrameLayout.LayoutParams flLP = (FrameLayout.LayoutParams) layoutParams;
        if (surfaceWidth == previewWidth && surfaceHeight == previewHeight) {
            return flLP;
        }

        float width = surfaceWidth;
        float height = surfaceHeight;
        // Both surface sides are divided by the larger surface-to-preview ratio and rounded up. A
        // 1000x500 surface with a 500x500 preview gives ratio 2, so the params become 500x250,
        // changed in place.
        float scaleViewSizePercent = Math.max(1.0F * height / previewHeight, width * 1.0F / previewWidth);
        int scalePreviewWidth = (int) Math.ceil(width / scaleViewSizePercent);
        int scalePreviewHeight = (int) Math.ceil(height / scaleViewSizePercent);
        flLP.width = scalePreviewWidth;
        flLP.height = scalePreviewHeight;
        return flLP;
    }
}
