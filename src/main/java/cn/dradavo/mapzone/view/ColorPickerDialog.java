/*
 * Shows a modal HSV colour picker inside an AlertDialog: a vertical hue strip, a
 * saturation/brightness square, and swatches for the starting and the currently picked colour. All
 * picker state lives in the shared hsv array. Each touch handler writes into it, then retints the
 * square, moves the matching cursor image and repaints the new-colour swatch from getColor(). The
 * buttons and the cancel path report to the listener, passing this wrapper rather than the
 * DialogInterface. Cursor placement waits for the first layout pass, because measured sizes are
 * zero before then.
 */
package cn.dradavo.mapzone.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.dradavo.mapzone.R;

/**
 * 獲取手機顏色選擇對話方塊方法
 */

public class ColorPickerDialog {

    /**
     * 顏色選擇對話方塊
     */
    final AlertDialog dialog;

    /**
     * 回調類別
     */
    final ColorPickerListener callback;

    /**
     * 顏色選取容器
     */
    final ViewGroup container;

    /**
     * 色調顯示區
     */
    final View hueView;

    /**
     * 舊顔色顯示區
     */
    final View oldColorView;

    /**
     * 新顔色顯示區
     */
    final View newColorView;

    /**
     * 色調卡片
     */
    final ImageView cursorView;

    /**
     * 飽和度、亮度選取目標圖片
     */
    final ImageView targetView;

    /**
     * 飽和度、亮度檢視類
     */
    final ColorPickerView satBriView;

    /**
     * 色調    飽和度  亮度（HSV模型顔色）
     */
    final float[] hsv = new float[3];

