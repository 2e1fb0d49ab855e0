/*
 * Presents a two-dimensional table as a flat RecyclerView list of cells, mapping each position to
 * a row and column through the column count. Subclasses supply the size, per-cell field info, keys
 * and data loading. Each cell's RecordModel is cached in valueCache, either loaded lazily on first
 * use or preloaded with setRows. A click passes through an optional ExcelListener and moves the
 * single selection border. It then either steps a number in the cell or opens an edit dialog whose
 * handler writes the value back. attachTo installs the grid layout and spacing decoration before
 * the adapter itself.
 */
package com.lorvetec.common.excel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.excel.listener.DictionaryProvider;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.dialog.BasePanel;
import com.lorvetec.common.dialog.EditDialog;
import com.lorvetec.common.excel.view.BorderDrawable;
import com.lorvetec.common.excel.view.ExcelListener;
import com.lorvetec.common.excel.view.GridSpacingDecoration;
import com.lorvetec.common.form2.CsvDataSource;
import com.lorvetec.common.excel.config.TableField;
import com.lorvetec.common.excel.config.TextStyle;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.HashMap;
import java.util.List;

public abstract class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridViewHolder> {

    protected ExcelListener touchListener;
    /**
     * Shared by lazy loading in getCellData and preloading in setRows; nothing in this class
     * removes entries.
     */
    protected HashMap<String, RecordModel> valueCache = new HashMap<>();

    private ViewGroup.LayoutParams cellLayoutParams;
    private ViewGroup.LayoutParams editLayoutParams;
    private TextStyle defaultStyle = TextStyle.DEFAULT;
    private TextStyle alternateStyle = TextStyle.DEFAULT_HEADER;
    private TextStyle defaultItemStyle = TextStyle.DEFAULT_ITEM;
    private DictionaryProvider dictProvider;

    private int borderColor;
    private int density;

    private boolean showStripes;
    private int[] stripeColors;

    /**
     * -1 means no cell is selected. onBindViewHolder compares each position with it to show or
     * hide the border.
     */
    private int selectedIndex;
    private View selectedView;

    private ViewClickListener clickHandler = new ViewClickListener() {
        @Override
        public void onClick_try(View view) {
            // onBindViewHolder writes the position tag, so the click refers to the binding that
            // last set it.
            int index = (Integer) view.getTag(R.string.tag_excel_item_position);
            onCellClick(view, index);
        }
    };

    private BasePanel.PanelHandler dialogHandler = new BasePanel.PanelHandler(null) {
        @Override
        public boolean canDismiss() {
            return false;
        }

        @Override
        public boolean doAction(String id, String input) {
            // The id is the cell position that showDialog placed in the dialog message, turned
            // back into a row and column here.
            int index = Integer.parseInt(id);
            Point check = indexToPoint(index);
            setCellValue(check.x, check.y, input);
            // A TextView selection is updated in place; any other view has its item rebound to
            // show the new value.
            if (selectedView != null && selectedView instanceof TextView) {
                ((TextView) selectedView).setText(getDisplayText(check.x, check.y));
            } else {
                notifyItemChanged(index);
            }
            return false;
        }

        @Override
        public boolean doAltAction(String id, String input) {
            return false;
        }
    };

    public GridAdapter(Context context) {
        this.context = context;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.borderColor = 0xFFCCCCCC;
        // Truncated to whole pixels, so a density of 2.75 gives 2 for the spacing decoration.
        this.density = (int) (1.0f * dm.density);

        // Cells are 48 dp high, for example 144 px at density 3.
        int height = (int) (48f * dm.density);

        this.cellLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        this.editLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

        this.showStripes = false;
        this.stripeColors = new int[]{
                0xFFFFFFFF, 0xFFF8F8F8, 0xFFEFEFEF, 0xFFE8E8E8
        };
        this.selectedIndex = -1;

        this.dialogHandler.setContext(context);
    }

