/*
 * A popup window that shows a feature's name and its read-only form in an MzFormView. The
 * constructor builds the content through createContentView, whose layout and post-inflation hook
 * subclasses can override, and bindInfo fills the views each time a feature is shown.
 */
package com.lorvetec.common.biz.pointquery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.lorvetec.common.biz.model.FeatureBase;
import com.lorvetec.common.formview.view.MzFormView;

/**
 * 点查弹窗，数据由MzFormView展示
 */
public class PointQueryPopup extends PopupWindow {
    private TextView nameView;
    private MzFormView formView;

    private int margin;

    /**
     * createContentView runs inside this constructor, so subclass overrides of getLayoutId and
     * onContentCreated run before the subclass's own fields are initialized.
     */
    public PointQueryPopup(Activity activity, int width, int height) {
        super(activity);

        View root = createContentView(activity);
        setContentView(root);

        margin = Math.round(4 * activity.getResources().getDisplayMetrics().density);
        setWidth(width);
        // The height is reduced by two 4dp margins; at density 2, a height of 560 becomes 544.
        setHeight(height - margin * 2);
        // Not focusable and not dismissed by outside touches, so it closes through the close
        // button or a dismiss call.
        setFocusable(false);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setAnimationStyle(R.style.style_popuwindow_left);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(false);
    }

    public View createContentView(Context context) {
        View root = View.inflate(context, getLayoutId(), null);

        View closeButton = root.findViewById(R.id.xiaobantilepop_close_ib);
        nameView = (TextView) root.findViewById(R.id.idenfy_tile_name);
        formView = (MzFormView) root.findViewById(R.id.form_view);

        closeButton.setOnClickListener(closeListener);

        onContentCreated(root);

        return root;
    }

    public void onContentCreated(View root) {

    }

    public int getLayoutId() {
        return R.layout.popup_window_point_query;
    }

    /**
     * 绑定所有数据到弹窗
     */
    public void bindInfo(FeatureBase feature) {
        nameView.setText(feature.getGeometryType());

        // Shows only the first section of the form page stored as the feature's geometry.
        formView.applyForm(feature.getGeometry().getSection(0), false);

        formView.setData(feature.getAttributes());
        formView.scrollToTop();
    }

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.xiaobantilepop_close_ib) {
                dismiss();
            }
        }
    };
}
