/*
 * Builds the category option tree from a DynamicCellListener provider instead of loading it
 * through the inherited dictionary loader. bindCategory stores the raw value and the provider,
 * builds the tree with loadOptions, and only then calls setValue so the label resolves against the
 * new tree. The provider must be set before loadOptions runs, because loadOptions calls it
 * directly. A confirmed choice goes to the provider's checkField on the view's message queue
 * rather than being written back through setValue.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.graphics.Color;

import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.dialog.MultipleChoicePanel;
import com.lorvetec.common.query.callback.FormView;
import com.lorvetec.common.form.LabelItem;
import com.lorvetec.common.view.BlockingProgressDialog;
import com.calvira.dradavo.util.ListUtils;

import java.util.List;

/**
 * 模板分类Cell组件
 * 该组件只用于选择模板分类
 */
public class CategoryCellView extends DictCellView {

    /**
     * Supplies both the option list and the checks run on a confirmed choice. It is null until
     * bindCategory runs.
     */
    private DynamicCellListener categoryProvider;

    public CategoryCellView(Context context, int itemVisiblity, int theme) {
        super(context, itemVisiblity, theme);
    }

    @Override
    public MultipleChoicePanel.MultipleChoiceListener getSelectListen() {
        // Returns categoryListener in place of the base class's dictionary listener.
        return categoryListener;
    }

    public void bindCategory(String value, FormView formView, DynamicCellListener provider) {
        this.value = value;
        this.categoryProvider = provider;
        loadOptions(false);
        setValue(value);
        // A red hint colour marks the category as unset whenever the text is empty.
        valueView.setHintTextColor(Color.RED);
    }

    @Override
    protected void loadOptions(boolean forceLoad) {
        // Replaces the inherited asynchronous load. The tree is built synchronously, so the
        // dictionary is complete when loadOptions returns.
        CodeTree tree = new CodeTree("类别");
        boolean canCreate = categoryProvider.canImportTemplate();
        // The 新建数据分类 entry is added first, and only when the provider allows importing a template.
        // Its code doubles as a sentinel in onConfirm.
        if (canCreate) {
            CodeNode codeNode = new CodeNode("新建数据分类", "新建数据分类");
            tree.addNode(codeNode);
        }
        List<LabelItem> items = categoryProvider.getSplitCells(getContext());
        // A null or empty item list leaves only the optional 新建数据分类 entry, or an empty tree.
        if (!ListUtils.isEmpty(items)) {
            for (LabelItem item : items) {
                CodeNode codeNode = new CodeNode(item.getName(), item.getLabel());
                tree.addNode(codeNode);
            }
        }
        dictionary = tree;
    }


    private MultipleChoicePanel.MultipleChoiceListener categoryListener = new MultipleChoicePanel.MultipleChoiceListener() {

        @Override
        public boolean onValidate(String fieldname, List<CodeNode> nodes) {
            return false;
        }

        @Override
        public boolean onConfirm(String fieldname, final List<CodeNode> nodeList) {
            if (ListUtils.isEmpty(nodeList)) {
                return false;
            }

            final CodeNode codeNode = nodeList.get(0);

            if (codeNode == null) {
                return false;
            }

            // Choosing the 新建数据分类 sentinel skips the blocking "切换模板中" dialog. Any other category
            // keeps it on screen until the posted work finishes.
            final BlockingProgressDialog dialog = codeNode.getCode().equals("新建数据分类") ? null :
                    new BlockingProgressDialog(getContext(), "切换模板中");
            if (dialog != null) {
                dialog.show();
            }
            // Posting defers checkField to the view's message queue, so the dialog is shown before
            // the template switch runs.
            post(new Runnable() {
                @Override
                public void run() {
                    if (codeNode == null) {
                        categoryProvider.checkField(getContext(), "");
                        setText("");
                    } else {
                        // checkField returning true means the provider cleared the field, so the
                        // label is left alone. Otherwise only the displayed name changes, and the
                        // stored value field keeps its previous code.
                        boolean clear = categoryProvider.checkField(getContext(), codeNode.getCode());
                        if (!clear) {
                            setText(codeNode.getName());
                        }
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            return false;
        }

        @Override
        public void onBeforeConfirm() {
            // Re-enables the presenter before the panel confirms. onCancel reads that flag back.
            if (presenter != null) {
                presenter.setEnabled(true);
            }
        }

        @Override
        public boolean onCancel() {
            return presenter != null ? presenter.isEnabled() : false;
        }
    };
}
