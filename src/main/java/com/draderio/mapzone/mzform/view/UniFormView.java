/*
 * Builds an editable form inside a GridLayout from a CellTable. Label cells (LayoutCell) and value
 * cells (IndexedCell) become TextViews, and the label and value views of a layer are grouped into
 * horizontal FormRow strips. Each view's width is the cell style's getHeight() multiplied by a
 * scale derived from the measured view width. setForm and the pre-draw listener call
 * onSizeMeasured, which posts rebuildForm; rebuildForm resets state, recomputes the scale, lays
 * out rows, reapplies any highlight rule and reloads cells. Records arrive through loadData or
 * applyRows into the CellTable. refreshCells then writes formatted values, borders and
 * required-field hints, driven by the pending-cell lists, the cellsLayouted/bottomLaidOut flags,
 * highlightedCells and focusedView.
 */
package com.draderio.mapzone.mzform.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.celledit.CategoryPanelBase;
import com.draderio.grid.cell.Cell;
import com.draderio.grid.cell.Cell.CalcFlag;
import com.draderio.grid.cell.Cell.ErrorFlag;
import com.draderio.grid.cell.Cell.StateFlag;
import com.draderio.grid.cell.CellStyle;
import com.draderio.grid.cell.CellTable;
import com.draderio.grid.cell.ExportMode;
import com.draderio.grid.cell.IndexedCell;
import com.draderio.grid.cell.LayoutCell;
import com.draderio.grid.cell.SpacerCell;
import com.draderio.grid.cell.ValueFormat;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.TableDefinition;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.grid.FocusListener;
import com.draderio.panel.BasePanelFragment;
import com.draderio.panel.Panel;
import com.draderio.panel.PanelManager;
import com.draderio.datacheck.CheckRule;
import com.draderio.screen.DisplayUtil;
import com.draderio.mapzone.uniform.view.UniFormCallback;
import com.draderio.mapzone.uniform.view.UniFormController;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 输入界面管理器类。
 * 这个类的主要用途是将一个CellTable构造为一个可以显示和编辑的表单内容
 *
 */
public class UniFormView extends GridLayout implements UniFormController, CellInputListener {
    /**
     * Every value view made by createCellView for an IndexedCell, in creation order; refreshCells,
     * the hint pass and allRequiredFilled walk this list, and resetState empties it.
     */
    private ArrayList<View> cellViews = new ArrayList<View>();
    /**
     * When false, updateScale leaves widthScale untouched, so cells keep the widths computed
     * earlier (or the unscaled 1.0).
     */
    private boolean contentFitToView = true;
    /**
     * Pixels per style-width unit; 1.0 means "not computed yet", which is the only state in which
     * updateScale recomputes it, so resetState must set it back to 1.0 before a rebuild.
     */
    private double widthScale = 1.0;
    /**
     * Returned from onInterceptTouchEvent, so true swallows every touch before the cell views see
     * it.
     */
    private boolean readOnly;
    /**
     * Cells queued by addPendingCell and updateCells; refreshCells rewrites their text and border,
     * then clears the list.
     */
    private ArrayList<Cell> pendingCells = new ArrayList<Cell>();
    /**
     * Queued cells whose value text is not rewritten: refreshCells only restyles them or resets
     * label text, then clears the list.
     */
    private ArrayList<Cell> pendingLabelCells = new ArrayList<Cell>();
    private CellTable form;

    /**
     * Static and shared by every instance; it stays null until one of the static setters runs, and
     * applyTextStyle applies the defaults only when both styles exist.
     */
    private static CellStyle defaultLabelFormat;
    private static CellStyle defaultValueFormat;

    // 读取设置中的表单字号，作为标签和值单元格的默认字号
    static {
        int textSize = MapSettings.getInstance().getIntSetting(DisplayUtil.FORM_FONT_SIZE_KEY, -1);
        if (textSize != -1) {
            setDefaultValueFormatSize(textSize);
            setDefaultLabekFormatSize(textSize);
        }
    }

    /**
     * Set from cellHeightPx and density in initDensity; used as view margins and to shrink value
     * heights and widths.
     */
    private int cellMarginVertical = 0;
    private int cellMarginHorizontal = 0;
    /**
     * 4dp in pixels, kept clear above the keyboard in scrollIntoView.
     */
    private int cellPaddingPx;
    /**
     * Full display height in pixels, the base for the visible limit in scrollIntoView.
     */
    private int screenHeightPx;

    /**
     * Views marked by applyCheckRule or applyQueryColumns and repainted by highlightTextCells;
     * while non-empty, both apply methods skip re-highlighting.
     */
    private ArrayList<View> highlightedCells = new ArrayList<View>();

    /**
     * Kept so rebuildForm can reapply the same highlight after the views are recreated.
     */
    private String[] queryColumns;
    private String tableName;
    private CheckRule formStyleSource;

    /**
     * Container that scrollIntoView scrolls; when null, no scrolling is done.
     */
    private ViewGroup scrollFormView;
    /**
     * Most recently created value view; each new value view is stored under tag_next_edit_cell on
     * the previous one, chaining value views in creation order.
     */
    private TextView lastEditCell;

    /**
     * Lazily creates the shared label style, then sets its text size; it affects only views styled
     * afterwards.
     */
    public static void setDefaultLabekFormatSize(int textSize) {
        if (defaultLabelFormat == null) {
            defaultLabelFormat = CellStyle.defaultStyle();
        }

        defaultLabelFormat.setTextSize((float) textSize);
    }

    /**
     * Sets the same column span on both default styles, creating them if needed; applyTextStyle
     * reads the label span as the label's line count, and init resets it to 1 for each new view.
     */
    public static void setDefaultLabelFormatLineCount(int lineCount) {
        if (defaultLabelFormat == null) {
            defaultLabelFormat = CellStyle.defaultStyle();
        }

        if (defaultValueFormat == null) {
            defaultValueFormat = CellStyle.defaultStyleWithColumnSpan();
        }

        defaultValueFormat.setColumnSpan(lineCount);
        defaultLabelFormat.setColumnSpan(lineCount);
    }

    /**
     * Lazily creates the shared value style with a column span, then sets its text size.
     */
    public static void setDefaultValueFormatSize(int textSize) {
        if (defaultValueFormat == null) {
            defaultValueFormat = CellStyle.defaultStyleWithColumnSpan();
        }

        defaultValueFormat.setTextSize((float) textSize);
    }

