/*
 * Renders one list of header titles as fixed-height text cells that reuse the grid's view holder
 * and styling, so a header row can sit above a GridAdapter table.
 */
package com.lorvetec.common.excel.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.excel.config.TextStyle;

import java.util.List;

/**
 * 表头行：每个标题一个单元格
 */
public class TableCellAdapter extends RecyclerView.Adapter<GridAdapter.GridViewHolder> {

    private final Context context;
    private final List<String> titles;

    public TableCellAdapter(Context context, List<String> titles) {
        this.context = context;
        this.titles = titles;
    }

    @Override
    public GridAdapter.GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView cell = new TextView(context);
        int height = (int) (48f * context.getResources().getDisplayMetrics().density);
        cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // A single line with an ellipsis at the end keeps every header cell at the 48dp height,
        // however long its title is.
        cell.setSingleLine(true);
        cell.setEllipsize(TextUtils.TruncateAt.END);
        GridAdapter.applyStyle(cell, TextStyle.DEFAULT);
        return new GridAdapter.GridViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(GridAdapter.GridViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(titles.get(position));
    }

    @Override
    public int getItemCount() {
        // The titles list is held by reference, so the count follows its current size.
        return titles.size();
    }
}
