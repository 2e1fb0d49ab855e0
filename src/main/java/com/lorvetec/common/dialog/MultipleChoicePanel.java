/*
 * Multi-select dialog over a CodeTree, shown either as an expandable tree of roots or as a flat
 * grid of leaves, each backed by its own adapter. The chosen items carry over when the view
 * switches: refreshList reads the selection from the adapter that held it and seeds the adapter
 * being shown. A search box filters nodes into the active adapter, and toggles switch the view
 * mode and code display. Confirm hands the selected nodes to a MultipleChoiceListener, whose
 * answer decides whether the panel closes. bindItems or setItems must supply the tree before the
 * dialog starts, since onStart redraws from it.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.adapter.MultipleChoiceAdapter;
import com.lorvetec.common.adapter.TreeAdapter;
import com.lorvetec.common.biz.UiTheme;
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;

import java.util.List;

/**
 * 给多选字段拉弹出的选值选项。
 */
public class MultipleChoicePanel extends BasePanel implements ItemSelectListener {
    private final RecyclerView listView;
    private LinearLayoutManager treeLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private final EditText searchInput;
    private MultipleChoiceListener listener;
    private String panelKey;
    private ImageView showCodeButton;
    private ImageView panelTypeButton;
    private boolean showCode;
    /**
     * The starting mode comes from UiTheme.enableAnimation; the field below copies it, because
     * field initializers run in declaration order.
     */
    private boolean treeMode = UiTheme.enableAnimation;
    /**
     * Whether the current selection is held by the tree adapter rather than the grid adapter.
     */
    private boolean selectionInTree = treeMode;

    private final MultipleChoiceAdapter gridAdapter;
    private TreeAdapter treeAdapter;
    private CodeTree itemSource;

