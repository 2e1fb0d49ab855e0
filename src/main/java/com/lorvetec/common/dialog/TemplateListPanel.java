/*
 * Lists text templates one per row and lets the user pick one, open the template editor activity,
 * or clear stored input history. setTemplates supplies the list, the history key and whether
 * select mode is on, then redraws the list. When a callback is set, confirm and cancel both need a
 * selected item and pass its value to the callback, together with the field key from the
 * constructor. In select mode the confirm and cancel buttons are hidden, and tapping an item
 * confirms directly.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.activity.TextTemplateActivity;
import com.lorvetec.common.adapter.TextListAdapter;
import com.lorvetec.common.model.KeyValuePair;

import java.util.List;

/**
 * 模板列表输入面板。
 */
public class TemplateListPanel extends BasePanel
        implements TextListAdapter.SelectListener {
    /**
     * 面板按钮的事件处理函数。
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves all three buttons and chooses the action by view id.
            if (v.getId() == R.id.btn_close) {
                // "退出"
                dismissManually();
            } else if (v.getId() == R.id.btn_add) {
                // "新建"
                openNewTemplate(getContext());
            } else if (v.getId() == R.id.btn_edit) {
                // "编辑"。
                openEditTemplate(getContext());
            }
        }
    };
    private final RecyclerView recyclerView;
    private final View editButton;
    /**
     * 列表视图及其适配器。
     */
    private TextListAdapter adapter;

    /**
     * 当前字段的字段名。
     */
    private String key;
    /**
     * 清除历史记录时使用的键值。
     */
    private String templateKey;
    /**
     * 模板列表
     */
    private List<KeyValuePair> templates;
    /**
     * 是否允许选择。为true时为选择模式。
     */
    private boolean allowSelect;

    /**
     * Optional; without it, confirm and cancel dismiss without needing a selection.
     */
    private TemplateCallback callback;

    /**
     * @param context 应用资源上下文
     * @param key     当前字段的字段名
     */
    public TemplateListPanel(Context context, String key, String name) {
        super(context);
        this.key = key;
        // name is used only in the title; key is the value the callbacks receive.
        setTitleText("模板列表（" + name + "）");

        // 初始化事件。
        View closeButton = findViewById(R.id.btn_close);
        View addButton = findViewById(R.id.btn_add);

        editButton = findViewById(R.id.btn_edit);

        closeButton.setOnClickListener(buttonClickListener);
        addButton.setOnClickListener(buttonClickListener);
        editButton.setOnClickListener(buttonClickListener);

        // 列表视图初始化。
        recyclerView = findViewById(R.id.lv_list_view_multiple_choice_panel);
        View clearHistory = findViewById(R.id.im_btn_clear_history_input_panel);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1);
        recyclerView.addItemDecoration(new ItemSpacingDecoration(context));
        recyclerView.setLayoutManager(gridLayoutManager);      //让recyclerview使用经典列表布局
        adapter = new TextListAdapter(context);
        // The panel receives item selections itself, through onSelect.
        adapter.setOnSelectListener(this);
        recyclerView.setAdapter(adapter);

        // The clear-history button is optional in the layout, so the listener is attached only
        // when findViewById finds it.
        if (clearHistory != null) {
            clearHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearHistory();
                }
            });
        }
    }

    private void clearHistory() {
        // Clears the history stored under templateKey, which is null until setTemplates runs, then
        // redraws from the templates field.
        InputHistory.getInstance().clearHistory(templateKey);
        refreshList();
    }

    /**
     * 重新加载列表数据。
     */
    private void refreshList() {
        // In select mode, tapping an item confirms, so the base panel's cancel and confirm buttons
        // are hidden.
        if (allowSelect) {
            cancelButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            confirmButton.setText("确定");
        }
        adapter.setItems(templates);
        adapter.refresh();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_template_input_panel_layout;
    }

    /**
     * 取消按钮的处理函数。
     */
    @Override
    protected boolean onCancelClicked() {
        // With a callback, cancelling needs a selection and runs onValidate on its value; a true
        // result keeps the panel open.
        if (callback != null) {
            KeyValuePair selected = adapter.getSelected();
            if (selected == null) {
                Toast.makeText(getContext(), "请先选择一个模板。", Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
            if (callback.onValidate(key, selected.getValue())) {
                // 验证未通过
                return false;
            }
        }
        dismiss();
        return true;
    }

    /**
     * 确认按钮的处理函数。
     */
    @Override
    public boolean onConfirm() {
        // A true result from the callback's onConfirm makes this method return false and leaves
        // the panel open; otherwise the panel is dismissed.
        if (callback != null) {
            KeyValuePair selected = adapter.getSelected();
            if (selected == null) {
                Toast.makeText(getContext(), "请先选择一个模板。", Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
            if (callback.onConfirm(key, selected.getValue())) {
                // 自行处理
                return false;
            }
        }
        dismiss();
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 确保视图创建后重新渲染一次。
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.refresh();
            }
        }, 300);
    }

    private void openEditTemplate(Context context) {
        // Opens the editor only when an item is selected; otherwise a toast asks for a selection.
        if (adapter.getSelected() != null) {
            context.startActivity(new Intent(context, TextTemplateActivity.class));
        } else {
            Toast.makeText(context, "请先选择一个需要编辑的模板", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void openNewTemplate(Context context) {
        // 新建模板。
        context.startActivity(new Intent(context, TextTemplateActivity.class));
    }

    /**
     * 设置接口回调函数。
     */
    public void setCallback(TemplateCallback listener) {
        callback = listener;
    }

    /**
     * 设置面板参数。
     *
     * @param list     待显示的项目列表
     * @param key      清除历史记录时使用的键值。
     * @param allowSel 是否启用选择模式。
     */
    public void setTemplates(List<KeyValuePair> list, String key, boolean allowSel) {
        // This key is the history key used by clearHistory, separate from the field key given to
        // the constructor.
        templates = list;
        templateKey = key;
        allowSelect = allowSel;
        refreshList();
    }

    @Override
    public boolean onSelect(KeyValuePair code) {
        // In select mode a tap runs onConfirm right away, so the callback gets the value at once;
        // this method always returns false.
        if (allowSelect) {
            // 选择模式直接结束当前页面。
            onConfirm();
        }
        return false;
    }

    @Override
    protected int getPanelHeight(DisplayMetrics metrics) {
        // The height comes from a dimension resource, not from the display metrics passed in.
        return (int) getContext().getResources().getDimension(R.dimen.template_input_panel_height);
    }

    /**
     * 单项选择后模板处理函数。
     */
    public interface TemplateCallback {
        /**
         * 取消按钮按下后调用。
         * @param key 字段Key值。
         * @param value 模板的内容。
         * @return true：不隐藏本面板。
         */
        boolean onValidate(String key, String value);
        /**
         * 确认按钮按下后调用。
         *
         * @param key     字段Key值。
         * @param value 用户选中的模板值。
         * @return true：不隐藏本面板。
         */
        boolean onConfirm(String key, String value);
    }
}
