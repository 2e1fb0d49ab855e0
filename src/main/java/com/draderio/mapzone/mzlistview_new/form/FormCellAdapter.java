/*
 * A concrete CellListAdapter for form grids. Cells are TextViews wired to a DefaultCellEditor's
 * click listener, and their text comes from the provider. updateCell chooses the background. With
 * a colors array, colors repeat by column and the selected cell gets a highlighted rounded border.
 * Without one, a state drawable is chosen from the span size, the flags and whether the text is
 * empty, and is cached by key. One ValueCell can be selected at a time. The setters for the
 * provider, state listener and click listener also update the editor.
 */
package com.draderio.mapzone.mzlistview_new.form;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.grid.CellViewFactory;
import com.draderio.mapzone.mzform.view.RoundRectBackgroundDrawable;
import com.draderio.mapzone.mzlistview_new.CellGrid;
import com.draderio.mapzone.mzlistview_new.CellListAdapter;
import com.draderio.mapzone.mzlistview_new.CellListener;
import com.draderio.mapzone.mzlistview_new.CellSpan;
import com.draderio.mapzone.mzlistview_new.MzListContract;

import java.util.HashMap;
import java.util.Map;

/**
 * 视图显示类
 *
 */
public class FormCellAdapter extends CellListAdapter {
    private RoundRectBackgroundDrawable highlightBorder;
    private ValueCell selected;
    protected boolean highlightSelected;
    private Map<String, Drawable> drawableCache;
    private CellListener stateProvider;
    protected MzListContract clickListener;
    private DefaultCellEditor editor;
    private SparseArray<Drawable> colorDrawables;
    private int[] colors;

    public FormCellAdapter(Context context, CellGrid dataSource, CellTextProvider textProvider) {
        // The super constructor calls the overridden setTextProvider before the editor exists,
        // which is why that override checks for null. At this point setEditor still forwards null
        // for the state listener and click listener.
        super(context, dataSource, textProvider);
        this.drawableCache = new HashMap<String, Drawable>();
        setEditor(new DefaultCellEditor(context, textProvider));
        this.colorDrawables = new SparseArray<Drawable>();
        initBorder();
    }

    private RoundRectBackgroundDrawable createBorder(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return new RoundRectBackgroundDrawable(0xffff4081, 0xffffffff, 1.0f * density,
                2.0f * density);
    }

    private void clearSelection() {
        // The highlight is reset only when the selected cell's view is still cached. selected is
        // cleared before updateCell so that the view is redrawn without the highlight.
        TextView view = (TextView) getCachedView(selected);
        if (null != view) {
            selected = null;
            CellSpan cell = (CellSpan) view.getTag();
            updateCell(view, cell);
        }
    }

    public void refreshCell(CellSpan cell) {
        // Rebinds the text and then the background of the cell's cached view.
        TextView view = (TextView) getCachedView(cell);
        bindCell(view, cell);
        updateCell(view, cell);
    }

    public void refreshText(CellSpan cell) {
        View cached = getCachedView(cell);
        // This updates only the text and does nothing when the cell has no cached view.
        if (null != cached) {
            TextView view = (TextView) cached;
            String text = textProvider.getFormattedValue(cell);
            view.setText(text);
        }
    }

    protected void initBorder() {
        highlightBorder = createBorder(context);
    }

    public void setEditor(DefaultCellEditor editor) {
        this.editor = editor;
        this.editor.setStateProvider(this.textProvider);
        this.editor.setListener(this.stateProvider);
        this.editor.setClickListener(clickListener);
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setClickListener(MzListContract clickListener) {
        this.clickListener = clickListener;
        if (this.editor != null) {
            this.editor.setClickListener(clickListener);
        }
    }

    public void setSelected(ValueCell cell) {
        if (null != this.selected) {
            clearSelection();
        }
        this.selected = cell;
    }

    @Override
    public void setTextProvider(CellTextProvider textProvider) {
        super.setTextProvider(textProvider);
        if (editor != null) {
            editor.setStateProvider(textProvider);
        }
    }

    public void setStateProvider(CellListener stateProvider) {
        this.stateProvider = stateProvider;
        if (editor != null) {
            editor.setListener(stateProvider);
        }
    }

    /**
     * 创建视图
     */
    @Override
    public View createView(CellSpan cell) {
        View view = CellViewFactory.createCellView(context, this.valueStyle, highlightSelected ? null : editor.clickListener);
        view.setPadding(cellPadding, 0, cellPadding, 0);
        return view;
    }

    /**
     * 绑定ui数据
     */
    @Override
    public void bindCell(View view, CellSpan cell) {
        TextView cellView = (TextView) view;
        String text = textProvider.getFormattedValue(cell);
        cellView.setText(text);
    }

    public Drawable getCellBackground(int w, int h, int flags, boolean primary) {
        // With w 100, h 48, flags 3 and primary true, the key is "48x10030". The drawable itself
        // is made from the flags and primary alone, so the size only separates the cache entries.
        String key = Integer.toString(h) + "x" + Integer.toString(w) + Integer.toString(flags) + Integer.toString(primary ? 0
                : 1);
        Drawable drawable = drawableCache.get(key);
        if (drawable == null) {
            drawable = CellViewFactory.createStateDrawable(flags, primary);
            drawableCache.put(key, drawable);
        }
        return drawable;
    }

    protected boolean isSelected(ValueCell cell) {
        // Matching uses ValueCell.equals, which compares only row start and column start.
        return selected != null && selected.equals(cell);
    }

    @Override
    public void updateCell(View view, CellSpan cell) {
        if (null == colors) {
            applyCellBackground(view, cell);
            return;
        }
        boolean check = isSelected((ValueCell) cell);
        Drawable drawable;
        if (check) {
            // The color index is the column start modulo the array length; for example, column 5
            // with 3 colors gives index 2.
            int index = cell.getColStart() % colors.length;
            // All selected cells share one border drawable, whose fill color is reset to the
            // column's color each time it is applied.
            highlightBorder.setFillColor(colors[index]);
            drawable = highlightBorder;
            view.setBackgroundDrawable(drawable);
        } else {
            int index = cell.getColStart() % colors.length;
            drawable = getColorDrawable(index);
            view.setBackgroundDrawable(drawable);
        }
    }

    public void applyCellBackground(View view, CellSpan cell) {
        // When highlightSelected is set, the background is left unchanged; createView also omits
        // the click listener in that mode.
        if (highlightSelected) {
            return;
        }
        ValueCell valueCell = (ValueCell) cell;
        if (isSelected(valueCell)) {
            view.setBackgroundResource(R.drawable.shape_form_cell_highlight);
        } else {
            TextView textView = (TextView) view;
            // Empty text is passed as primary true, so empty and filled cells with the same flags
            // get separate drawables.
            view.setBackgroundDrawable(getCellBackground(dataSource.getSpanWidth(cell),
                    dataSource.getSpanHeight(cell), valueCell.getFlags(), TextUtils.isEmpty(textView.getText())));
        }
    }

    private Drawable getColorDrawable(int index) {
        // One ColorDrawable is created for each color index and then reused.
        Drawable drawable = colorDrawables.get(index);
        if (drawable == null) {
            int color = colors[index];
            drawable = new ColorDrawable(color);
            colorDrawables.put(index, drawable);
        }
        return drawable;
    }
}
