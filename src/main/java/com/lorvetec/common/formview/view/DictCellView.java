/*
 * Provides a dropdown-style form cell that stores a raw code in value and shows its label through
 * the CodeTree held in dictionary. bindData records the loader, filter and value, then loadOptions
 * resolves the tree asynchronously. On success it re-runs setValue on the UI thread and refreshes
 * an open panel, so the label switches from the raw code to the node text. A click opens a
 * MultipleChoicePanel preselected with the current code, or first asks for force-edit on
 * state-three cells. selectListener writes the chosen code back and clears error hints up the
 * owner chain.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.lorvetec.common.R;
import com.lorvetec.common.biz.UiTheme;
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.dialog.MultipleChoicePanel;
import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.excel.listener.ResultCallback;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.RecordModel;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述: 下拉风格的表单项
 * 注意如果要设置值必须调用 setValue()方法,否则值不会显示
 */
public class DictCellView extends CellView {
    /**
     * While this is null, or while a code is missing from the tree, formatValue shows the raw code
     * and getInitValue preselects nothing.
     */
    protected CodeTree dictionary;
    protected String value;
    /**
     * Holds the currently open panel so a late dictionary result can refresh its items. The
     * dismiss listener resets it to null.
     */
    private MultipleChoicePanel dialog;
    /**
     * When this is null, loadOptions only hides the error view and keeps the existing dictionary.
     */
    private FieldResolver dictLoader;
    private RecordModel filter;
    /**
     * Becomes true once resolve answers, whether it succeeded or failed.
     */
    private boolean dictLoaded;

    public DictCellView(Context context, int itemVisiblity, int theme) {
        super(context, itemVisiblity, theme);
        bindClick();
    }

    private List<CodeNode> getInitValue() {
        List<CodeNode> initValues = new ArrayList<>();
        // Returns an empty list when nothing is loaded, the value is empty, or the code is not in
        // the tree. Example: value "A1" with node "A1" in the tree yields [A1].
        if (dictionary == null || TextUtils.isEmpty(value)) return initValues;
        CodeNode codeNode = dictionary.getNodeByCode(value);
        if (codeNode != null) {
            initValues.add(codeNode);
        }
        return initValues;
    }

    private void bindClick() {
        findViewById(R.id.ll_content_cell_view_layout).setOnClickListener(clickListener);
    }

    @Override
    public void clearValue() {
        if (selectListener != null) {
            // Passing a null list makes onConfirm compute "" and call setValue(""). Clearing
            // therefore also runs the error-hint cleanup.
            selectListener.onConfirm(getDataKey(), null);
        }
    }

    @Override
    protected void onForceEdit() {
        showPicker();
    }