    public MultipleChoicePanel(Context context, String panelKey, String panelTitle, boolean isTriStateMode) {
        super(context);
        this.panelKey = panelKey;
        setTitleText(panelTitle);

        showCodeButton = findViewById(R.id.iv_show_code);
        panelTypeButton = findViewById(R.id.iv_panel_type);
        listView = findViewById(R.id.lv_list_view_multiple_choice_panel);
        searchInput = findViewById(R.id.et_input_multiple_choice_panel);

        // A value of 1 hides the search row and both toggle buttons, so the panel stays in its
        // starting mode with no filtering.
        if (UiTheme.colorTransparent == 1) {
            final View searchLayout = findViewById(R.id.ll_search_layout_multiple_panel);
            if (searchLayout != null) {
                searchLayout.setVisibility(View.GONE);
            }
            showCodeButton.setVisibility(View.GONE);
            panelTypeButton.setVisibility(View.GONE);
        }
        treeLayoutManager = new LinearLayoutManager(context);
        gridLayoutManager = new GridLayoutManager(context, HistoryInputPanel.getSpanCount(context));

        listView.addItemDecoration(new ItemSpacingDecoration(context));
        // The grid is installed first whatever the mode; refreshList in onStart then applies the
        // real mode.
        listView.setLayoutManager(gridLayoutManager);

        gridAdapter = new MultipleChoiceAdapter(context, isTriStateMode);
        treeAdapter = new TreeAdapter(context, true, isTriStateMode);

        gridAdapter.setSelectionListener(this);
        treeAdapter.setListener(this);

        listView.setAdapter(gridAdapter);
        panelTypeButton.setOnClickListener(toggleClickListener);
        showCodeButton.setOnClickListener(toggleClickListener);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs over all nodes of the tree and replaces the active adapter's
                // items; with no tree bound, typing has no effect.
                String filter = s.toString();
                if (itemSource != null) {
                    List<CodeNode> filtered = CodeTree.filterNodes(itemSource.getNodes(), filter);
                    if (treeMode) {
                        treeAdapter.setItems(filtered);
                        treeAdapter.notifyDataSetChanged();
                    } else {
                        gridAdapter.setItems(filtered);
                        gridAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(clickListener);
    }

    private List<CodeNode> getSelectedItems() {
        return treeMode ? treeAdapter.getSelectedItems() : gridAdapter.getSelectedItems();
    }

    private void refreshList() {
        // Selection is read from the adapter named by selectionInTree before the flag is updated,
        // so after a mode toggle it comes from the previous adapter. itemSource must not be null
        // here.
        List<CodeNode> selectedItems = selectionInTree ? treeAdapter.getSelectedItems() : gridAdapter.getSelectedItems();
        selectionInTree = treeMode;
        if (treeMode) {
            listView.setLayoutManager(treeLayoutManager);
            // Items are reset to all roots or all leaves, so an earlier filter no longer applies
            // to the list even though its text remains in the box.
            treeAdapter.setItems(itemSource.findRoots());
            treeAdapter.setSelectedItems(selectedItems);
            listView.setAdapter(treeAdapter);
            treeAdapter.setShowCode(showCode);
            treeAdapter.notifyDataSetChanged();
        } else {
            listView.setLayoutManager(gridLayoutManager);
            gridAdapter.setItems(itemSource.getLeaves());
            gridAdapter.setSelectedItems(selectedItems);
            listView.setAdapter(gridAdapter);
            gridAdapter.setShowSubtitle(showCode);
            gridAdapter.notifyDataSetChanged();
        }
    }

    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_show_code) {
                // The code toggle reaches the tree adapter as setShowCode and the grid adapter as
                // setShowSubtitle.
                showCode = !showCode;
                refreshList();
            } else if (id == R.id.iv_panel_type) {
                treeMode = !treeMode;
                // The icon follows the new mode: ic_tree in tree mode and ic_pingpu in grid mode.
                if (treeMode) {
                    panelTypeButton.setImageResource(R.drawable.ic_tree);
                } else {
                    panelTypeButton.setImageResource(R.drawable.ic_pingpu);
                }
                refreshList();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.panel_multiple_choice_panel_layout;
    }

    public void setHandler(MultipleChoiceListener panelHandler){
        this.listener = panelHandler;
    }

    @Override
    protected void onOtherClick(View v) {
        if(v.getId() == R.id.btn_next){
            onNext();
        }
    }

    @Override
    public void onNext() {
        // Same order as in AutoGpsPanel: onBeforeConfirm, then confirm, and onCancel only when
        // confirm closed the panel.
        if (listener != null) {
            listener.onBeforeConfirm();
        }
        if (onConfirm()) {
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    // 对话框显示后回调
    @Override
    protected void onStart() {
        super.onStart();
        // Redraws on each start so the view matches the current mode and the bound tree.
        refreshList();
    }

    @Override
    public boolean onConfirm() {
        if (listener == null) {
            dismiss();
            return true;
        }
        //读取已选项
        List<CodeNode> items = getSelectedItems();

        //向外回调
        if (!listener.onConfirm(panelKey, items)) {
            dismiss();
            return true;
        }
        return false;
    }

    public void bindItems(CodeTree items, List<CodeNode> selectedItems) {
        itemSource = items;
        if (itemSource != null) {
            // Marks the adapter just filled as the holder of the selection, so the next
            // refreshList reads it from there. A null tree leaves the adapters untouched.
            selectionInTree = treeMode;
            if (treeMode) {
                treeAdapter.setItems(itemSource.findRoots());
                treeAdapter.setSelectedItems(selectedItems);
            } else {
                gridAdapter.setItems(itemSource.getLeaves());
                gridAdapter.setSelectedItems(selectedItems);
            }
        }
    }

    public void setItems(CodeTree items, List<CodeNode> selectedItems) {
        itemSource = items;
        // gridAdapter is assigned in the constructor, so only a null tree stops the bind.
        if (itemSource != null && gridAdapter != null) {
            bindItems(items, selectedItems);
        }
    }

    @Override
    public boolean onItemSelected(CodeNode node, boolean selected) {
        return false;
    }

    /**
     * 面板事件。
     */
    public interface MultipleChoiceListener {
        boolean onConfirm(String panelKey, List<CodeNode> items);

        boolean onCancel();

        void onBeforeConfirm();

        boolean onValidate(String panelKey, List<CodeNode> label);
    }
}