    /**
     * The view type is the value of getCellSpan. 0 builds a title cell, 1 a clickable text cell, 2
     * an edit cell and 3 a text cell that ignores clicks. Other values go to createCustomView.
     */
    public View createCellView(Context context, ViewGroup parent, int viewType) {
        View cell;
        switch (viewType) {
            case 0:
                cell = createTitleCell(context);
                break;
            case 1:
                cell = createTextCell(context);
                cell.setOnClickListener(getClickHandler());
                break;
            case 2:
                cell = createEditCell(context);
                break;
            case 3:
                cell = createTextCell(context);
                cell.setClickable(false);
                break;
            default:
                cell = createCustomView(context, parent, viewType);
        }
        return cell;
    }

    /**
     * Keeps at most one bordered cell. If a different cell was selected before and the new click
     * has type 0 or 1, its border is hidden directly. For other types the previous position is
     * rebound. Because selectedIndex has moved on by then, that rebind draws it without a border.
     */
    private void selectCell(View target, int type, int position) {
        if (this.selectedView != null) {
            if (this.selectedView == target && this.selectedIndex == position) {
                return;
            } else if (type == 0 || type == 1) {
                Drawable drawable = this.selectedView.getBackground();
                if (drawable instanceof BorderDrawable) {
                    BorderDrawable border = (BorderDrawable) drawable;
                    border.setBorderVisible(false);
                    border.invalidateSelf();
                }
            } else {
                notifyItemChanged(this.selectedIndex);
            }
            this.selectedIndex = -1;
            this.selectedView = null;
        }

        // 改变外观
        this.selectedIndex = position;
        this.selectedView = target;

        Drawable drawable = this.selectedView.getBackground();
        if (drawable instanceof BorderDrawable) {
            BorderDrawable border = (BorderDrawable) drawable;
            border.setBorderVisible(true);
            border.invalidateSelf();
        }
    }

    private int getStripeColor(int y) {
        // Cycles through the four shades by row, so row 5 uses index 1.
        return stripeColors[y % stripeColors.length];
    }

    private String getCellValue(int x, int y) {
        // Loads the record when it is missing, unlike getCellText.
        RecordModel record = this.getCellData(x, y, true);
        if (null == record) {
            return "";
        }
        TableField info = this.getCellInfo(x, y);
        return record.getValue(info.getDataKey());
    }

    public TextView createTextCell(Context context) {
        TextView cell = new TextView(context, null, 0);
        cell.setLayoutParams(cellLayoutParams);
        cell.setSingleLine(true);
        cell.setEllipsize(TextUtils.TruncateAt.END);
        applyStyle(cell, alternateStyle);
        return cell;
    }

    /**
     * Row-major split: with 5 columns, position 12 gives row 2, column 2. The column count must
     * not be zero.
     */
    public Point indexToPoint(int index) {
        int columnCount = this.getColumnCount();
        int rowX = index / columnCount;
        int colY = index % columnCount;
        return new Point(rowX, colY);
    }

    private Context context;

    public Context getContext() {
        return context;
    }

    public String getDisplayText(int x, int y) {
        return getCellText(x, y);
    }

    public abstract View createView(Context context);

    protected abstract int getCellType(int x, int y);

    protected abstract String buildCacheKey(int x, int y);

    public ViewClickListener getClickHandler() {
        return clickHandler;
    }

    protected abstract TableField getCellInfo(int x, int y);

    public void setDictProvider(DictionaryProvider provider) {
        this.dictProvider = provider;
    }

    public String getCellText(int x, int y) {
        // Reads the cache only, so a cell whose record was neither preloaded nor loaded by a click
        // or edit shows empty text.
        RecordModel record = this.getCellData(x, y, false);
        if (null == record) {
            return "";
        }
        TableField info = this.getCellInfo(x, y);
        return record.getValue(info.getDataKey());
    }

    /**
     * 返回 true 时不处理该单元格的点击
     */
    public boolean isCellClickIgnored(View cell, int x, int y) {
        return false;
    }

    public abstract int getRowCount();

    public abstract int getColumnCount();

    protected abstract RecordModel loadCellData(int x, int y);

    protected abstract String buildKey(RecordModel record);

