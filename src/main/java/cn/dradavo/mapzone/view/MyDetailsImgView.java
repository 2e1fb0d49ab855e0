package cn.dradavo.mapzone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 全屏查看照片的图片控件，按矩阵显示以便旋转。
 */
public class MyDetailsImgView extends ImageView {

    public MyDetailsImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }
}
