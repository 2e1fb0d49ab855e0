/*
 * A RecyclerView adapter with one row per attachment category from AdjunctSelector. Each row's
 * views are built in code: a title above a nested grid RecyclerView. Binding looks up the
 * category's files by code in the adjunct file map and sets the title to the category name with a
 * count. It also gives each grid a new AdjunctManagerAdapter that shares the selector and the
 * action listener.
 */
package com.lorvetec.common.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctGroup;
import com.lorvetec.common.selection.AdjunctSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 附件列表：每个附件分类一行，行内以网格显示该分类的附件；管理模式下可勾选
 */
public class AdjunctListAdapter extends RecyclerView.Adapter<AdjunctListAdapter.GroupViewHolder> {

    private final Context context;
    private final AdjunctSelector selectionModel;
    private final int spanCount;
    private final boolean readonly;
    /**
     * The listener is passed to each grid adapter at bind time, so rows bound before setListener
     * keep the listener they had.
     */
    private AdjunctGridAdapter.AdjunctActionListener listener;

    public AdjunctListAdapter(Context context, AdjunctSelector selectionModel, int spanCount, boolean readonly) {
        this.context = context;
        this.selectionModel = selectionModel;
        this.spanCount = spanCount;
        this.readonly = readonly;
    }

    public void setListener(AdjunctGridAdapter.AdjunctActionListener listener) {
        this.listener = listener;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 8dp converted to pixels: at density 3 this is 24px.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        TextView title = new TextView(context);
        title.setPadding(padding, padding, padding, padding);
        title.setTextColor(Color.DKGRAY);
        layout.addView(title);
        RecyclerView grid = new RecyclerView(context);
        // The span count is raised to at least 1, because GridLayoutManager throws on a span count
        // below 1.
        grid.setLayoutManager(new GridLayoutManager(context, Math.max(1, spanCount)));
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GroupViewHolder(layout, title, grid);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        AdjunctGroup.AdjunctItem item = selectionModel.getItem(position);
        List<AdjunctFileInfo> files = null;
        // A null map, or no entry for the category code, leaves files empty, and the title then
        // shows a count of 0.
        Map<String, List<AdjunctFileInfo>> map = selectionModel.getModel().getAdjunctModel().getFileMap();
        if (map != null) {
            files = map.get(item.getCode());
        }
        if (files == null) {
            files = new ArrayList<>();
        }
        // For example, a category named Photos with 3 files is titled "Photos（3）".
        holder.title.setText(item.getName() + "（" + files.size() + "）");
        // A new grid adapter is created on every bind. The last flag is true only when the list is
        // editable and the selector reports all items selected.
        AdjunctManagerAdapter gridAdapter = new AdjunctManagerAdapter(context, 0, selectionModel,
                false, !readonly && selectionModel.getAllSelected());
        gridAdapter.setItems(files);
        gridAdapter.setActionListener(listener);
        holder.grid.setAdapter(gridAdapter);
    }

    @Override
    public int getItemCount() {
        // The row count comes from the selector.
        return selectionModel.getItemCount();
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final RecyclerView grid;

        GroupViewHolder(LinearLayout itemView, TextView title, RecyclerView grid) {
            super(itemView);
            this.title = title;
            this.grid = grid;
        }
    }
}
