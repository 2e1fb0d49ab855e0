/*
 * Draws a bitmap centered at a uniform fit-inside scale, with a crop frame on top. The frame's
 * position and size are kept in bitmap pixels, so they do not depend on the view size. Drags move
 * the frame by converting screen distance through the same scale and clamping it inside the image.
 * The area outside the frame is darkened, and getCropImage cuts the framed region from the
 * original bitmap.
 */
package com.lorvetec.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 图片裁剪：图片按比例居中显示，上面一个固定大小（图片像素）的裁剪框，拖动框选择区域。
 */
public class CropImageView extends View {

    private Bitmap bitmap;
    /**
     * cropWidth and cropHeight never exceed the bitmap's own size, because setBitmap clamps them.
     */
    private int cropWidth;
    private int cropHeight;
    /** 裁剪框左上角，图片像素坐标 */
    private float cropLeft;
    private float cropTop;
    /**
     * Last touch point in view pixels, used to turn each move event into a delta.
     */
    private float lastX;
    private float lastY;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final RectF imageRect = new RectF();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3);
        shadePaint.setColor(0x88000000);
    }

    /**
     * @param width  裁剪宽度（图片像素）
     * @param height 裁剪高度（图片像素）
     */
    public void setBitmap(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            // Clamps the frame to the bitmap, then centers it. A 1000x800 bitmap with a 600x900
            // request gives a 600x800 frame at left 200, top 0.
            cropWidth = Math.min(width, bitmap.getWidth());
            cropHeight = Math.min(height, bitmap.getHeight());
            cropLeft = (bitmap.getWidth() - cropWidth) / 2f;
            cropTop = (bitmap.getHeight() - cropHeight) / 2f;
        }
        // With a null bitmap, onDraw draws nothing and touches are ignored, while the old crop
        // values are kept.
        invalidate();
    }

    public Bitmap getOldImage() {
        return bitmap;
    }

    public Bitmap getCropImage() {
        if (bitmap == null) {
            return null;
        }
        // Rounding stays inside the bitmap, because cropLeft and cropTop are clamped to at most
        // the bitmap size minus the integer frame size.
        return Bitmap.createBitmap(bitmap, Math.round(cropLeft), Math.round(cropTop), cropWidth, cropHeight);
    }

    /**
     * Fit-inside ratio: a 2000x1000 bitmap in a 1080x1920 view gives min(0.54, 1.92) = 0.54.
     * Before layout, when the view size is zero, it falls back to 1.
     */
    private float scale() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return 1;
        }
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        float s = scale();
        // Offsets that center the scaled image, leaving equal bands on the two sides that do not
        // fill the view.
        float left = (getWidth() - bitmap.getWidth() * s) / 2;
        float top = (getHeight() - bitmap.getHeight() * s) / 2;
        imageRect.set(left, top, left + bitmap.getWidth() * s, top + bitmap.getHeight() * s);
        canvas.drawBitmap(bitmap, null, imageRect, null);
        RectF frame = new RectF(left + cropLeft * s, top + cropTop * s,
                left + (cropLeft + cropWidth) * s, top + (cropTop + cropHeight) * s);
        // Four shade strips. The top and bottom strips span the full image width, while the left
        // and right strips cover only the frame's height, so the strips do not overlap.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // Returning true on ACTION_DOWN is what makes the view receive the following move
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                float s = scale();
                // Dividing by the scale converts screen motion into bitmap pixels: a 54px drag at
                // scale 0.54 moves the frame 100 pixels.
                cropLeft += (event.getX() - lastX) / s;
                cropTop += (event.getY() - lastY) / s;
                // Keeps the whole frame inside the bitmap, from 0 up to the bitmap size minus the
                // frame size.
                cropLeft = Math.max(0, Math.min(cropLeft, bitmap.getWidth() - cropWidth));
                cropTop = Math.max(0, Math.min(cropTop, bitmap.getHeight() - cropHeight));
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            // Other actions are consumed as well, so the gesture stays with this view.
            default:
                return true;
        }
    }
}
