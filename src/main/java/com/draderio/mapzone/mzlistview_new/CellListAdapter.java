/*
 * Adapts a CellGrid into ListView rows. getView fetches a row's CellSpan list, builds or reuses a
 * LinearLayout of cell views through buildRow, and then bindRow fills each cell through the
 * subclass hooks createView, bindCell and updateCell. Each row layout carries a RowHolder tag that
 * maps its cells to their views, and the holders array records which holder is bound to which list
 * position. Cell sizes come from the grid: a width of zero or more is used as pixels, and a
 * negative width becomes a layout weight. Loads reported by the text provider refresh the list
 * only after register() has been called.
 */
package com.draderio.mapzone.mzlistview_new;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.draderio.grid.CellStyle;
import com.draderio.grid.CellViewFactory;
import com.draderio.mapzone.mzlistview_new.form.CellTextProvider;
import com.draderio.mapzone.swipelistview.SwipeMenuLayout;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 网格适配器
 */
public abstract class CellListAdapter extends BaseAdapter implements CellValueHandler.OnLoadListener {
    protected CellGrid dataSource;
    protected CellTextProvider textProvider;
    protected CellStyle labelStyle;
    protected CellStyle valueStyle;
    protected SparseArray<RowHolder> holders;
    protected int backgroundColor;
    protected int padding;
    protected int rowHeight;
    protected int cellColor;
    protected int cellPadding;
    protected Context context;
    private boolean swipeable;

    /**
     * Pixel sizes are derived from dp via the display density, e.g. density 2.0 gives padding 2,
     * rowHeight 96 and cellPadding 12.
     */
    public CellListAdapter(Context context, CellGrid dataSource,
            CellTextProvider textProvider) {
        // The holders array must exist before getView runs, because every bound row registers its
        // holder here.
        this.holders = new SparseArray<RowHolder>();
        this.swipeable = false;
        this.context = context;
        this.setDataSource(dataSource);
        this.setTextProvider(textProvider);
        Resources res = context.getResources();
        this.labelStyle = new CellStyle(16, 0xff000000, Gravity.CENTER, false);
        this.valueStyle = new CellStyle(16, 0xff000000, Gravity.CENTER, false);
        float density = res.getDisplayMetrics().density;
        this.backgroundColor = 0xffcccccc;
        this.padding = (int) Math.floor(density * 1.f);
        this.rowHeight = (int) Math.floor(density * 48.f);
        this.cellColor = 0xFFFFFFFF;
        this.cellPadding = (int) Math.floor(density * 6.f);
    }

