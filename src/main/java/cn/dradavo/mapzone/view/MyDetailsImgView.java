/*
 * Image view that replaces the scale type with its own matrix. The image is refitted whenever a
 * bitmap is set or the view size changes.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 全屏查看照片的图片控件，按矩阵显示以便旋转；照片设入或控件尺寸变化时，矩阵把整张照片居中放进控件。
 */
public class MyDetailsImgView extends ImageView {

    public MyDetailsImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX is required for the matrix set in fitImage to take effect.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        // With no drawable there is nothing to measure, so the current matrix is kept.
        if (getDrawable() == null) {
            return;
        }
        Matrix matrix = new Matrix();
        // CENTER scales uniformly so the whole image fits, then centres it. Example: 2000x1000 in
        // a 1000x1000 view scales by 0.5 and draws 1000x500 starting at y=250.
        matrix.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }
}
