/*
 * A button that turns to a given angle: onItemChecked uses its position argument as the rotation
 * in degrees and ignores the checked flag.
 */
package main.com.mapzone_utils_camera.wiget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import main.com.mapzone_utils_camera.model.SelectionListener;

/**
 * 随设备方向旋转的按钮：方向改变时以角度调用onItemChecked
 */
public class RotateButton extends AppCompatButton implements SelectionListener {

    public RotateButton(Context context) {
        super(context);
    }

    public RotateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param position 设备方向角度
     */
    @Override
    public void onItemChecked(int position, boolean checked) {
        setRotation(position);
    }
}
