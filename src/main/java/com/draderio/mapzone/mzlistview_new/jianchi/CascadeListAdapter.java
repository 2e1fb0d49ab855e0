/*
 * Grid adapter that wires a CheckListView and a CascadeDataProvider together and sizes the grid
 * from a JianchiSettings range. applySettings turns the start/end/step range into item codes and
 * the comma-separated text into level names. reload then pushes both into the provider, resizes
 * the grid and recomputes the width given to the click contract. The setTextProvider and
 * setDataSource overrides keep typed references to the provider and grid in step with the base
 * class.
 */
package com.draderio.mapzone.mzlistview_new.jianchi;

import android.content.Context;
import android.util.DisplayMetrics;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.mzlistview_new.CellGrid;
import com.draderio.mapzone.mzlistview_new.MzListContract;
import com.draderio.mapzone.mzlistview_new.form.CellTextProvider;
import com.draderio.mapzone.mzlistview_new.form.FormCellAdapter;

import java.util.ArrayList;
import java.util.List;

public class CascadeListAdapter extends FormCellAdapter {
    private CascadeDataProvider cascadeProvider;
    private CheckListView gridView;

    public CascadeListAdapter(Context context, QueryConfig config) {
        // The super constructor is expected to call setGrid and setTextProvider, which fill
        // gridView and cascadeProvider before the body uses them.
        super(context, new CheckListView(context), new CascadeDataProvider(context, config));
        try {
            // Fixed cell height of 60 dp, e.g. density 2.0 gives 120 px; the width argument is 0.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int height = (int) (metrics.density * 60);
            gridView.setCellSize(0, height);
            // The grid receives the order column's field definition, or null when the table is
            // unknown. Any failure here is logged so construction still completes.
            FieldDefinition fd = resolveFieldDef(config);
            gridView.setFieldDef(fd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(SelectionCallback callback) {
        cascadeProvider.setListener(callback);
    }

    public void setLevelNames(List<String> names) {
        // Inserts the header label at position 0 of the caller's own list. For example ["A","B"]
        // becomes a 3-entry list and the grid gets 3 columns.
        names.add(0, "径阶");
        cascadeProvider.setGroups(names);
        int levels = names.size();
        getDataSource().resizeColumns(levels);
    }

    @Override
    public void setTextProvider(CellTextProvider textProvider) {
        this.cascadeProvider = (CascadeDataProvider) textProvider;
        super.setTextProvider(textProvider);
    }

    @Override
    public void setDataSource(CellGrid grid) {
        this.gridView = (CheckListView) grid;
        super.setDataSource(grid);
    }

    private FieldDefinition resolveFieldDef(QueryConfig config) {
        TableDefinition layer = DataManager.getInstance().getLayerByName(config.getTable());
        if (layer != null) {
            return layer.getField(config.getOrderColumn());
        }
        return null;
    }

    /**
     * Items go in before level names. The width is based on the level count after that call has
     * added the header entry.
     */
    public void reload(List<String> copyCells, List<String> copyTopHeads) {
        notifyDataSetInvalidated();
        copyCells(copyCells);
        setLevelNames(copyTopHeads);
        if (clickListener != null) {
            clickListener.setWidth(calcWidth(copyTopHeads.size()));
        }
    }

    @Override
    public void setClickListener(MzListContract contract) {
        // The provider can still be null here, in which case the width is left unchanged.
        if (cascadeProvider != null) {
            contract.setWidth(calcWidth(cascadeProvider.getGroups().size()));
        }
        super.setClickListener(contract);
    }

    /**
     * Width in dp is 160 per level beyond the first plus 60 for the header, scaled by density and
     * capped at screen width. For example, 4 levels give 160*3+60 = 540 dp, which is 1080 px at
     * density 2.0.
     */
    private int calcWidth(int count) {
        int normalCount = Math.max(0, count);
        final int cellWidth = 160, leftWidth = 60, leftCount = 1;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int leftWidthPx = leftWidth * (normalCount > 0 ? 1 : 0);
        int width = cellWidth * (normalCount - leftCount) + leftWidthPx;
        int total = (int) Math.min(metrics.widthPixels, width * metrics.density);
        return total;
    }

    public void copyCells(List<String> copyCells) {
        cascadeProvider.setItems(copyCells);
        getDataSource().resizeRows(copyCells.size());
    }

    public void applySettings(JianchiSettings settings) {
        // Invalid settings leave the grid unchanged. The check also guarantees a positive step,
        // which the buildRange loop needs in order to end.
        if (settings.isInvalid()) {
            return;
        }
        List<String> cells = buildRange(settings.getStart(), settings.getEnd(), settings.getStep());
        List<String> list = splitCsv(settings.getText());
        this.reload(cells, list);
    }

    private List<String> splitCsv(String text) {
        List<String> values = new ArrayList<> ();
        // String.split drops trailing empty pieces, so "A,B," yields two names; empty pieces in
        // the middle are kept.
        String[] items = text.split(",");
        for (String item : items) {
            values.add(item);
        }
        return values;
    }

    private List<String> buildRange(int start, int end, int step) {
        List<String> copyCells = new ArrayList<> ();
        // Inclusive range, e.g. 4 to 60 step 2 gives "4","6",…,"60", which is 29 items. The last
        // item is below end when the step does not divide the span.
        for (int i = start; i <= end; i += step) {
            String value = Integer.toString(i);
            copyCells.add(value);
        }
        return copyCells;
    }
}