    public void setDataSource(CellGrid dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * A width of -2 gives width 0 and weight 2, so the cell shares the row's leftover space; a
     * width of 120 fixes the cell at 120 px. The left margin leaves a gap through which the row's
     * background color shows.
     */
    public LayoutParams buildCellParams(CellSpan cell) {
        int w = dataSource.getSpanWidth(cell);
        int h = dataSource.getSpanHeight(cell);
        LayoutParams params = null;
        if (w >= 0) {
            params = new LayoutParams(w, h);
        } else {
            params = new LayoutParams(0, h);
            params.weight = w * -1;
        }
        params.setMargins(padding, 0, 0, 0);
        return params;
    }

    public CellGrid getDataSource() {
        return dataSource;
    }

    public CellTextProvider getTextProvider() {
        return textProvider;
    }

    @Override
    public int getCount() {
        // There is one list item per grid row.
        return dataSource.getRowCount();
    }

    @Override
    public Object getItem(int position) {
        // The position itself serves as the item, since rows are read from the grid on demand.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 视图缓存：复用的行视图在单元格数量不同时重建，
     * holder按行位置登记，复用时先移除旧位置的登记
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            List<CellSpan> cells = dataSource.getRow(position);
            if (view == null) {
                view = buildRow((ViewGroup) null, cells, parent);
            } else {
                RowHolder holder = (RowHolder) view.getTag();
                // A recycled row is reused only when its holder's view count matches this row's
                // cell count; otherwise the same layout is cleared and rebuilt.
                if (holder.getViewCount() != cells.size()) {
                    view = buildRow((ViewGroup) view, cells, parent);
                }
            }
            RowHolder holder = (RowHolder) view.getTag();
            bindRow(view, cells);
            // The holder is dropped from its old position before it is registered under the new
            // one, so a recycled holder is not found under the row it used to show. A new holder
            // starts at -1, and removing a missing key from a SparseArray does nothing.
            int oldPosition = holder.getPosition();
            holders.remove(oldPosition);
            holder.setPosition(position);
            holders.put(position, holder);
            // When swipeable is set, a new SwipeMenuLayout wrapper is created on every call around
            // the bound row and the optional back view.
            if (swipeable) {
                SwipeMenuLayout sl = new SwipeMenuLayout(context);
                sl.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                sl.setViews(view, getSwipeBackView());
                return sl;
            }
        } catch (Exception ex) {
            // Any failure is printed, and the method then returns whatever view it holds at that
            // point.
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * Each cell is cloned so that callers can change the list without touching the grid. An empty
     * grid gives an empty list, and fillRow then builds no header cells.
     */
    public List<CellSpan> getFirstRowCopy() {
        if (dataSource.getRowCount() > 0) {
            return copyCells(dataSource.getRow(0));
        } else {
            return new ArrayList<CellSpan>();
        }
    }

    /**
     * Call this after the provider is set, because setTextProvider does not re-register the
     * listener on a new provider.
     */
    public void register() {
        textProvider.setLoadListener(this);
    }

    public void setTextProvider(CellTextProvider textProvider) {
        this.textProvider = textProvider;
    }

    protected View getCachedView(CellSpan cell) {
        // Holders are looked up by the cell's column start value. The method returns null when no
        // holder is registered under that key.
        RowHolder holder = this.holders.get(cell.getColStart());
        if (holder != null) {
            return holder.getView(cell);
        }
        return null;
    }

    protected String getCellText(CellSpan cell) {
        return textProvider.getFormattedValue(cell);
    }

    /**
     * convertView从ListView选出来的View
     * layout用于承载view的容器
     */
    public ViewGroup buildRow(ViewGroup layout, List<CellSpan> cells,
            ViewGroup parent) {
        // A new layout fills the width, wraps its height and pads its right edge by padding. A
        // reused layout is emptied with removeAllViewsInLayout instead.
        if (layout == null) {
            layout = new LinearLayout(context);
            layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            layout.setPadding(0, 0, padding, 0);
        } else {
            layout.removeAllViewsInLayout();
        }
        layout.setBackgroundColor(backgroundColor);
        // A fresh holder replaces the layout's old tag, so the view mappings from the previous
        // build are discarded.
        RowHolder holder = new RowHolder();
        if (null != cells && cells.size() > 0) {
            for (int i = 0; i < cells.size(); i++) {
                CellSpan cell = cells.get(i);
                View view = createView(cell);
                // Tagging each view with its CellSpan lets click handling and selection code
                // recover the cell from the view.
                view.setTag(cell);
                layout.addView(view, buildCellParams(cell));
                holder.putView(cell, view);
            }
        }
        layout.setTag(holder);
        return layout;
    }

    public String getText(int row, int col) {
        return textProvider.getText(row, col);
    }

    public void bindRow(View view, List<CellSpan> cells) {
        // In swipe mode the view is the wrapper, so its content view, which holds the RowHolder
        // tag, is unwrapped first.
        if (this.swipeable) {
            SwipeMenuLayout layout = (SwipeMenuLayout) view;
            layout.relayout();
            view = layout.getContentView();
        }
        RowHolder holder = (RowHolder) view.getTag();
        for (CellSpan cell : cells) {
            View view2 = holder.getView(cell);
            // Views are re-tagged with the current cell because a recycled view may still carry a
            // cell from another row. bindCell runs before updateCell because FormCellAdapter
            // chooses a background from the text that bindCell has just set.
            view2.setTag(cell);
            bindCell(view2, cell);
            updateCell(view2, cell);
        }
    }

    /**
     * This follows the same width rule as buildCellParams but reads the column width and always
     * fills the row height.
     */
    public LayoutParams buildValueParams(int row, int column) {
        int w = dataSource.getColumnWidth(column);
        LayoutParams params = null;
        if (w >= 0) {
            params = new LayoutParams(w, LayoutParams.MATCH_PARENT);
        } else {
            params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = w * -1;
        }
        params.setMargins(padding, 0, 0, 0);
        return params;
    }

    protected void setCellValue(CellSpan cell, String value) {
        textProvider.saveValue(cell, value);
    }

    /**
     * 按首行单元格数量填充表头行
     */
    public void fillRow(LinearLayout layout, ViewClickListener clickListener) {
        // The header height is fixed to rowHeight, and the column count is taken from the size of
        // the first grid row.
        layout.getLayoutParams().height = rowHeight;
        fillCells(layout, 0, getFirstRowCopy().size(), clickListener);
    }

    public void fillCells(LinearLayout layout, int row, int columnCount,
            ViewClickListener clickListener) {
        // The layout is cleared first, so calling this again rebuilds the cells instead of
        // appending to them.
        layout.removeAllViews();
        layout.setBackgroundColor(backgroundColor);
        layout.setPadding(0, 0, padding, 0);
        for (int i = 0; i < columnCount; i++) {
            layout.addView(createCellView(row, i, labelStyle, clickListener));
        }
    }

    protected TextView createCellView(int row, int column, CellStyle style, ViewClickListener clickListener) {
        TextView view = CellViewFactory.createTextView(context, style);
        // A cellColor of -1 keeps the background that the factory gave the view.
        if (cellColor != -1) {
            view.setBackgroundColor(cellColor);
        }
        view.setPadding(cellPadding, 0, cellPadding, 0);
        LayoutParams params = buildValueParams(row, column);
        params.setMargins(padding, 0, 0, 0);
        view.setMaxLines(1);
        view.setText(getText(row, column));
        // The tag is the column index as an Integer, so a shared click listener can tell which
        // column was tapped.
        view.setTag(column);
        if (null != clickListener) {
            view.setOnClickListener(clickListener);
        }
        view.setLayoutParams(params);
        return view;
    }

    private List<CellSpan> copyCells(List<CellSpan> row) {
        List<CellSpan> row1 = new ArrayList<CellSpan>();
        for (CellSpan cellSpan : row) {
            CellSpan cell = cellSpan.clone();
            row1.add(cell);
        }
        return row1;
    }

    @Override
    public void onLoaded() {
        // When the provider reports loaded values, all visible rows are rebound.
        notifyDataSetChanged();
    }

    public double getDataWeight() {
        // Returns the grid's column count widened to a double.
        return dataSource.getColumns();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPadding() {
        return padding;
    }

    public abstract View createView(CellSpan cell);

    public abstract void bindCell(View view1, CellSpan cell);

    public abstract void updateCell(View view1, CellSpan cell);

    public View getSwipeBackView() {
        // The default null gives no back view to the swipe wrapper; subclasses override this to
        // supply one.
        return null;
    }

    /**
     * 行视图缓存
     */
    private class RowHolder {
        // 当前绑定的行位置
        private int position;
        // 单元格key到视图的映射
        private HashMap<String, View> viewsByKey;

        /**
         * A position of -1 means the holder is not yet bound to any list position.
         */
        public RowHolder() {
            this.position = -1;
            this.viewsByKey = new HashMap<String, View>();
        }

        private String keyOf(CellSpan cell) {
            // The map key is the cell's row start as a decimal string, so cells with the same row
            // start share one entry and the last one put replaces the earlier ones.
            return Integer.toString(cell.getRowStart());
        }

        public void putView(CellSpan cell, View view) {
            String key = keyOf(cell);
            this.viewsByKey.put(key, view);
        }

        public int getViewCount() {
            // This counts distinct keys in the map, not the number of putView calls.
            return this.viewsByKey.size();
        }

        public View getView(CellSpan cell) {
            String key = keyOf(cell);
            return this.viewsByKey.get(key);
        }

        public int getPosition() {
            return this.position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
