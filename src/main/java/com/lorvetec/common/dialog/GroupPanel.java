/*
 * Drives a cascading dictionary picker in which each ListCell in levels gets a tab. Picking a node
 * stores it in that level's cell, clears every deeper cell and moves on to the next level. Items
 * for a level are fetched through the FieldResolver with a GroupPanelLoadCallback, and a result is
 * applied only if its callback is still currentLoad. The caller's ListCell objects are changed in
 * place, and confirm, cancel and dismissal report that same list to the GroupSelectListener.
 * Setting the listener starts loading level 0, so the loader should be set first.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lorvetec.common.R;
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.adapter.SingleChoiceAdapter;
import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.ListCell;
import com.lorvetec.common.model.RecordModel;
import com.calvira.dradavo.listener.TabSelectedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupPanel<T> extends BasePanel implements ItemSelectListener {
    /**
     * Index of the level whose items are shown; set by selectLevel only within range.
     */
    private int currentIndex = 0;

    private final TabLayout tabLayout;
    private List<ListCell> levels = new ArrayList<>();
    private FieldResolver loader;
    private final TextView errorView;
    final RecyclerView recyclerView;
    final View progressBar;

    private RecordModel params;
    private SingleChoiceAdapter adapter;
    private GroupSelectListener listener;
    /**
     * The load whose result belongs to the level shown; results of earlier loads are dropped.
     */
    GroupPanelLoadCallback currentLoad;

    /**
     * Only selection matters; refreshTabs detaches this listener while rebuilding, so adding a
     * checked tab does not trigger a reload.
     */
    private TabSelectedListener tabListener = new TabSelectedListener() {
        @Override
        public void onTabSelectedTry(TabLayout.Tab tab) {
            selectLevel(tab.getPosition());
        }

        @Override
        public void onTabReselectedTry(TabLayout.Tab tab) {

        }

        @Override
        public void onTabUnselectedTry(TabLayout.Tab tab) {

        }
    };

    public GroupPanel(Context context, List<ListCell> levels, RecordModel params, String title) {
        super(context);
        this.levels = levels;
        this.params = params;
        setTitleText(title);
        confirmButton.setVisibility(View.VISIBLE);
        tabLayout = findViewById(R.id.tl_table_layout_base_grou_panel);
        progressBar = findViewById(R.id.progress_bar);

        tabLayout.addOnTabSelectedListener(tabListener);
        refreshTabs();
        recyclerView = findViewById(R.id.lv_list_view_multiple_choice_panel);
        errorView = findViewById(R.id.tv_show_error_group_panel_layout);
        int columns = getColumnCount();
        GridLayoutManager layoutManager = new GridLayoutManager(context, columns);
        recyclerView.addItemDecoration(new ItemSpacingDecoration(context));
        recyclerView.setLayoutManager(layoutManager);
        findViewById(R.id.btn_clear_base_grou_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear empties every level and restarts at the first one, reloading its items.
                for (int i = 0; i < levels.size(); i++) {
                    levels.get(i).setValueModel((CodeNode) null);
                }

                currentIndex = 0;
                refreshTabs();
                selectLevel(currentIndex);
            }
        });
    }

    /**
     * Hides the list and shows the message; the load result runnables call it too.
     */
    final void showError(String message) {
        recyclerView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(message);
    }

    private void clearLevelData() {
        for (ListCell level : levels) {
            level.restoreSnapshot();
        }
    }

    private int getColumnCount() {
        Resources resources = getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // One column per 200 dp of width, with at least 2: 1080 px at density 3 gives 1080 / 600 =
        // 1, raised to 2, while 2560 px at density 2 gives 6.
        int targetWidth = (int) (200 * dm.density);
        return Math.max(2, dm.widthPixels / targetWidth);
    }

    private void refreshTabs() {
        tabLayout.removeOnTabSelectedListener(tabListener);
        tabLayout.removeAllTabs();
        for (int i = 0; i < levels.size(); i++) {
            ListCell level = levels.get(i);
            boolean checked = currentIndex == i;
            TabLayout.Tab tab = tabLayout.newTab();
            // Tabs show the chosen value, or the level title when it is empty; only the tab at
            // currentIndex is added as selected.
            tab.setText(level.isValueEmpty() ? level.getTitle() : level.getValueString());
            tabLayout.addTab(tab, checked);
        }
        tabLayout.addOnTabSelectedListener(tabListener);
    }
    @Override
    public boolean onConfirm() {
        // i stops at the first level with an empty value, or at levels.size() when every level is
        // filled.
        int i = 0;
        for (; i < levels.size(); i++) {
            ListCell level = levels.get(i);
            String valueString = level.getValueString();
            if (TextUtils.isEmpty(valueString)) {
                break;
            }
        }

        // A partial prefix is rejected: with three levels and the first two filled, i is 2 and the
        // toast names the third level. Both an empty selection (i = 0) and a full one pass.
        if (i > 0 && i != levels.size()) {
            FormCell listCell = levels.get(i);
            Toast.makeText(getContext(), "级联字典：请选择" + listCell.getTitle() + "相关的字典项。", Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        if (listener != null) {
            // A false return from onConfirmLevels closes the panel and true keeps it open;
            // dismissManually stops onPanelDismissed from also reporting a cancel.
            if (!listener.onConfirmLevels(levels)) {
                this.dismissManually();
                return true;
            }
            return false;
        }

        this.dismissManually();
        return true;

    }

    @Override
    public void onNext() {
        listener.onNextRequest();
        // onCompleted follows only when onConfirm closed the panel.
        if (onConfirm()) {
            listener.onCompleted();
        }
    }

    @Override
    public void show() {
        super.show();
        // Runs restoreSnapshot on every level after the dialog is shown.
        clearLevelData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_base_group_panel_layout;
    }

    @Override
    protected boolean onCancelClicked() {
        // Cancel is reported here, and the manual dismissal keeps onPanelDismissed from reporting
        // it again.
        listener.onCancelLevels(levels);
        this.dismissManually();
        return true;
    }

    public void setLoader(FieldResolver loader) {
        this.loader = loader;
    }

    /**
     * Adapter callback for a tapped node; every path returns false.
     */
    @Override
    public boolean onItemSelected(CodeNode node, boolean selected) {
        // 重新选择了一个节点
        // 1 设置node的值
        // 2 更新后续可见的选择项（tabLayout)
        // 3 清除所有更下一级的值

        ListCell level = levels.get(currentIndex);
        CodeNode level1 = selected ? node : null;
        level.setValueModel(level1);

        if (selected) {
            // 更新当前层级Tab的标题
            tabLayout.getTabAt(currentIndex).setText(node.toString());
            // With three levels at index 0, the pick is stored in level 0, levels 1 and 2 are
            // cleared, the listener is told and index 1 is then loaded. At the last level the
            // method returns after notifying, without advancing.
            for (int i = currentIndex + 1; i < levels.size(); i++) {
                ListCell nextLayer = levels.get(i);
                nextLayer.setValueModel((CodeNode) null);
            }
            refreshTabs();
            if (listener != null) {
                listener.onLevelSelected(level, levels);
            }
            if (currentIndex + 1 == levels.size()) {
                return false;
            }
            // 选择下一个层级
            currentIndex++;
        } else {
            // Deselecting clears the current level and every deeper one but stays on the same
            // level.
            for (int i = currentIndex; i < levels.size(); i++) {
                ListCell nextLayer = levels.get(i);
                nextLayer.setValueModel((CodeNode) null);
            }
            refreshTabs();
            return false;
        }
        // 刷新标题
        refreshTabs();

        // 选择一个节点 -> 切换到下一层级
        selectLevel(currentIndex);
        return false;
    }

    public void setListener(GroupSelectListener listener) {
        this.listener = listener;
        if (listener != null) {
            // Selecting level 0 loads its items, which needs the loader to be set already.
            selectLevel(0);
        }
    }

    /**
     * 绘制选择列表
     */
    private void selectLevel(int i) {
        if (i >= levels.size()) {
            return;
        }
        currentIndex = i;
        // Clearing currentLoad makes any result still in flight for the previous level be
        // discarded.
        currentLoad = null;
        // A level is shown only when all earlier levels hold a value; otherwise an error names the
        // first empty one and nothing is loaded.
        for (int j = 0; j < currentIndex; j++) {
            ListCell listCell = levels.get(j);
            if (listCell.isValueEmpty()) {
                String text = "请先选择" + listCell.getTitle();
                showError(text);
                return;
            }
        }
        ListCell level = levels.get(i);
        errorView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter = new SingleChoiceAdapter(getContext());
        adapter.setListener(GroupPanel.this);
        // The new adapter starts with the level's current value, if any, so it appears before the
        // load completes.
        adapter.setItems(level.isValueEmpty() ? new ArrayList<CodeNode>() : new ArrayList<CodeNode>(Collections.singletonList(level.getValueModel())));
        recyclerView.setAdapter(adapter);
        loadLevel(level, params);
    }

    void bindTree(CodeTree tree) {
        // Replaces the adapter items with the tree's nodes; GroupPanelLoadSuccess calls it on the
        // view's thread.
        adapter.setItems(tree.getNodes());
        adapter.notifyDataSetChanged();
    }

    void loadLevel(ListCell level, RecordModel record) {
        // Without a loader nothing is fetched, and the list keeps only the seed items.
        if (loader == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Each request gets a new callback, which becomes the only one whose result is applied.
        currentLoad = new GroupPanelLoadCallback(this, level, record);
        loader.resolve(level, record, currentLoad);
    }

    @Override
    protected int getPanelHeight(DisplayMetrics metrics) {
        // Half the screen height without the base clamp, e.g. 960 px on a 1920 px screen.
        return metrics.heightPixels / 2;
    }

    @Override
    protected void onPanelDismissed() {
        super.onPanelDismissed();
        // A back press or a touch outside counts as a cancel; manual dismissals have already
        // reported their outcome.
        if (!manualDismiss) {
            listener.onCancelLevels(levels);
        }
    }

    public interface GroupSelectListener {
        boolean onConfirmLevels(List<ListCell> sources);

        boolean onCancelLevels(List<ListCell> sources);

        void onNextRequest();

        boolean onCompleted();

        boolean onLevelSelected(ListCell level, List<ListCell> sources);
    }
}