    /**
     * Empty or non-numeric text counts as 0; parse errors are printed and swallowed.
     */
    private int parseIntSafe(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Steps down by one and clamps at zero, so 0 and 1 both give 0.
     */
    public int toZeroBasedIndex(int index) {
        index -= 1;
        if (index < 0) {
            index = 0;
        }
        return index;
    }

    public int toDisplayIndex(int index) {
        return index + 1;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void onCellClick(View cell, int index) {
        Point check = indexToPoint(index);
        int x = check.x;
        int y = check.y;
        int type = getCellType(x, y);
        // 点击事件可以由外部拦截处理
        if (touchListener != null) {
            // An external listener may consume the click by returning true, before any selection
            // or edit happens.
            if (touchListener.onCellClick(cell, x, y, type)) {
                return;
            }
        }
        // Type -1 marks a cell with no click behaviour; such a cell is neither selected nor
        // edited.
        if (type == -1) {
            return;
        }
        if (isCellClickIgnored(cell, x, y)) {
            return;
        }

        this.selectCell(cell, type, index);
        // 处理单元格的常规点击事件，如修改字段值
        switch (type) {
            // Counts up: an empty cell becomes 1 and 3 becomes 4.
            case 0: {
                String text = Integer.toString(toDisplayIndex(parseIntSafe(getCellValue(x, y))));

                this.setCellValue(x, y, text);

                ((TextView) cell).setText(text);
                break;
            }
            case 1: {
                // Counts down: 3 becomes 2, while 1 or an empty cell becomes 0 and is stored as
                // empty text.
                int value = toZeroBasedIndex(parseIntSafe(getCellValue(x, y)));
                String text = value > 0 ? Integer.toString(value) : "";

                this.setCellValue(x, y, text);

                ((TextView) cell).setText(text);
                break;
            }
            case 2:
            case 3:
                // Types 2 and 3 open the edit dialog, seeded with the cached text.
                TableField info = this.getCellInfo(x, y);
                String initText = this.getCellText(x, y);
                showDialog(cell.getContext(), index, info, initText);
                break;
            default:

                break;
        }
    }

    private void showDialog(Context context, int index, TableField info, String initialText) {
        // The position goes in as the dialog message so dialogHandler can find the cell again when
        // the value is confirmed.
        EditDialog dialog = new EditDialog(context, info.getTitle(), CsvDataSource.toEditValue(initialText), null);

        dialog.setDecimalValue(info.getDecimalDigits());
        dialog.setMessage(Integer.toString(index));
        dialog.setScale(spanFor(info.getInputType()));
        dialog.setHandler(dialogHandler);
        dialog.show();
    }

    private int spanFor(int inputType) {
        return inputType != 2 ? 3 : 2;
    }

    /**
     * Returns null for a non-dictionary field or when no provider is set. Otherwise the provider
     * is queried by dictionary name with an empty second argument.
     */
    protected CodeTree resolveDictionary(TableField info) {
        CodeTree tree;
        if (info.isDictField() && dictProvider != null) {
            String name = info.getDictName();
            tree = dictProvider.findDictionary(name, "");
        } else {
            tree = null;
        }
        return tree;
    }

    public void setShowStripes(boolean showStripes) {
        this.showStripes = showStripes;
    }

    public void setCellValue(int x, int y, String value) {
        // Loads the record if needed and skips the write when there is no record or no field info.
        RecordModel record = this.getCellData(x, y, true);
        TableField info = this.getCellInfo(x, y);
        if (record != null && info != null) {
            record.setValue(info.getDataKey(), value);
        }
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cell = createCellView(context, parent, viewType);
        return new GridViewHolder(cell);
    }

    public int getDensity() {
        return density;
    }


    public View createCustomView(Context context, ViewGroup parent, int viewType) {
        return null;
    }

    public abstract int getCellSpan(int x, int y);

    @Override
    public int getItemViewType(int position) {
        Point check = indexToPoint(position);
        return getCellSpan(check.x, check.y);
    }

    public TextView createEditCell(Context context) {
        EditText cell = new EditText(context, null, 0);
        cell.clearFocus();
        cell.setSingleLine(true);
        cell.setEllipsize(TextUtils.TruncateAt.END);
        cell.setLayoutParams(editLayoutParams);
        applyStyle(cell, alternateStyle);
        return cell;
    }

    public TextView createTitleCell(Context context) {
        TextView cell = new TextView(context, null, 0);
        cell.setLayoutParams(cellLayoutParams);
        cell.setSingleLine(true);
        cell.setEllipsize(TextUtils.TruncateAt.END);
        applyStyle(cell, defaultStyle);
        return cell;
    }

    public static void applyStyle(TextView cell, TextStyle style) {
        cell.setTextSize(style.getTextSize());
        cell.setTextColor(style.getTextColor());
        cell.setGravity(style.getGravity());

        // A zero background colour keeps whatever background the view already has.
        if (style.getBackgroundColor() != 0) {
            cell.setBackgroundDrawable(new BorderDrawable(style.getBackgroundColor()));
        }
    }

    public static class GridViewHolder extends RecyclerView.ViewHolder {
        public GridViewHolder(View ele) {
            super(ele);
        }
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        // Binds the text first, then reuses an existing BorderDrawable rather than allocating a
        // new one. Backgrounds of other types are left alone.
        View ele = holder.itemView;
        Point check = indexToPoint(position);
        bindCellText(ele, check.x, check.y);

        int color = Color.WHITE;
        if (showStripes) {
            // Stripes follow the row, so every cell in a row shares one shade.
            color = getStripeColor(check.x);
        }
        Drawable drawable = ele.getBackground();

        if (drawable == null) {
            BorderDrawable border;
            border = new BorderDrawable(color);
            border.setBorderVisible(position == selectedIndex);
            ele.setBackgroundDrawable(border);
        } else if (drawable instanceof BorderDrawable) {
            BorderDrawable border = (BorderDrawable) drawable;
            border.setBorderVisible(position == selectedIndex);
            border.setFillColor(color);
        }
        // clickHandler reads this back to recover the position at click time.
        ele.setTag(R.string.tag_excel_item_position, position);
    }

    public void bindCellText(View current, int x, int y) {
        // Only spans below 10 get their text set here; larger spans get no text from this method.
        if (getCellSpan(x, y) < 10) {
            ((TextView) current).setText(getDisplayText(x, y));
        }
    }

    /**
     * Only non-null loads are cached, so a cell with no data calls loadCellData again on each
     * autoLoad request.
     */
    public RecordModel getCellData(int row, int col, boolean autoLoad) {
        String dataKey = buildCacheKey(row, col);
        RecordModel values = valueCache.get(dataKey);
        if (values == null && autoLoad) {
            if ((values = this.loadCellData(row, col)) != null) {
                valueCache.put(dataKey, values);
            }
        }
        return values;
    }

    /**
     * 单元格总数：行数 × 列数
     */
    @Override
    public int getItemCount() {
        return getRowCount() * getColumnCount();
    }


    public void setRows(List<RecordModel> rows) {
        // Keys are stored lower-cased, while getCellData uses buildCacheKey unchanged. Preloaded
        // rows are therefore found only where that key is already lower case.
        if (rows != null) {
            for (RecordModel row : rows) {
                String key = buildKey(row);
                valueCache.put(key.toLowerCase(), row);
            }
        }
    }

    public void attachTo(Context context, RecyclerView recyclerView) {
        // Zero columns would break indexToPoint and GridLayoutManager, so nothing is attached.
        if (getColumnCount() <= 0) {
            return;
        }

        // 覆盖布局编排器
        GridLayoutManager manager = new GridLayoutManager(context, this.getColumnCount());
        recyclerView.setLayoutManager(manager);

        // 覆盖单元格之间边框显示
        if (recyclerView.getItemDecorationCount() > 0) {
            // Only the first decoration is replaced, which keeps repeated calls from stacking
            // spacing decorations.
            RecyclerView.ItemDecoration decoration = recyclerView.getItemDecorationAt(0);
            if (decoration != null) {
                recyclerView.removeItemDecoration(decoration);
            }
        }
        // The decoration gets the item and column counts of this moment, so changing the rows or
        // columns later calls for attaching again.
        recyclerView.addItemDecoration(new GridSpacingDecoration(this.getItemCount(), this.getColumnCount(), this.borderColor, this.density));

        recyclerView.setAdapter(this);
    }

    public void setTouchListener(ExcelListener touchListener) {
        this.touchListener = touchListener;
    }
}