    /**
     * Attached to label views only; on click it reads the LayoutCell from the view tag and
     * forwards it with the view to the form callback's onLabelViewCreated.
     */
    ViewClickListener cellClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) {
            if (v instanceof TextView) {
                TextView textView = (TextView) v;
                LayoutCell cell = (LayoutCell) textView.getTag();
                if (formViewListener != null) {
                    formViewListener.onLabelViewCreated(cell, textView);
                }
            }
        }
    };

    /**
     * One grid child holding a label view followed by its value views; addCellToRow accumulates
     * spans, width and height into it, and finishRow turns them into GridLayout params.
     */
    public class FormRow extends LinearLayout {
        private List<Cell> cells;
        /**
         * -1 marks "unset"; setRow and setColumn only accept the first value, so later cells
         * cannot move the strip.
         */
        private int row = -1;

        private int column = -1;
        /**
         * Spans grow as cells are added: rowSpan is the largest cell height, columnSpan the sum of
         * cell widths.
         */
        private int rowSpan = 0;
        private int columnSpan = 0;
        /**
         * Largest computed cell height in the strip, used as the grid height.
         */
        private int maxHeight;
        private LayoutCell labelCell;

        /**
         * Sum of the scaled widths of all cells added; needsRowBreak treats zero as an empty
         * strip.
         */
        private int totalWidth;

        /**
         * Number of label and value cells added, used by layoutRows to detect a strip holding only
         * its label.
         */
        private int cellCount;

        public FormRow(Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            // Reads the outer paddingBottomPx, so it uses the value set in initDensity when the
            // strip is created.
            RoundRectBackgroundDrawable uniFormDrawable = new RoundRectBackgroundDrawable(Color.LTGRAY, Color.WHITE,
                    paddingBottomPx, 0);
            this.setBackgroundDrawable(uniFormDrawable);
            cells = new ArrayList<Cell>();
        }

        /**
         * First assignment wins; later calls are ignored while row is no longer -1.
         */
        public void setRow(int row) {
            if (this.row == -1) {
                this.row = row;
            }
        }

        public void setColumn(int column) {
            if (this.column == -1) {
                this.column = column;
            }
        }

        public LayoutCell getLabelCell() {
            return labelCell;
        }

        public void setLabelCell(LayoutCell labelCell) {
            this.labelCell = labelCell;
        }

        @Override
        public boolean addViewInLayout(View child, int index,
                                       ViewGroup.LayoutParams params, boolean preventRequestLayout) {
            return super.addViewInLayout(child, index, params, preventRequestLayout);
        }

        @Override
        public String toString() {
            return "row>>" + row + " rowSpan>>" + rowSpan + " col>>" + column + " colSpan>>" + columnSpan + " width>>"
                    + totalWidth + " height>>" + maxHeight;
        }

        /**
         * Counts the cells recorded by addCellToRow, not the child views.
         */
        public int getChildUniCellSize() {
            return cells.size();
        }
    }

    /**
     * Computes widthScale so the layout units fit the measured width. It starts from
     * form.getRowCount(), and only when that is zero or less sums the non-negative widths of the
     * non-spacer cells in the first layer. Example: measuredWidth 1080, margin 18, first-layer
     * widths 30 and 70 give scale 100, available 1044, widthScale 10.44, so a 30-unit cell is
     * 313px.
     */
    private void updateScale() {
        if (this.contentFitToView == false) { // 仅在表单首次加载时更新
            return;
        }
        if (this.widthScale != 1.0) { // 仅在表单首次加载时更新
            return;
        }
        double scale = form.getRowCount();
        if (scale <= 0) {
            // With no layers the scale cannot be derived, and widthScale stays 1.0.
            ArrayList<ArrayList<Cell>> layers = form.getLayers();
            if (layers == null || layers.isEmpty()) {
                return;
            }
            ArrayList<Cell> layer = layers.get(0);
            for (int i = 0; i < layer.size(); i++) {
                if (layer.get(i) instanceof SpacerCell) {
                    continue;
                }
                int height = layer.get(i).style.getHeight();
                // Negative widths count as zero so they cannot shrink the total.
                height = height < 0 ? 0 : height;
                scale += height;
            }
        }
        // Margins on both outer sides are subtracted before dividing.
        double availableWidth = this.measuredWidth - cellMarginHorizontal * 2;
        this.widthScale = availableWidth / scale;
    }

    /**
     * Returns the view to its pre-layout state: the scale goes back to 1.0 so updateScale
     * recomputes it, the view lists are emptied, any open panel is dismissed and all child views
     * are removed.
     */
    private void resetState() {
        contentFitToView = true;
        widthScale = 1.0;
        cellViews.clear();
        highlightedCells.clear();
        PanelManager.dismissPanel();
        this.removeAllViews();
    }


    /**
     * Appends views for layers beyond the GridLayout's current row count, placing each cell
     * directly in the grid through addCellToLayout instead of grouping it into a FormRow.
     */
    private void addNewRows() {
        int stride = this.getRowCount();
        int addedCount = form.getLayers().size();


        for (int lineIndex = stride; lineIndex < addedCount; lineIndex++) {
            ArrayList<Cell> cells = form.getLayers().get(lineIndex);

            int childCount = cells.size();
            for (int j = 0; j < childCount; j++) {
                createCellView(cells.get(j), getContext());
                addCellToLayout(cells.get(j));
            }
        }

        // addViewInLayout does not request a layout itself, so a layout pass and redraw are
        // requested once after all views are added.
        requestLayout();
        invalidate();
    }

    /**
     * Walks each layer and creates a view for every cell. A new FormRow is started whenever
     * needsRowBreak says the cell cannot join the current strip, and every layer ends by finishing
     * its last strip, so strips never cross layers.
     */
    private void layoutRows() {
        if (form == null) {
            return;
        }
        ArrayList<ArrayList<Cell>> layers = form.getLayers();
        FormRow formRow = new FormRow(getContext());
        int i = 0;
        int j = 0;
        int totalChildCount = 0;
        // Column of the first non-spacer cell in the layer; finishRow uses it as the strip's grid
        // row index.
        int colStart = -1;
        for (i = 0; i < layers.size(); i++) {
            ArrayList<Cell> cells = layers.get(i);
            totalChildCount = 0;
            colStart = -1;
            int childCount = cells.size();
            for (j = 0; j < childCount; j++) {
                Cell cell = cells.get(j);
                if (colStart == -1 && !(cell instanceof SpacerCell)) {
                    colStart = cell.column;
                }
                boolean needCreateRow = this.needsRowBreak(formRow, cell);
                if (needCreateRow) {
                    this.finishRow(formRow, colStart);
                    // Counts cells in strips already finished for this layer; it stays zero only
                    // while the current strip is the first of the layer.
                    totalChildCount += formRow.cellCount;
                    formRow = new FormRow(getContext());
                }
                createCellView(cell, getContext());
                addCellToRow(formRow, cell);
            }

            // 整行只有一个标签时，标签占满整行
            if (totalChildCount == 0 && formRow.cellCount == 1 && formRow.getLabelCell() != null) {

                // Applies when the layer produced only this strip and it holds just its label: the
                // label gets a fixed text color, full width, outer margins and the single-label
                // drawable.
                Cell labelCell = formRow.getLabelCell();
                TextView labelTxtCell = (TextView) labelCell.view;
                labelTxtCell.setTextColor(0xFF3C763D);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) labelCell.view
                        .getLayoutParams();
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                int margin = cellMarginHorizontal;
                params.setMargins(margin, cellMarginVertical, margin,
                        cellMarginVertical);
                labelCell.view.setBackgroundResource(R.drawable.uni_cell_single_label);
            }

            // Finishes the layer's last strip; finishRow skips it if it is empty.
            this.finishRow(formRow, colStart);
            formRow = new FormRow(getContext());
        }
        // Runs after all layers are laid out, since it uses the layer count.
        setPaddingBottom(layers);
    }

    /**
     * Adds bottom padding when the space left below the rows is smaller than the bottom panel.
     * rest is screen height minus this view's top minus rows times cellHeightPx. Example: screen
     * 1920, top 200, 10 rows of 168 give rest 40; a 300px panel exceeds it, so bottom padding
     * becomes 300 + paddingBottomPx + 84. The other sides get paddingBottomPx, or 1 when that is
     * below 1.
     */
    private void setPaddingBottom(ArrayList<ArrayList<Cell>> layers) {
        // The context must be an Activity, otherwise the cast throws.
        Activity activity = (Activity) getContext();
        int bottomViewHeight = BasePanelFragment.computeBottomHeight(activity);
        int location[] = new int[2];
        this.getLocationOnScreen(location);
        int rows = layers.size();
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        int rest = screenSize.y - location[1] - rows * cellHeightPx;
        if (paddingBottomWhiteSpace) {
            if (bottomViewHeight > rest) {
                int padding = 1;
                if (this.paddingBottomPx >= 1) {
                    padding = (int) this.paddingBottomPx;
                }
                setPadding(padding, padding, padding, (int) (bottomViewHeight + this.paddingBottomPx + cellHeightPx / 2));
            }
        }
    }

    /**
     * 刷新界面上可见的cell视图
     * 这包括刷新文字内容和单元格样式，取决于不同的模式
     */
    private void refreshCells() {
        // refresh changed content in cells
        for (int i = 0; i < pendingCells.size(); i++) {
            // Value cells get both text and border rewritten; label cells get their key written
            // back as text.
            View cellView = pendingCells.get(i).view;
            if (cellView != null) {
                if (pendingCells.get(i) instanceof LayoutCell) {
                    setLabelText(cellView);
                } else if (pendingCells.get(i) instanceof IndexedCell) {
                    refreshValueText(cellView);
                    refreshCellStyle(cellView);
                }
            }
        }

        // Hints are recomputed only for the queued cells, and the queue is cleared afterwards so
        // each cell is refreshed once.
        updateHintsForCells(pendingCells);
        pendingCells.clear();

        for (int i = 0; i < pendingLabelCells.size(); i++) {
            View cellView = pendingLabelCells.get(i).view;
            if (cellView != null) {
                if (pendingLabelCells.get(i) instanceof LayoutCell) {
                    setLabelText(cellView);
                } else if (pendingLabelCells.get(i) instanceof IndexedCell) {
                    refreshCellStyle(cellView);
                }
            }
        }

        updateHintsForCells(pendingLabelCells);
        pendingLabelCells.clear();

        // cellsLayouted false rewrites every value text; bottomLaidOut false restyles every value
        // view and recomputes all hints. Both flags are set true afterwards, so later calls only
        // handle queued cells.
        if (!bottomLaidOut || !this.cellsLayouted) {
            for (int i = 0; i < cellViews.size(); i++) {
                View cellView = cellViews.get(i);
                // update value text
                if (!cellsLayouted) {
                    refreshValueText(cellView);
                }
                // refresh changed style on cells
                if (!bottomLaidOut) {
                    refreshCellStyle(cellView);
                }
            }

            if (!bottomLaidOut) {
                updateHintsForViews(cellViews);
            }
            cellsLayouted = true;
            bottomLaidOut = true;
        }

        // Drawn after the border pass so the highlight and focus backgrounds are not overwritten
        // by the plain state borders.
        highlightTextCells();
        highlightFocus();
    }

    private void highlightTextCells() {
        if (null == highlightedCells && highlightedCells.size() > 0) {
            return;
        }
        // Paints each highlighted view with a translucent red background, replacing its border
        // drawable.
        for (View view : highlightedCells) {
            view.setBackgroundColor(0x66FF0000);
        }
    }

    /**
     * Redraws the focused view with the highlight border; its tag must be an IndexedCell.
     */
    private void highlightFocus() {
        if (focusedView != null) {
            IndexedCell cell = (IndexedCell) focusedView.getTag();
            applyCellBackground(focusedView, cell, R.drawable.shape_form_cell_highlight);
        }
    }

    /**
     * 用单元格的标签文字刷新标签视图
     *
     * @param labelView 标签视图
     */

    private void setLabelText(View labelView) {
        // Writes the plain key, so a required-field asterisk set earlier is dropped until
        // setRequiredLabel runs again.
        LayoutCell cell = (LayoutCell) labelView.getTag();
        ((TextView) labelView).setText(cell.getKey());
    }

    /**
     * Writes the formatted value only when it differs from what the view shows. For double fields
     * a trailing dot is ignored in the comparison: with view text "12." and value "12" both
     * compare as "12", so the text stays as it is.
     */
    private void refreshValueText(View valueView) {
        TextView view = (TextView) valueView;
        IndexedCell cell = (IndexedCell) valueView.getTag();
        // Cells whose table is unknown keep their current text.
        FieldDefinition field = findFieldDefinition(cell);
        if (field == null) {
            return;
        }
        String valStr = formatCellText(cell, field);
        String viewText = view.getText().toString();
        if (field.getUniFormat() == ValueFormat.UniValueFormatDouble && viewText.endsWith(".")) { // 浮点数值末尾带点时去掉该点再比较
            viewText = viewText.substring(0, viewText.length() - 1);
        }
        if (!valStr.equals(viewText)) {
            view.setText(valStr);
        }
    }

    /**
     * -1 makes applyCellBackground pick the border from the cell's error and state flags.
     */
    private void refreshCellStyle(View valueView) {
        TextView tv = (TextView) valueView;
        applyCellBackground(tv, (IndexedCell) tv.getTag(), -1);
    }

    /**
     * Order matters: initDensity sets sizes used by every later layout, and the editor is created
     * before both click controllers because each receives it. The key listener consumes a back-key
     * release only when a panel is open, closing it.
     */
    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        initDensity(context);
        setUniFormStyle(ExportMode.Normal);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    Panel panel = PanelManager.getPanel();
                    if (panel != null) {
                        panel.close();
                        return true;
                    }
                }
                return false;
            }
        });
        // 4dp in pixels.
        cellPaddingPx = (int) (4.0F * context.getResources().getDisplayMetrics().density);
        screenHeightPx = context.getResources().getDisplayMetrics().heightPixels;
        cellViewFactory = new CellViewFactory();
        editorController = new GridCellEditor(context, this);
        valueCellClickHelper = new FormCellController(editorController, this, context);

        // Resets the shared label span to 1; applyTextStyle uses it as the label line count.
        if (defaultLabelFormat != null) {
            defaultLabelFormat.setColumnSpan(1);
        }
        cellClickController = new CellClickController(this, editorController);
    }

    /**
     * 添加指定的cell对象在布局管理器中
     *
     * @param cell 需要添加的单元格
     */
    private void addCellToLayout(Cell cell) {
        // Places a single cell straight into the grid. The row spec uses cell.column with span
        // cell.height and the column spec uses cell.row with span cell.width. Width is the scaled
        // style width clamped at zero; height is 90% of the width when the form is dirty,
        // otherwise cellHeightPx.
        View cellView = cell.view;

        GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(cell.column, cell.height, GridLayout.FILL),
                GridLayout.spec(cell.row, cell.width, GridLayout.FILL));

        // make the width to be proportional to cell's default width （scaled
        // version)
        params.width = (int) (cell.style.getHeight() * widthScale);
        params.width = params.width < 0 ? 0 : params.width;
        if (form.isDirty()) {
            params.height = (int) (params.width * 9 / 10.0);
        } else {
            params.height = cellHeightPx;
        }
        if (cell instanceof LayoutCell) {
            // 调整Padding
            cellView.setPadding(cellMarginHorizontal, cellMarginVertical, cellMarginHorizontal, cellMarginVertical);
            // 占满全部列的标签使用单独的背景色
            if (cell.width == form.getColumnCount()) {
                // Labels spanning every column of the form get their own fixed background color.
                cellView.setBackgroundColor(0xFFDFF0D8);
            }
        } else if (cell instanceof IndexedCell) {
            // Value views lose both side margins from their width so the margins fit inside the
            // computed cell width.
            params.width -= cellMarginHorizontal * 2;
            params.setMargins(cellMarginHorizontal, cellMarginVertical, cellMarginHorizontal, cellMarginVertical);
            // Links the previous value view to this one, keeping the next-cell chain in layout
            // order.
            if (lastEditCell != null) {
                lastEditCell.setTag(R.string.tag_next_edit_cell, (TextView) cellView);
            }
            lastEditCell = (TextView) cellView;
        }
        this.addViewInLayout(cellView, -1, params, false);
    }

    /**
     * Order matters: resetState puts widthScale back to 1.0 so updateScale recomputes it, and
     * layoutRows creates the views that the highlight methods require before they do anything.
     * reloadCells runs last so values, borders and hints are written onto the new views.
     */
    public void rebuildForm() {
        resetState();
        updateScale();
        layoutRows();

        // A stored check rule takes precedence over plain query columns.
        if (tableName != null && queryColumns != null) {
            if (formStyleSource != null) {
                this.applyCheckRule(tableName, formStyleSource);
            } else {
                this.applyQueryColumns(tableName, queryColumns);
            }
        }
        this.reloadCells();
    }

    /**
     * Cells are appended first so the form has enough layers before load fills them. Computed
     * fields are then locked, and the editor is cleared only if no panel is open.
     */
    public void applyRows(ArrayList<DataRowSet> rows) {
        this.appendMissingRows(rows);
        form.load(rows);
        markReadOnlyCalcCells(form);
        this.resetEditor();
    }

    /**
     * 将面积、长度字段的单元格设为只读
     *
     * @param table 表单对象
     */
    private void markReadOnlyCalcCells(CellTable table) {
        // A value cell is locked when its name split by "-" has at least three parts and the
        // second part, uppercased, is in the list. Example: "#T-MZAREA-0" gives ",MZAREA,", which
        // is found, so the state becomes CellYNStateR; ",AREA," would not match, because the
        // surrounding commas block partial hits.
        ArrayList<ArrayList<Cell>> layers = table.getLayers();
        String calcFields = ",MZAREA,MZLENGTH,".toUpperCase();
        Iterator<ArrayList<Cell>> iterator = layers.iterator();
        while (iterator.hasNext()) {
            for (Cell cell : iterator.next()) {
                if (!(cell instanceof IndexedCell)) {
                    continue;
                }
                String[] parts = cell.getName().split("-");
                if (parts.length < 3 || !calcFields.contains("," + parts[1].toUpperCase() + ",")) {
                    continue;
                }
                cell.stateFlag = StateFlag.CellYNStateR;
            }
        }
    }

    /**
     * 应用指定的行记录集合到当前视图中。
     * 如果传入的记录数多于表单现有的行数时，会自动添加行
     *
     * @param rows 行集合
     * @return 是否添加了新行
     */
    @Deprecated
    private boolean appendMissingRows(ArrayList<DataRowSet> rows) {
        // Only forms with uniform headers can grow. The table comes from the row key of the first
        // cell of the last layer, which must be an IndexedCell.
        if (!form.hasUniformHeaders()) {
            return false;
        }
        ArrayList<ArrayList<Cell>> layers = this.form.getLayers();
        ArrayList<Cell> uniHeaderRow = layers.get(layers.size() - 1);
        String tableName = ((IndexedCell) uniHeaderRow.get(0)).getRowKey();

        if (rows == null) {
            return false;
        }

        // Number of records the form currently has cells for in that table.
        int minRequiredRows = this.form.getIndex().countCells(tableName);
        for (int j = 0; j < rows.size(); j++) {
            if (rows.get(j).getRowCount() == 0) {
                continue;
            }

            DataRow firstRow = rows.get(j).getRow(0);
            if (firstRow.getTableName().equals(tableName)) {
                int recordCount = rows.get(j).getRowCount();
                // The first matching record set decides. Example: 3 existing record cells and 5
                // records append 2 layers and return true.
                if (minRequiredRows < recordCount) {
                    int rowsToAppend = recordCount - minRequiredRows;
                    this.addLayers(rowsToAppend);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 设置展示focus的文本框
     *
     * @param view 需要设置focus的view
     */
    public void setFocusView(TextView view) {
        // The listener is told before the border is drawn; the previously focused view is not
        // deselected here, onCellFocused does that.
        focusedView = view;
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(view, true);
        }
        highlightFocus();
    }

    /**
     * Restores the old view's border and notifies the listener before dropping the reference.
     */
    public void clearFocusedView() {
        if (focusedView != null) {
            onCellDeselected(focusedView);
            focusedView = null;
        }
    }

    public void setScrollFormView(ScrollView scrollFormView) {
        this.scrollFormView = scrollFormView;
    }

    // Below are form view properties

    private FormCellController valueCellClickHelper;

    /**
     * Delegates with no attributes, so isPaddingBottomWhiteSpace takes its default of true.
     */
    public UniFormView(Context context) {
        this(context, null, 0);
    }

    public UniFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        new HashMap<Object, Object>();
        new UniFormCallback() {

            @Override
            public void onCellViewCreated(Cell cell, View cellView) {
            }

            @Override
            public void onCellTextChanged(Cell cell, String cellText) {

            }

            @Override
            public void onLabelViewCreated(LayoutCell cell, View cellView) {
            }

            @Override
            public void onRecordChanged(com.draderio.strings.BasePanelFragment recordValue) {
            }

            @Override
            public void onSelectionChanged(CategoryPanelBase categoryPanel) {
            }

            @Override
            public boolean validateCell(IndexedCell cell) {
                return false;
            }

            @Override
            public boolean validateCellValue(IndexedCell cell, String cellText) {
                return false;
            }

            @Override
            public void onCellClicked(IndexedCell cell) {

            }

            @Override
            public boolean isCellEditable(IndexedCell cell) {
                return false;
            }
        };
        // Read before init so setPaddingBottom sees the attribute value.
        paddingBottomWhiteSpace = context.obtainStyledAttributes(attrs, R.styleable.UniFormView)
                .getBoolean(R.styleable.UniFormView_isPaddingBottomWhiteSpace, true);
        init(context);
    }

    private ExportMode uniFormStyle;
    /**
     * Creates the label, value and plain TextViews in createCellView.
     */
    private CellViewFactory cellViewFactory;
    private UniFormCallback formViewListener;
    /**
     * One editor shared by the value-cell controller and the click controller created in init.
     */
    private GridCellEditor editorController;
    private CellClickController cellClickController;

    public ExportMode getUniFormStyle() {
        return uniFormStyle;
    }

    public void setUniFormStyle(ExportMode formStyle) {
        this.uniFormStyle = formStyle;
    }

    public FormCellController getValueCellClickListen() {
        return valueCellClickHelper;
    }

    public UniFormCallback getFormViewListener() {
        return formViewListener;
    }

    /**
     * The same callback goes to this view and both controllers; it relies on init having created
     * the controllers.
     */
    public void setFormViewListener(UniFormCallback cellClickListener) {
        this.formViewListener = cellClickListener;
        valueCellClickHelper.setUniformListener(cellClickListener);
        cellClickController.setCellValidator(cellClickListener);
    }

    /**
     * The layout id is forwarded to both controllers.
     */
    public void setKeyboardShowLayoutId(int layoutId) {
        valueCellClickHelper.setViewMode(layoutId);
        cellClickController.setContainerId(layoutId);
    }

    /**
     * Both controllers use this parent to host their panels.
     */
    public void setPanelParentView(FrameLayout uniformViewParent) {
        valueCellClickHelper.setContainer(uniformViewParent);
        cellClickController.setContainer(uniformViewParent);
    }


    public int getCellHeightInPx() {
        return cellHeightPx;
    }

    /**
     * Widths of the first layer's cells, or null when there is no form or no layers.
     */
    public int[] getColumnWidthsInWeight() {
        return getRowWidths(0);
    }

    public CellTable getForm() {
        return form;
    }

    /**
     * Default true; the constructor overwrites it from the view attribute.
     */
    private boolean paddingBottomWhiteSpace = true;

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setContentFitToView(boolean contentFitToView) {
        this.contentFitToView = contentFitToView;
    }

    /**
     * true intercepts every gesture, so cell views never get touches while read-only.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return readOnly;
    }

    /**
     * 指示填报状态
     *
     * @return 0代表无错误，-1代表未填入全部必填项
     */
    public int getValidityCode() {
        // 0 when every required value view has text, otherwise -1.
        return allRequiredFilled() ? 0 : -1;
    }

    /**
     * Delegates to the shared editor's modified state.
     */
    public boolean isEditing() {
        return editorController.isModified();
    }

    /**
     * 重新写入全部单元格的值
     */
    public void refreshCellValues() {
        // Forces only the value-text rewrite; borders and hints are recomputed only if
        // bottomLaidOut is also false.
        this.cellsLayouted = false;
        refreshCells();
    }

    /**
     * 重新加载全部的单元格对象，当更改了全体单元格时使用，会刷新单元格样式，值和编辑对象
     */
    public void reloadCells() {
        // Clearing both flags makes refreshCells rewrite text, borders and hints for every value
        // view.
        this.cellsLayouted = false;
        this.bottomLaidOut = false;
        refreshCells();
        this.resetEditor();
    }

    public void resetEditor() {
        // Focus and edit state are kept while a panel is open.
        if (PanelManager.getPanel() == null) {
            this.clearFocusedView();
            editorController.clear();
        }
    }

    private float density;

    /**
     * Derives sizes from the toolbar height and density. Example: density 3 and toolbar 168px give
     * paddingBottomPx 0.9, vertical margin 14 and horizontal margin 18. The context must be an
     * Activity.
     */
    private void initDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.cellHeightPx = DisplayUtil.getToolbarHeight((Activity) context);
        this.density = metrics.density;
        this.paddingBottomPx = 0.3F * density;
        this.cellMarginVertical = this.cellHeightPx / 12;
        this.cellMarginHorizontal = (int) (6 * density);

        ViewTreeObserver observer = this.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Runs onSizeMeasured on the first pre-draw and again on any pre-draw while the
                // cached width is still 0; returning true lets the draw continue.
                if (!preDrawDone || UniFormView.this.measuredWidth == 0) {
                    preDrawDone = true;
                    onSizeMeasured();
                }
                return true;
            }
        });

    }

    /**
     * Row height in pixels; value heights are multiples of it minus the vertical margins.
     */
    private int cellHeightPx;
    /**
     * About 0.3dp; used for strip backgrounds, label margins and outer padding.
     */
    public float paddingBottomPx;

    /*
     *  为 false 时，下次刷新会重新写入全部单元格的值
     */
    private boolean cellsLayouted;
    /**
     * Cached measured width read by updateScale.
     */
    private int measuredWidth;
    private boolean preDrawDone;
    private boolean bottomLaidOut;

    /**
     * Rebuilds only when there are no children, the width is known and a form is set, so an
     * already built form is not rebuilt on each redraw. The rebuild is posted with an 18ms delay
     * and runs after the current pass returns.
     */
    public void onSizeMeasured() {

        this.measuredWidth = this.getMeasuredWidth();
        if (this.getChildCount() < 1 && measuredWidth > 0 && form != null) {
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateScale();
                    rebuildForm();
                }
            }, 18);
        }
    }

    /**
     * Affects only layouts made after the call.
     */
    public void setCellHeight(int heightPx) {
        this.cellHeightPx = heightPx;
    }

    /**
     * A null form is stored and nothing is built; otherwise the form is bound to this view and a
     * build is attempted if the width is already known.
     */
    public void setForm(CellTable loadedForm) {
        this.form = loadedForm;
        if (loadedForm == null) {
            return;
        }

        form.setView(this);
        this.onSizeMeasured();
    }

    /**
     * 1 for labels, 2 for values, 0 for any other cell, such as a spacer; createCellView switches
     * on this code.
     */
    private int cellKind(Cell cell) {
        if (cell instanceof LayoutCell)
            return 1;
        if (cell instanceof IndexedCell)
            return 2;

        return 0;
    }

    /**
     * Notifies the listener of focus loss, then restores the view: highlighted views are repainted
     * with the highlight, the others get their state border back.
     */
    public void onCellDeselected(View focusedView) {
        if (null == focusedView) {
            return;
        }

        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(focusedView, false);
        }

        if (highlightedCells.contains(focusedView)) {
            highlightTextCells();
        } else {
            TextView tv = (TextView) focusedView;
            applyCellBackground(tv, (IndexedCell) tv.getTag(), -1);
        }
    }

    /**
     * 添加一个需要刷新的单元格并立即刷新
     *
     * @param cell 需要刷新的单元格
     */
    public void addPendingCell(Cell cell) {
        // The single cell is refreshed at once, together with anything else already queued.
        pendingCells.add(cell);
        this.refreshCells();
    }

    /**
     * The table's data lock of 1 makes the form read-only. Related tables are queried only when
     * the filter matches exactly one main record, and related sets with no rows are left out. The
     * main set is always first in the list passed to applyRows.
     */
    public void loadData(String tableName, String filter) {
        ArrayList<DataRowSet> relRows = new ArrayList<DataRowSet>();
        TableDefinition layer = DataManager.getInstance().getLayerByName(tableName);
        this.setReadOnly(Integer.valueOf(layer.getTableInfo().getDataLock()) == 1);
        ArrayList<TableDefinition> layers = DataManager.getInstance().getRelatedLayers(tableName);

        MzLog.logDebug("表单loadData中,准备查询记录：表名["+tableName+"] ,查询条件[ " + filter+" ]");
        DataRowSet mainRows = layer.queryWhere("*", filter);
        MzLog.logDebug("表单loadData中,查询结果记录数count = "+ mainRows.getRowCount());
        relRows.add(mainRows);
        if (mainRows.getRowCount() == 1 && layers != null) {
            for (int i = 0; i < layers.size(); i++) {

                String relFilter = DataManager.getInstance().formatRelation(
                        layer.getTableName(), layers.get(i).getTableName(), mainRows.getRow(0));
                DataRowSet rows = layers.get(i).queryWhere("*", relFilter);
                if (rows.getRowCount() > 0) {
                    relRows.add(rows);
                }
            }
        }
        this.applyRows(relRows);

    }

    /**
     * 把指定字段的当前值通知给监听器，并刷新该单元格
     *
     * @param tableName 表名
     * @param fieldName 字段名
     * @param index     记录下标
     */
    public void updateCellValue(String tableName, String fieldName, int index) {
        // Finds the cell by "#table-field" selector and record index. The listener receives the
        // stored field string before the cell is queued and refreshed.
        IndexedCell cell = form.findCell("#" + tableName + "-" + fieldName, index);
        if (cell != null) {
            if (formViewListener != null) {
                DataRow row = form.getCell(tableName, index);
                formViewListener.onCellTextChanged(cell, row.getString(fieldName));
            }
            addPendingCell(cell);
        }
    }

    /**
     * A value view is required when its state is Y or YC. Its label is the FormRow stored in the
     * cell value; the map keeps true once set, so a label gets the asterisk if any of its cells is
     * required. Example: cells required then not required leave true. Cells without a strip map to
     * a null label, which setRequiredLabel ignores.
     */
    private void updateHintsForViews(List<View> cells) {
        Map<Cell, Boolean> requiredLabels = new HashMap<Cell, Boolean>();
        for (View cell : cells) {
            IndexedCell indexedCell = (IndexedCell) cell.getTag();
            boolean isRequired = indexedCell.stateFlag == StateFlag.CellYNStateY
                    || indexedCell.stateFlag == StateFlag.CellYNStateYC;
            Object strip = indexedCell.getValue();
            Cell labelCell = strip instanceof FormRow ? ((FormRow) strip).getLabelCell() : null;
            Boolean currentVal = requiredLabels.get(labelCell);
            if (currentVal == null || currentVal == false) {
                requiredLabels.put(labelCell, isRequired);
            }
            if (isRequired) {
                ((TextView) cell).setHint("必须填写");
            } else {
                ((TextView) cell).setHint("");
            }
        }

        for (Cell cell : requiredLabels.keySet()) {
            setRequiredLabel(cell, requiredLabels.get(cell));
        }
    }

    /**
     * Same grouping as updateHintsForViews, but only for LayoutCell entries; value cells in the
     * list are skipped.
     */
    private void updateHintsForCells(List<Cell> cells) {
        Map<Cell, Boolean> requiredLabels = new HashMap<Cell, Boolean>();
        for (Cell cell : cells) {

            if (!(cell instanceof LayoutCell)) {
                continue;
            }
            StateFlag stateFlag = cell.stateFlag;
            boolean isRequired = stateFlag == StateFlag.CellYNStateY
                    || stateFlag == StateFlag.CellYNStateYC;
            Cell labelCell = ((FormRow) cell.getValue()).getLabelCell();
            Boolean currentVal = requiredLabels.get(labelCell);
            if (currentVal == null || currentVal == false) {
                requiredLabels.put(labelCell, isRequired);
            }
            if (isRequired) {
                ((TextView) cell.view).setHint("必须填写");
            } else {
                ((TextView) cell.view).setHint("");
            }
        }

        for (Cell cell : requiredLabels.keySet()) {
            setRequiredLabel(cell, requiredLabels.get(cell));
        }
    }

    /**
     * Also restyles each view it visits, so red borders appear on empty required cells. It stops
     * at the first required empty view, leaving later views unstyled in that call. No value views
     * returns true.
     */
    public boolean allRequiredFilled() {
        for (View view : cellViews) {
            TextView tv = (TextView) view;
            IndexedCell cell = (IndexedCell) tv.getTag();
            // Show color hint for current cell
            refreshCellStyle(view);
            // Validate required fields
            if (cell.stateFlag == StateFlag.CellYNStateY || cell.stateFlag == StateFlag.CellYNStateYC) {
                if (TextUtils.isEmpty(tv.getText().toString())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取指定行所在的各单元格的宽度
     * 宽度指的是各单元格在表单的权重比例（参阅：android weight的说明）
     *
     * @param row 表单的行号，第一行为0
     * @return 行中各单元格的宽度
     */
    public int[] getRowWidths(int row) {
        // row must be a valid layer index; negative widths become 0.
        if (form == null) {
            return null;
        }
        ArrayList<ArrayList<Cell>> layers = form.getLayers();
        if (layers == null || layers.isEmpty()) {
            return null;
        }
        ArrayList<Cell> rowCells = form.getLayers().get(row);
        int result[] = new int[rowCells.size()];
        int cIndex = 0;
        for (Cell cell : rowCells) {
            int cellWithInLayout = cell.style.getHeight();
            cellWithInLayout = cellWithInLayout < 0 ? 0 : cellWithInLayout;
            result[cIndex++] = cellWithInLayout;
        }
        return result;
    }

    /**
     * Does nothing when the label or its view is absent; required labels get a red asterisk before
     * the key through Html.fromHtml.
     */
    private void setRequiredLabel(Cell labelCell, boolean required) {
        if (labelCell == null) {
            return;
        }
        TextView tv = (TextView) labelCell.view;
        if (tv == null) {
            return;
        }
        if (required) {
            tv.setText(Html.fromHtml("<html><body><font color=\"#FF0000\">*</body><html>" + labelCell.getKey()));
        } else {
            tv.setText(labelCell.getKey());
        }
    }

    /**
     * 应用指定的“标识挂接表”的设置到表单中
     * 表单的UI动态显示符合“标识挂接表”结果集的格式
     *
     * @param formName 表单名称
     * @param rule     标识挂接表
     */
    public void applyCheckRule(String formName, CheckRule rule) {
        // The rule and columns are stored even without a form, so rebuildForm can reapply them.
        // Highlighting happens only when value views exist and nothing is highlighted yet.
        this.tableName = formName;
        this.queryColumns = rule.getMetadataFields().split(",");
        this.formStyleSource = rule;

        if (form == null) {
            return;
        }

        // 单元格定位格式为 #表名-字段名-记录下标
        if (cellViews.size() > 0 && highlightedCells.size() <= 0) {
            ArrayList<String> results = rule.getResultKeys();
            int[] resultIndexes = new int[results.size()];
            int i = 0;
            // 获取每一个要素名称对应的记录的下标号，目的是为获取其要素单元格的索引做准备
            ArrayList<DataRow> allRows = this.form.getIndex().getCells(formName);

            // For each result key, the position of the row whose primary key equals it; unmatched
            // keys keep index 0, and with duplicate keys the last match wins.
            for (String dataKey : results) {
                int j = 0;
                for (DataRow row : allRows) {
                    if (dataKey.equals(row.getPrimaryKeyValue())) {
                        resultIndexes[i] = j;
                    }
                    j++;
                }
                i++;
            }

            // 根据  所有指标项  获取定义指标项的单元格定位值
            String[] queryColumns = this.queryColumns;
            // Selectors are grouped by column. Example: columns A and B with indexes 2 and 5 give
            // "#T-A-2", "#T-A-5", "#T-B-2", "#T-B-5".
            String[] cellSelectors = new String[queryColumns.length * resultIndexes.length];
            i = 0;
            for (String column : queryColumns) {
                for (int j = 0; j < resultIndexes.length; j++) {
                    cellSelectors[resultIndexes.length * i + j] = "#" + formName + "-" + column + "-" + resultIndexes[j];
                }
                i++;
            }

            // 该结果集中包含了各个要素 对应的指标项的单元格
            ArrayList<IndexedCell> cells = form.findCells(cellSelectors);

            if (cells == null || cells.isEmpty()) {
                return;
            }

            for (IndexedCell indexedCell : cells) {
                if (indexedCell.view != null) {
                    highlightedCells.add(indexedCell.view);
                }
            }

            this.highlightTextCells();
        }
    }

    /**
     * Stores the columns, then marks each column's cell for record 0 only; missing cells or views
     * are skipped.
     */
    public void applyQueryColumns(String formName, String[] queryColumns) {
        this.tableName = formName;
        this.queryColumns = queryColumns;
        if (form == null) {
            return;
        }
        if (cellViews.size() > 0 && highlightedCells.size() <= 0) {
            for (String column : this.queryColumns) {
                String cellSelector = "#" + formName + "-" + column;
                Cell cell = form.findCell(cellSelector, 0);
                if (cell != null && cell.view != null) {
                    highlightedCells.add(cell.view);
                }
            }
            this.highlightTextCells();
        }
    }

    /**
     * 获取指定的IndexedCell对象的FieldDefinition值
     *
     * @param cell 界面上的一个IndexedCell控件对象
     * @return FieldDefinition对象
     */
    private FieldDefinition findFieldDefinition(IndexedCell cell) {
        // The table comes from the cell's row key and the field from its suffix; null when the
        // table is unknown.
        TableDefinition layer = DataManager.getInstance().getLayerByName(cell.getRowKey());

        if (layer == null) {
            return null;
        }
        return layer.getField(cell.getSuffix());
    }

    /**
     * Reads the raw value from the cell's record, found by row key and index. Empty values give
     * "", non-dictionary fields show the raw value, and a failed dictionary lookup falls back to
     * the raw value.
     */
    private String formatCellText(IndexedCell icell, FieldDefinition field) {

        DataRow row = this.form.getIndex().getCells(icell.getRowKey()).get(icell.getIndex());
        String rawValue = row.getString(icell.getSuffix());
        if (TextUtils.isEmpty(rawValue) || field == null) {
            return "";
        }

        if (!field.isDictionary()) {
            return rawValue;
        }

        DictTree dict = row.getLookupResult(field);
        if (dict == null) {
            return rawValue;
        }
        String formatedValue = rawValue;

        // Tree-category formatted fields use formatDictValues on the whole value.
        if (field.getUniFormat() == ValueFormat.UniValueFormatTreeCategorg) {
            formatedValue = TextUtils.isEmpty(rawValue) ? "" : formatDictValues(field, rawValue, dict);
            return formatedValue;
        }

        // A value without commas is a single key; an unknown key shows the raw value.
        if (rawValue.indexOf(",") < 0) {

            DictNode rawValueDictNode = dict.getNodeByKey(rawValue);
            if (rawValueDictNode != null) {
                String nodeTitle;
                // Outside tree-category fields and dirty forms, a raw value equal to the node name
                // is shown as is, otherwise formatTitle is used; the remaining cases show the node
                // name.
                if (field.fieldType != DataRowTypes.FieldType.FIELD_TYPE_TREE_CATEGORY && !form.isDirty()) {
                    nodeTitle = rawValue.equals(rawValueDictNode.name) ? rawValue : field
                            .formatTitle(rawValueDictNode);
                } else {
                    nodeTitle = rawValueDictNode.name;
                }
                formatedValue = nodeTitle;
            }
        } else {
            // Comma-separated keys: each known key is shown through formatTitle, joined by commas,
            // and unknown keys are skipped. Example: "a,b" with both known gives "titleA,titleB".
            StringBuffer dbValues = new StringBuffer();
            String[] keysIfMultipleValues = rawValue.split(",");
            int keysCount = keysIfMultipleValues.length;
            for (int i = 0; i < keysCount; i++) {
                DictNode rawValueDictNode = dict.getNodeByKey(keysIfMultipleValues[i]);
                if (rawValueDictNode != null) {
                    String displayText = field.formatTitle(rawValueDictNode);
                    dbValues.append(displayText);
                    if (i != keysCount - 1) {
                        dbValues.append(",");
                    }
                }
            }
            formatedValue = dbValues.toString();
        }

        return formatedValue;
    }

    /**
     * Each comma-separated entry must have "_"; the part before it is prefixed to the name of the
     * node whose code is the part after it. Entries without "_" or with unknown codes are skipped,
     * and the parts are joined with no separator.
     */
    public static String formatDictValues(FieldDefinition field, String rawValue, DictTree dict) {
        String[] dictNodeCodes = rawValue.split(",");
        StringBuilder dbValue = new StringBuilder();
        for (String dictNodeCode : dictNodeCodes) {
            String[] tmpCode = dictNodeCode.split("_");
            if (tmpCode == null || tmpCode.length <= 1)
                continue;
            String nodeCode = tmpCode[1];
            DictNode dictNode = dict.getNodeByCode(nodeCode);
            if (dictNode != null) {
                dbValue.append(tmpCode[0]).append(dictNode.name);
            }
        }
        return dbValue.toString();
    }

    /**
     * Counts are rebuilt before addNewRows so the new layers exist when views are appended.
     */
    public void addLayers(int lineCount) {
        form.duplicateLayers(lineCount);
        form.rebuildCounts();
        this.addNewRows();
    }

    /**
     * 判断单元格是否需要放到新的行布局中
     *
     * @param formRow 当前行布局对象
     * @param cell    将要添加的单元格
     * @return 是否需要新建行布局
     */
    private boolean needsRowBreak(FormRow formRow, Cell cell) {
        // An empty strip never breaks. A non-empty strip breaks for any label, and for a value
        // cell when the strip has no label, the label key is empty, or the heights differ.
        if (formRow.totalWidth != 0) {
            if (cell instanceof LayoutCell) {
                return true;
            }
            if (cell instanceof IndexedCell) {
                Cell labelCell = formRow.getLabelCell();
                if (labelCell == null || TextUtils.isEmpty(labelCell.getKey()) || labelCell.height != cell.height) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 将一个输入单元格添加到行布局中
     *
     * @param formRow 行布局对象
     * @param cell    will add to this row
     */
    private void addCellToRow(FormRow formRow, Cell cell) {
        // Width is the scaled style width. Height is 90% of the width on dirty forms, otherwise
        // cellHeightPx times cell.height. Spans, total width and max height are folded into the
        // strip before the type-specific sizing.
        View cellView = cell.view;
        formRow.columnSpan += cell.width;
        formRow.rowSpan = Math.max(cell.height, formRow.rowSpan);
        int width = (int) (cell.style.getHeight() * widthScale);
        int height;
        if (form.isDirty()) {
            height = (int) (width * 9 / 10.0);
        } else {
            height = cellHeightPx * cell.height;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        formRow.totalWidth += width;
        formRow.maxHeight = Math.max(height, formRow.maxHeight);

        if (cell instanceof LayoutCell) {
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            formRow.setLabelCell((LayoutCell) cell);
            // Label margins: 1dp plus 1 pixel on each side, and paddingBottomPx, at least 1, above
            // and below; too narrow a label gets width 0.
            int widthP = (int) (1 * density) + 1;
            int heightP = paddingBottomPx < 1 ? 1 : (int) paddingBottomPx;
            params.width = params.width < widthP ? 0 : params.width - widthP * 2;
            params.setMargins(widthP, heightP, widthP, heightP);
            cellView.setPadding(cellMarginHorizontal, 0, cellMarginHorizontal, 0);
            if (cell.width == form.getColumnCount()) {
                cellView.setBackgroundColor(0xFFDFF0D8);
            }
            formRow.cellCount += 1;
            // Only the first cell sets the strip column, taken from cell.row.
            formRow.setColumn(formRow.column == -1 ? cell.row : formRow.column);
            formRow.cells.add(cell);
        } else if (cell instanceof IndexedCell) {
            // The strip is stored as the cell value; the hint passes read it back to find the
            // label.
            cell.setValue(formRow);

            // The style indent sets the value height. -1 fills the strip, 0 gives one row and n
            // gives n rows, each minus both vertical margins. Example: cellHeightPx 168, margin 14
            // and indent 2 give 308.
            int visibleLineCount = cell.style.getIndent();
            if (visibleLineCount == -1) {
                visibleLineCount = FrameLayout.LayoutParams.MATCH_PARENT;
            } else if (visibleLineCount == 0) {
                visibleLineCount = cellHeightPx - cellMarginVertical * 2;
            } else {
                visibleLineCount = visibleLineCount * cellHeightPx
                        - cellMarginVertical * 2;
            }
            params.height = visibleLineCount;
            params.width -= cellMarginHorizontal * 2;
            params.setMargins(cellMarginHorizontal, cellMarginVertical, cellMarginHorizontal, cellMarginVertical);
            // Keeps the next-cell chain in layout order, as in addCellToLayout.
            if (lastEditCell != null) {
                lastEditCell.setTag(R.string.tag_next_edit_cell, (TextView) cellView);
            }
            lastEditCell = (TextView) cellView;
            formRow.cellCount++;
            formRow.setColumn(formRow.column == -1 ? cell.row : formRow.column);
            formRow.cells.add(cell);
        }

        // Appended at the end without requesting a layout.
        formRow.addViewInLayout(cellView, formRow.getChildCount(), params, false);

    }

    /**
     * 完成表单一行的所有单元格的排版
     *
     * @param formRow 行布局对象
     * @param col     行布局在网格中的行号
     */
    private void finishRow(FormRow formRow, int col) {
        // Strips with no label and no cells are dropped. col becomes the grid row, and width and
        // height come from the accumulated totals.
        if (formRow.getLabelCell() == null && formRow.cells.isEmpty()) {
            return;
        }
        formRow.row = col;

        GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(formRow.row, formRow.rowSpan, GridLayout.FILL),
                GridLayout.spec(formRow.column, formRow.columnSpan, GridLayout.FILL));
        params.width = formRow.totalWidth;
        params.height = formRow.maxHeight;
        this.addViewInLayout(formRow, -1, params, false);
    }

    /**
     * The view's tag is the cell and cell.view is the view; every later cast of getTag relies on
     * this link. Only value views are added to cellViews, and label views get cellClickListener.
     */
    private void createCellView(Cell cell, Context context) {
        TextView view = null;
        int cellType = cellKind(cell);
        switch (cellType) {

            case 0:
                view = cellViewFactory.createTextView(context);
                break;
            case 1:
                LayoutCell labelCell = (LayoutCell) cell;
                view = cellViewFactory.createCellView(context, labelCell, cellClickListener);
                if (formViewListener != null) {
                    formViewListener.onCellViewCreated(cell, view);
                }
                break;
            case 2:
                IndexedCell indexedCell = (IndexedCell) cell;
                ViewClickListener valueCellClick = null;

                ViewClickListener calendar = null;

                if (valueCellClickHelper != null) {
                    valueCellClick = valueCellClickHelper.clickListener;
                }

                if (cellClickController != null) {
                    calendar = cellClickController.clickListener;
                }

                view = cellViewFactory.createEditView(context, indexedCell, valueCellClick, calendar);
                cellViews.add(view);

                break;

        }
        view.setTag(cell);
        cell.view = view;
        applyTextStyle(view, cell);
    }

    /**
     * 初始化单元格的样式风格
     *
     * @param textView 表单上的单元格文本框
     * @param cell     单元格对象
     */
    @SuppressLint("NewApi")
    private void applyTextStyle(TextView textView, Cell cell) {
        // Overrides are made on a copy so the cell's own style is left unchanged.
        CellStyle cellStyle = cell.style.copy();
        if (defaultValueFormat != null && defaultLabelFormat != null) {
            if (cell instanceof IndexedCell) {
                float textSize = defaultValueFormat.getTextSize();
                if (textSize != -1) {
                    cellStyle.setTextSize(textSize);
                }
                int indent = cellStyle.getIndent();
                // Value line limit from the indent: -1 uses cell.height, 0 gives 1, n gives n; one
                // line is single-line with an end ellipsis.
                int maxLineCount = indent == -1 ? cell.height : indent == 0 ? 1 : indent;
                textView.setMaxLines(maxLineCount);
                if (maxLineCount > 1) {
                    textView.setSingleLine(false);
                } else {
                    textView.setSingleLine(true);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                }

            } else {
                float textSize = defaultLabelFormat.getTextSize();
                int lineCount = defaultLabelFormat.getColumnSpan();
                if (textSize != -1) {
                    cellStyle.setTextSize(textSize);
                }
                // A label line count of -1 falls back to the cell style's column span.
                if (lineCount == -1) {
                    lineCount = cellStyle.getColumnSpan();
                }
                textView.setLines(lineCount);
                if (lineCount > 1) {
                    textView.setSingleLine(false);
                }
            }
        }
        cellStyle.setTextSize(cellStyle.getTextSize());
        textView.getPaint().setFakeBoldText(cellStyle.isBold());
        textView.setGravity(cellStyle.getAlignment());
        textView.setTextSize(cellStyle.getTextSize());
        textView.setTextColor(cellStyle.getTextColor());
        // Dirty forms enlarge text by 1.2 after the normal size is set.
        if (form.isDirty()) {
            textView.setTextSize(cellStyle.getTextSize() * 1.2f);
        }
    }

    /**
     * Positive backType picks one of three fixed drawables. Otherwise checks run in order: error
     * flag, required (red border only when empty), optional, read-only or disabled states,
     * calculated, then default. Example: density 3 gives stroke 2.0 and radius 12.
     */
    private void applyCellBackground(TextView textView, IndexedCell cell, int backType) {
        RoundRectBackgroundDrawable uniFormDrawable = new RoundRectBackgroundDrawable();
        float defaultStrokeWidth = 1f * getResources().getDisplayMetrics().density / 2f + 0.5f;
        float defaultRadius = 4f * getResources().getDisplayMetrics().density;
        if (backType > 0) {
            if (backType == R.drawable.shape_form_cell_highlight) {
                uniFormDrawable.setup(0xFF6DBBFF, 0, defaultStrokeWidth, defaultRadius);
            } else if (backType == R.drawable.shape_check_rule_error_state) {
                uniFormDrawable.setup(0, 0x66FF0000, defaultStrokeWidth, defaultRadius);
            } else if (backType == R.drawable.uni_cell_container_excel) {
                uniFormDrawable.setup(0xFFADADAD, 0xFFFFFFFF, (int) defaultStrokeWidth - 1, 0);
            }
        } else {
            if (cell.errorFlag == ErrorFlag.CellErrorY) {
                uniFormDrawable.setup(0xFFDC0000, 0xFFFFFFFF, defaultStrokeWidth, defaultRadius);
            } else if (cell.stateFlag == StateFlag.CellYNStateY ||
                    cell.stateFlag == StateFlag.CellYNStateYC) {
                uniFormDrawable.setup(TextUtils.isEmpty(textView.getText().toString()) ? 0xFFDC0000 : 0xFFCCCCCC, 0xFFFFFFFF,
                        defaultStrokeWidth, defaultRadius);
            } else if (cell.stateFlag == StateFlag.CellYNStateA ||
                    cell.stateFlag == StateFlag.CellYNStateAC) {
                uniFormDrawable.setup(0xFFCCCCCC, 0xFFFFFFFF, defaultStrokeWidth, defaultRadius);
            } else if (cell.stateFlag == StateFlag.CellYNStateN ||
                    cell.stateFlag == StateFlag.CellYNStateR
                    || cell.stateFlag == StateFlag.CellYNStateNC ||
                    cell.stateFlag == StateFlag.CellYNStateRC) {
                uniFormDrawable.setup(0xFFD9D9D9, 0xFFF4F5F9, defaultStrokeWidth, defaultRadius);
            } else if (cell.calcFlag == CalcFlag.CellCalcY) {
                uniFormDrawable.setup(0xFF64A7F6, 0, defaultStrokeWidth, defaultRadius);
            } else {
                uniFormDrawable.setup(0xFFCCCCCC, 0xFFFFFFFF, defaultStrokeWidth, defaultRadius);
            }
        }
        textView.setBackgroundDrawable(uniFormDrawable);
    }

    /**
     * 根据字段名称找到对应的单元格并刷新
     *
     * @param fields 需要更新的cell的字段名称
     * @param index  所需要更新的cell的下标
     */

    @Override
    public void updateCells(ArrayList<String> fields, int index) {

        // Each entry is passed as a selector to findCell with the same record index; missing cells
        // are skipped, and one refresh covers them all.
        if (null == fields) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {

            String tableName = fields.get(i);
            IndexedCell indexedCell = form.findCell(tableName, index);

            if (indexedCell != null) {
                pendingCells.add(indexedCell);
            }
        }
        refreshCells();
    }

    /**
     * 添加一个需要刷新的cell
     *
     * @param cell 需要被更新的cell对象
     */
    @Override
    public void addCell(Cell cell) {
        // Delegates to addPendingCell, which refreshes immediately.
        addPendingCell(cell);
    }

    /**
     * Told of focus gain in setFocusView and focus loss in onCellDeselected.
     */
    private FocusListener focusChangeListener;
    /**
     * The value view with the focus border; null when none has focus.
     */
    private TextView focusedView;

    @Override
    public void refresh() {
        reloadCells();
    }

    public void setFocusChangeListener(FocusListener listener) {
        focusChangeListener = listener;
    }

    @Override
    public void onCellFocused(TextView textView) {
        if (focusedView != null) {
            onCellDeselected(focusedView);
        }
        this.setFocusView(textView);
    }

    /**
     * The visible limit is screen height minus keyboard height minus 4dp. Example: 1920 - 800 - 12
     * = 1108; a view with top 1050 and height 120 ends at 1170, so the form scrolls by 62. Views
     * already above the limit cause no scroll.
     */
    private void scrollIntoView(TextView tv, int keyboardHeight) {

        if (scrollFormView == null)
            return;
        int scrollMaxHeight = screenHeightPx - keyboardHeight - cellPaddingPx;

        int tvLoc[] = new int[2];
        tv.getLocationOnScreen(tvLoc);

        int tvHeight = tv.getBottom() - tv.getTop();
        int tvBottom = tvLoc[1] + tvHeight;
        if (tvBottom > scrollMaxHeight) {
            scrollFormView.scrollBy(0, tvBottom - scrollMaxHeight);
        }
    }

    @Override
    public void onValueChanged(int first, int keyboardHeight) {
        // Only the focused view is scrolled into view.
        if (focusedView != null) {
            scrollIntoView(focusedView, keyboardHeight);
        }
    }
}
