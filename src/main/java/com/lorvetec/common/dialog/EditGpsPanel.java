/*
 * Dialog for typing an x, y and optional elevation by hand, with a clear button that empties all
 * three fields. setCoordinates prefills the fields. onConfirm checks and parses the text and
 * passes the numbers to the GpsPanelListener, whose answer decides whether the panel closes.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvetec.common.R;

/**
 * 编辑gps输入框。
 */
public class EditGpsPanel extends BasePanel {
    private EditText xField;
    private EditText yField;
    private EditText elevationField;

    private GpsPanelListener listener;

    public EditGpsPanel(Context context, String title, boolean isSpace3D) {
        super(context);
        if (isSpace3D) {
            findViewById(R.id.tv_h_title_gps_panel).setVisibility(View.VISIBLE);
            // elevationField is assigned only in initViews, so this line needs initViews to have
            // run within super(context). Outside 3D mode the elevation row stays as the layout
            // defines it.
            elevationField.setVisibility(View.VISIBLE);
        }
        setTitleText(title);
    }

    @Override
    protected void initViews() {
        findTitleView();
        bindViews();
        this.xField = findViewById(R.id.et_x_value_gps_panel);
        this.yField = findViewById(R.id.et_y_value_gps_panel);
        this.elevationField = findViewById(R.id.et_h_value_gps_panel);
        setCancelText("关闭");
        setConfirmText("保存");

        findViewById(R.id.gps_btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing empties elevation too, even when its row is hidden.
                xField.setText("");
                yField.setText("");
                elevationField.setText("");
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_gps_panel_layout;
    }

    public void setListener(GpsPanelListener listener) {
        this.listener = listener;
    }

    @Override
    protected void applyWindowLayout(DisplayMetrics metrics) {
        final Window window = getWindow();

        window.setGravity(Gravity.CENTER);
        final WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);

        // Touching outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
    }

    public void setCoordinates(String x, String y, String z) {
        xField.setText(x);
        yField.setText(y);
        elevationField.setText(z);
    }

    private void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onConfirm() {
        // Without a listener the panel simply closes and skips validation.
        if (listener != null) {
            String xStr = xField.getText().toString();
            String yStr = yField.getText().toString();
            String elevationStr = elevationField.getText().toString();
            if (TextUtils.isEmpty(xStr)) {
                showToast("请填写横坐标。");
                return false;
            }
            if (TextUtils.isEmpty(yStr)) {
                showToast("请填写纵坐标。");
                return false;
            }
            // An empty elevation counts as 0, so 2D input needs only x and y.
            if (TextUtils.isEmpty(elevationStr)) {
                elevationStr = "0";
            }
            double x = parseCoordinate(xStr);
            double y = parseCoordinate(yStr);
            double h = parseCoordinate(elevationStr);
            // Text that is not a number, such as "12,5", parses to NaN and is rejected here; the
            // literal text "NaN" is rejected here as well.
            if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(h)) {
                showToast("请填写有效的坐标。");
                return false;
            }
            // A false answer means accepted, so the panel closes and confirm reports true. A true
            // answer keeps the panel open with the typed values.
            if (!listener.onCoordinatesConfirmed(x, y, h)) {
                dismiss();
                return true;
            }
            return false;
        }
        dismiss();
        return true;
    }

    /**
     * Text that is not a number becomes NaN instead of failing, so the caller can reject it.
     */
    private double parseCoordinate(String str) {
        double result = Double.NaN;
        try {
            result = Double.parseDouble(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