    /**
     * 控件点击事件
     */
    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View view) {
            // State-three cells must pass the force-edit dialog first. onForceEdit then opens the
            // same picker.
            if (cell.isStateThree()) {
                showForceEditDialog(view.getContext());
            } else {
                showPicker();
            }
        }
    };

    public MultipleChoicePanel.MultipleChoiceListener getSelectListen() {
        return selectListener;
    }

    /**
     * 选择字典事件回调
     */
    private MultipleChoicePanel.MultipleChoiceListener selectListener = new MultipleChoicePanel.MultipleChoiceListener() {

        @Override
        public boolean onValidate(String fieldname, List<CodeNode> nodes) {
            if (cellViewListener != null) {
                String code = "";
                // Validation sees only the first selected node. An empty or null selection is
                // checked as "".
                if (!ListUtils.isEmpty(nodes) && nodes.get(0) != null) {
                    code = nodes.get(0).getCode();
                }
                return cellViewListener.hasError(fieldname, code);
            }
            return false;
        }

        @Override
        public boolean onConfirm(String fieldname, List<CodeNode> nodeList) {

            String ret = "";
            if (!ListUtils.isEmpty(nodeList)) {
                CodeNode codeNode = nodeList.get(0);
                if (codeNode != null) {
                    ret = codeNode.getCode();
                }
            }
            setValue(ret);
            // 清除当前以及上级字段的错误提示
            if (cellViewListener != null && cellViewListener.isErrorHidden(fieldname, ret)) {
                // Runs only when the listener hides this field's error. Each ancestor is then
                // walked in turn and cleared with an empty value until an owner returns null.
                FormCell owner = cell.getOwner();
                while (owner != null) {
                    cellViewListener.isErrorHidden(owner.getDataKey(), "");
                    owner = owner.getOwner();
                }
            }

            return false;
        }

        @Override
        public void onBeforeConfirm() {
            presenter.setEnabled(true);
        }

        @Override
        public boolean onCancel() {
            return presenter.isEnabled();
        }
    };

    @Override
    public boolean showPicker() {
        if (cellViewListener != null) {
            // A true result from isCellValid stops the panel from opening, but showPicker still
            // reports true.
            boolean noValid = cellViewListener.isCellValid(this);
            if (noValid) return true;
        }
        if (UiTheme.enabled) {
            MzLog.logInfo(String.format("showPanel dataKey=%s  dictionary=%s", cell.getDataKey(), dictionary));
        }
        // A new panel is built on every call, and its items come from whatever dictionary is
        // loaded at that moment.
        dialog = new MultipleChoicePanel(getContext(), getDataKey(), getTitle(), false);
        dialog.setItems(dictionary, getInitValue());
        dialog.setHandler(selectListener);
        dialog.show();
        // Clearing the reference on dismiss keeps loadOptions from pushing items into a closed
        // panel.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                DictCellView.this.dialog = null;
                if (cellViewListener != null) {
                    cellViewListener.isReadOnly();
                }
            }
        });
        return true;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
        // Stores the raw code and displays its formatted label, so later dictionary loads can
        // re-format the same value.
        this.setText(formatValue(this.value));
    }

    /**
     * 格式化字典项
     *
     * @param rawValue 原始值
     */
    private String formatValue(String rawValue) {
        // Example: raw "A1" found in the tree shows that node's toString. An unknown code shows
        // "A1" unchanged, and null shows "".
        String ret = rawValue;
        if (!TextUtils.isEmpty(rawValue) && dictionary != null) {
            CodeNode node = dictionary.getNodeByCode(rawValue);
            if (node != null) {
                ret = node.toString();
            }
        }
        return ret == null ? "" : ret;
    }

    @Override
    protected int getDefaultHintRes(FormCell cell) {
        return R.string.cell_hint_dictionary;
    }

    @Override
    public int getType() {
        return 5;
    }

    protected void loadOptions(final boolean forceLoad) {
        errorView.setVisibility(View.GONE);
        if (dictLoader == null) return;
        // Dropping the old tree before resolving means the raw code shows until the new result
        // arrives.
        dictionary = null;

        // The callbacks may run off the UI thread, which is why view updates go through runOnUi.
        this.dictLoader.resolve(cell, filter, new ResultCallback<CodeTree>() {
            @Override
            public void onSuccess(CodeTree ret) {
                dictLoaded = true;
                dictionary = ret;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.setItems(dictionary, getInitValue());
                        }
                        // Re-applying the stored value turns a previously raw code into its label
                        // now that the tree exists.
                        setValue(value);
                    }
                });
            }

            @Override
            public void onError(final String error) {
                dictLoaded = true;
                // Load failures are shown only for forced loads. bindData passes false, so a
                // failed initial load stays silent.
                if (forceLoad) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            showError("【" + cell.getTitle() + "】" + "获取字典失败：" + error);
                        }
                    });
                }
            }
        });

    }


    /**
     * The order matters: fields are stored first because loadOptions reads dictLoader and filter.
     * setValue then shows the raw code until the asynchronous result re-formats it.
     */
    public void bindData(String value, FieldResolver dictLoader, RecordModel filter) {
        this.dictLoader = dictLoader;
        this.value = value;
        this.filter = filter;
        loadOptions(false);
        setValue(value);
    }

}