    /**
     * Builds the whole dialog eagerly; nothing appears until show(). A null listener is tolerated
     * because each of the five callback sites checks callback first. A null title leaves the
     * dialog untitled, and a null positiveText falls back to the platform OK and Cancel strings.
     */
    public ColorPickerDialog(Context context, int initialColor, String title,
            String positiveText, String negativeText,
            ColorPickerListener listener) {
        callback = listener;
        // Converting first means hsv holds the initial colour before any view reads it, so the
        // square and both swatches start from the same value.
        Color.colorToHSV(initialColor, hsv);

        //顏色選擇介面佈局實例化
        final View view = LayoutInflater.from(context)
                .inflate(R.layout.color_picker_dialog, null);

        //賦值 色調、飽和度、亮度Id
        hueView = view.findViewById(R.id.color_picker_viewHue);
        satBriView = (ColorPickerView) view
                .findViewById(R.id.color_picker_viewSatBri);
        cursorView = (ImageView) view.findViewById(R.id.color_picker_cursor);
        oldColorView = view.findViewById(R.id.color_picker_warnaLama);
        newColorView = view.findViewById(R.id.color_picker_warnaBaru);
        targetView = (ImageView) view.findViewById(R.id.color_picker_target);
        container = (ViewGroup) view
                .findViewById(R.id.color_picker_viewContainer);

        // Tints the saturation/brightness square with the starting hue, so it matches the strip
        // before any touch.
        satBriView.setHue(getHue());

        oldColorView.setBackgroundColor(initialColor);
        newColorView.setBackgroundColor(initialColor);

        hueView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        || event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    // Clamping maps drags that leave the strip to its ends instead of producing
                    // hues outside 0..360.
                    float y = event.getY();
                    if (y < 0.f)
                        y = 0.f;
                    if (y > hueView.getMeasuredHeight())
                        y = hueView.getMeasuredHeight() - 0.001f; //to avoid looping from end to start.

                    // The top of the strip is 360 and the bottom is 0. For example, a height of
                    // 200 and y = 50 give 360 - 1.8 * 50 = 270.
                    float hue = 360f - 360f / hueView.getMeasuredHeight() * y;
                    // At y = 0 the formula gives 360, which is folded to 0 because both name the
                    // same hue.
                    if (hue == 360f)
                        hue = 0f;
                    setHue(hue);

                    // Order matters: the square's hue, the cursor and the swatch all read hsv, so
                    // setHue must run first.
                    satBriView.setHue(getHue());
                    updateHueCursor();
                    newColorView.setBackgroundColor(getColor());
                    // Consuming DOWN is what lets the following MOVE and UP events reach this
                    // listener.
                    return true;
                }
                return false;
            }
        });

        satBriView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        || event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();

                    if (x < 0.f)
                        x = 0.f;
                    // Uses the same clamping as the hue strip, so the target stays inside the
                    // square during a drag.
                    if (x > satBriView.getMeasuredWidth())
                        x = satBriView.getMeasuredWidth();
                    if (y < 0.f)
                        y = 0.f;
                    if (y > satBriView.getMeasuredHeight())
                        y = satBriView.getMeasuredHeight();

                    // Saturation runs 0..1 from left to right; with a width of 200, x = 50 gives
                    // 0.25.
                    setSaturation(1f / satBriView.getMeasuredWidth() * x);
                    // Value is inverted so the top is brightest; with a height of 200, y = 50
                    // gives 1 - 0.25 = 0.75.
                    setValue(1f - (1f / satBriView.getMeasuredHeight() * y));

                    // Hue is untouched here, so only the target cursor and the new swatch need
                    // updating.
                    updateSatBriCursor();
                    newColorView.setBackgroundColor(getColor());
                    return true;
                }
                return false;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null)
            builder.setTitle(title);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reports the colour assembled from hsv at the moment of the press,
                            // not the initial colour.
                            if (callback != null) {
                                callback.onColorSelected(ColorPickerDialog.this,
                                        getColor());
                            }
                        }
                    });
        } else {
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) {
                                callback.onColorSelected(ColorPickerDialog.this,
                                        getColor());
                            }
                        }
                    });
        }
        if (positiveText != null) {
            builder.setNegativeButton(negativeText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) {
                                callback.onCancel(ColorPickerDialog.this);
                            }
                        }
                    });
        } else {
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) {
                                callback.onCancel(ColorPickerDialog.this);
                            }
                        }
                    });
        }

        // Cancelling without a button, for example with back, comes here and reaches the same
        // onCancel as the negative button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCancel(ColorPickerDialog.this);
                }
            }
        });

        dialog = builder.create();
        // Zero spacing lets the inflated layout fill the dialog body edge to edge.
        dialog.setView(view, 0, 0, 0, 0);

        // Measured sizes and getLeft/getTop are still zero at this point, so cursor positions are
        // computed once the first layout finishes.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // update cursors position
                        updateHueCursor();
                        updateSatBriCursor();

                        // Removing itself makes this a one-time placement. setLayoutParams in the
                        // update methods requests another layout, which would otherwise fire this
                        // listener again.
                        view.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    }
                });
    }

    /**
     * 獲取顔色
     */
    private int getColor() {
        // The result is fully opaque, because the HSV conversion keeps no alpha from initialColor.
        return Color.HSVToColor(hsv);
    }

    /**
     * 獲取色調
     * @return 色調
     */
    private float getHue() {
        return hsv[0];
    }

    /**
     * 獲取飽和度
     * @return 飽和度
     */
    private float getSaturation() {
        return hsv[1];
    }

    /**
     * 獲取亮度
     * @return 亮度
     */
    private float getValue() {
        return hsv[2];
    }

    /**
     * 設置色調
     */
    private void setHue(float hue) {
        hsv[0] = hue;
    }

    /**
     * 設置飽和度
     */
    private void setSaturation(float saturation) {
        hsv[1] = saturation;
    }

    /**
     * 設置亮度
     */
    private void setValue(float value) {
        hsv[2] = value;
    }

    /**
     * 更新色調卡片
     */
    protected void updateHueCursor() {
        // Inverse of the touch mapping: hue 90 on a 200-pixel strip gives y = 200 - 50 = 150.
        float y = hueView.getMeasuredHeight()
                - (getHue() * hueView.getMeasuredHeight() / 360.f);
        // Hue 0 would otherwise land at the bottom. Placing it at the top matches the touch
        // mapping, where y = 0 yields 360 and is folded to 0.
        if (y == hueView.getMeasuredHeight())
            y = 0.f;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursorView
                .getLayoutParams();
        // Half the cursor size is subtracted to centre it on the point. Container padding is
        // subtracted because margins start inside the padding while getLeft/getTop start at the
        // parent's edge. Only the strip's left edge is used, so the hue cursor moves vertically.
        // The cast requires the cursor's parent to be a RelativeLayout.
        layoutParams.leftMargin = (int) (hueView.getLeft()
                - Math.floor(cursorView.getMeasuredWidth() / 2)
                - container.getPaddingLeft());
        layoutParams.topMargin = (int) (hueView.getTop() + y
                - Math.floor(cursorView.getMeasuredHeight() / 2)
                - container.getPaddingTop());
        cursorView.setLayoutParams(layoutParams);
    }

    /**
     * 更新飽和度、亮度卡片
     */
    protected void updateSatBriCursor() {
        // Saturation 0.25 and value 0.75 on a 200x200 square put the target at x = 50, y = 50,
        // mirroring the touch mapping.
        float x = getSaturation() * satBriView.getMeasuredWidth();
        float y = (1f - getValue()) * satBriView.getMeasuredHeight();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) targetView
                .getLayoutParams();
        // Applies the same centring and padding correction as updateHueCursor, but offsets along
        // both axes.
        layoutParams.leftMargin = (int) (satBriView.getLeft() + x
                - Math.floor(targetView.getMeasuredWidth() / 2)
                - container.getPaddingLeft());
        layoutParams.topMargin = (int) (satBriView.getTop() + y
                - Math.floor(targetView.getMeasuredHeight() / 2)
                - container.getPaddingTop());
        targetView.setLayoutParams(layoutParams);
    }

    /**
     * 彈出顏色選擇對話方塊
     */
    public void show() {
        dialog.show();
    }

    /**
     * onColorSelected carries the current colour when the positive button is pressed. onCancel
     * comes from the negative button or from cancelling the dialog.
     */
    public interface ColorPickerListener {
        void onCancel(ColorPickerDialog dialog);

        void onColorSelected(ColorPickerDialog dialog, int color);
    }
}
