/*
 * Provides a divider cell that carries no data. setCell sizes the title view in dp, sets or blanks
 * its text, and colours its background, falling back to form_split_line_color. The value, hint,
 * icon, error and data-key setters are overridden as no-ops, and getText and getShowTitleContent
 * return "", so the form reads no value from it and shows no inherited title.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.lorvetec.common.R;
import com.lorvetec.common.model.FormCell;

/**
 * 描述: 分割线表单项
 */
public class SplitLineCellView extends CellView {

    public SplitLineCellView(Context context, int theme) {
        super(context, 1, theme);
        // Opaque black text for the divider title.
        titleView.setTextColor(0xFF000000);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_split_line_cell_view_layout;
    }

    @Override
    public int getType() {
        return 12;
    }

    @Override
    public void setCell(FormCell cell) {
        String title = cell.getTitle();
        // The configured height is treated as dp. Values of zero or below mean it is unset.
        int height = cell.getHeight();

        // 未配置高度的情况下，有标题则高度32dp，否则高度8dp
        if (height <= 0) {
            if (TextUtils.isEmpty(title)) {
                height = 8;
            } else {
                height = 32;
            }
        }

        // Example: a title with no height gives 32dp, and at density 2.0 that becomes 64px. The
        // int cast truncates any fraction.
        float density = getResources().getDisplayMetrics().density;

        ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
        layoutParams.height = (int)(height * density);
        titleView.setLayoutParams(layoutParams);

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }else {
            titleView.setText("");
        }

        // 未配置颜色的情况下，使用 R.color.form_split_line_color 值
        int bgColor = cell.getBgColor();
        // A colour of 0 counts as unconfigured, so fully transparent black cannot be chosen
        // explicitly.
        if (bgColor != 0) {
            titleView.setBackgroundColor(bgColor);
        } else {
            titleView.setBackgroundColor(getResources().getColor(R.color.form_split_line_color));
        }
    }

    @Override
    public void setValueIcon(int iconRsId) {
        // do nothing
    }

    @Override
    public void setErrorViewVisiblity(int visiblity) {
        // do nothing
    }

    @Override
    public String getText() {
        return "";
    }

    @Override
    public void setText(String text) {
        // do nothing
    }

    @Override
    public void setHint(String text) {
        // do nothing
    }

    @Override
    public void setSplitLineVisiblity(int visiblity) {
        // do nothing
    }

    @Override
    public void setTitleIcon(int iconRsId) {
        // do nothing
    }

    @Override
    protected String getShowTitleContent() {
        // 用空字符串替换掉 super.getShowTitleContent()，因为分割线不需要显示标题
        return "";
    }

    @Override
    public void setDataKey(String dataKey) {
        // do nothing
    }
}
