/*
 * Quick-entry dialog that lists earlier inputs in a grid, with the caller's own items first and
 * then entries stored by InputHistory under a history key. Picking an item records it as pending
 * text. When confirmOnSelect is false the confirm button is hidden and a pick confirms at once;
 * otherwise the pick waits for the confirm button. The clear button deletes the stored entries and
 * redraws, and the listener is consulted on confirm, deletion and clearing.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.adapter.FilterChoiceAdapter;

import java.util.ArrayList;
import java.util.List;

public class HistoryInputPanel extends BasePanel implements FilterChoiceAdapter.FilterChoiceListener {
    private final RecyclerView listView;
    private boolean confirmOnSelect = false;
    private HistoryInputListener listener;
    private String panelKey;
    private FilterChoiceAdapter historyAdapter;
    private List<String> historyItems;
    private String historyKey;
    private String pendingText;

    public HistoryInputPanel(Context context, String panelKey, String panelTitle, boolean confirmOnSelect) {
        super(context);
        this.confirmOnSelect = confirmOnSelect;
        if (!confirmOnSelect) {
            confirmButton.setVisibility(View.GONE);
        }
        this.panelKey = panelKey;
        setTitleText("快速录入（" + panelTitle + "）");

        listView = findViewById(R.id.lv_list_view_multiple_choice_panel);
        final View clearButton = findViewById(R.id.im_btn_clear_history_input_panel);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(context, getSpanCount(context));
        listView.addItemDecoration(new ItemSpacingDecoration(context));
        listView.setLayoutManager(gridLayoutManager);
        historyAdapter = new FilterChoiceAdapter(context, confirmOnSelect);
        historyAdapter.setFilterListener(this);
        listView.setAdapter(historyAdapter);
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClearHistory();
                }
            });
        }
    }

    public static int getSpanCount(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Uses one column per 200 dp of screen width, with at least two. For example, 1080 px at
        // density 2.75 is about 392 dp, which gives 1 and is raised to 2; 1600 px at density 1
        // gives 8.
        return Math.max(2, (int) (dm.widthPixels / dm.density / 200.0f));
    }

    private void onClearHistory() {
        // Only the stored file is removed; the items passed to setHistory remain and refreshList
        // shows them again.
        InputHistory.getInstance().clearHistory(historyKey);
        refreshList();
        if (listener != null) {
            listener.onHistoryCleared();
        }
    }

    private void refreshList() {
        List<String> allItems = mergeHistory(historyItems, historyKey);
        historyAdapter.setItems(allItems);
        historyAdapter.refresh();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_history_input_panel_layout;
    }

    @Override
    public boolean onConfirm() {
        if (listener != null) {
            // A false answer from the listener closes the panel, and true keeps it open.
            // pendingText is null if nothing has been picked.
            if (!listener.onConfirm(panelKey, pendingText)) {
                dismiss();
                return true;
            }
            return false;
        }
        dismiss();
        return true;
    }

    public void setListener(HistoryInputListener listener) {
        this.listener = listener;
    }

    /**
     * The adapter is filled only here and after clearing, so this must be called before the list
     * shows anything.
     */
    public void setHistory(List<String> historyItems, String historyKey) {
        this.historyItems = historyItems;
        this.historyKey = historyKey;
        refreshList();
    }

    public static List<String> mergeHistory(List<String> historyItems, String historyKey) {
        final List<String> historyFileItems = InputHistory.getInstance().loadHistory(historyKey);
        return mergeLists(historyItems, historyFileItems);
    }

    /**
     * Caller items keep their order and any duplicates among them, and stored items are appended
     * only if not already present, so [a, b] with [b, c] gives [a, b, c]. A null list counts as
     * empty.
     */
    private static List<String> mergeLists(List<String> historyItems, List<String> historyFileItems) {
        final List<String> allItems = new ArrayList<>();
        if (historyItems != null) {
            for (int i = 0; i < historyItems.size(); i++) {
                allItems.add(historyItems.get(i));
            }
        }
        if (historyFileItems != null) {
            for (int i = 0; i < historyFileItems.size(); i++) {
                String item = historyFileItems.get(i);
                if (!allItems.contains(item)) {
                    allItems.add(item);
                }
            }
        }
        return allItems;
    }

    @Override
    public boolean onChanged(String text) {
        // Always returns false, and each pick replaces the pending text.
        pendingText = text;
        if (!confirmOnSelect) {
            onConfirm();
        }
        return false;
    }

    @Override
    public boolean interceptChange(String text) {
        // Deleting an entry is left to the listener's onDelete; with no listener the answer is
        // false.
        return listener != null ? listener.onDelete(panelKey, text) : false;
    }


    /**
     * 监听面板的接口。
     */
    public interface HistoryInputListener {
        boolean onConfirm(String panelKey, String label);

        void onHistoryCleared();

        boolean onDelete(String panelKey, String label);
    }

}
