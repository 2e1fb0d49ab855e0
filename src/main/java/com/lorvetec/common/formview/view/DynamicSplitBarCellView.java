/*
 * Renders a bar with add-field and import-template buttons and routes their clicks to a
 * DynamicCellListener. The constructor runs initViews after super, which finds both buttons in the
 * view and attaches one shared click handler. setListener must be called before any button is
 * clicked, because the handler calls the listener directly; setListener also sets each button's
 * visibility. The value-related CellView overrides do nothing and getText returns an empty string,
 * so the bar holds no form data.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.view.View;

import androidx.annotation.DrawableRes;

import com.lorvetec.common.R;
import com.lorvetec.common.model.FormCell;

/**
 * 分剖条UI层
 */
public class DynamicSplitBarCellView extends CellView {

    private View addFieldButton;

    private View importTemplateButton;

    private DynamicCellListener listener;

    public DynamicSplitBarCellView(Context context, int height) {
        super(context, 1, height);

        // 初始化控件
        initViews(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_dynamic_split_bar_cell_view_layout;
    }

    @Override
    public void initViews(Context context) {
        addFieldButton = findViewById(R.id.btn_add_field_dynamic_bar);
        importTemplateButton = findViewById(R.id.btn_import_template_dynamic_bar);

        addFieldButton.setOnClickListener(clickListener);
        importTemplateButton.setOnClickListener(clickListener);
    }

    public void setListener(DynamicCellListener listener) {
        this.listener = listener;

        // INVISIBLE rather than GONE keeps a hidden button's layout space. The add button follows
        // isAddFieldVisible, not canAddField.
        addFieldButton.setVisibility(listener.isAddFieldVisible() ? VISIBLE : INVISIBLE);
        importTemplateButton.setVisibility(listener.canImportTemplate() ? VISIBLE : INVISIBLE);
    }

    /**
     * Field initialization runs after super returns and before the constructor body, so this
     * handler is already set when the constructor calls initViews.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_add_field_dynamic_bar) { // 添加自定义字段
                // The context passed on is the clicked button's own context.
                listener.onAddField(v.getContext());
            } else if (id == R.id.btn_import_template_dynamic_bar) { // 导入模板
                listener.onImportTemplate(v.getContext());
            }
        }
    };

    @Override
    protected String getShowTitleContent() {
        return "";
    }

    @Override
    public void setCell(FormCell cell) {
    }

    @Override
    public void setDataKey(String dataKey) {
    }

    @Override
    public void setTitleIcon(@DrawableRes int resId) {

    }

    @Override
    public void setValueIcon(@DrawableRes int resId) {

    }

    @Override
    public void setText(String text) {

    }

    @Override
    public void setHint(String text) {

    }

    @Override
    public String getText() {
        return "";
    }

    @Override
    public void setErrorViewVisiblity(int visibility) {
    }

    @Override
    public void setSplitLineVisiblity(int type) {
    }
}
