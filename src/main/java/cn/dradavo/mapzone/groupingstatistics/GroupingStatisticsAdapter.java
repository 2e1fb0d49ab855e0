/*
 * Draws grouped statistics as a table in which each list item is one level, that is, the rows
 * sharing the first group field's value. An item's height is the row height times the level's row
 * count. The first column is one cell spanning the whole item; each later column is either a
 * single cell or a vertical stack of cells whose heights follow the counters GroupingLevel returns
 * for that column. setData supplies the result and caches the field count and the trailing column
 * count that fillRow and the layout helpers read.
 */
package cn.dradavo.mapzone.groupingstatistics;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.layer.config.DataRow;
import com.draderio.mapzone.mzform.view.RoundRectBackgroundDrawable;
import com.calvira.dradavo.util.MzLog;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class GroupingStatisticsAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private int fieldCount;
    /**
     * Starts as an empty result, so getCount is 0 before setData.
     */
    private GroupingResult groupData = new GroupingResult();
    private boolean recycleViews = false;
    private ArrayList<TextView> recycledViews = new ArrayList<TextView>();
    private float rowHeight;
    private int padding;
    private LinearLayout.LayoutParams columnParams;
    protected LinearLayout.LayoutParams lastRowParams;
    private RoundRectBackgroundDrawable lastRowBackground;
    private int borderWidth;
    /**
     * Number of trailing columns drawn with single-row cells: the sum fields plus one, which
     * covers the last group field.
     */
    private int summaryRowCount = 2;
    /**
     * Created on first use and kept for the adapter's life.
     */
    private DecimalFormat decimalFormat;

    public GroupingStatisticsAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        // Sizes are given in dp and converted to pixels; at density 2, a row is 72 pixels and the
        // padding is 8.
        float density = this.context.getResources().getDisplayMetrics().density;
        this.rowHeight = (36.0F * density);
        this.padding = ((int) (4.0F * density));
        this.borderWidth = ((int) (0.2D * density));
    }

    private void recycleChildren(ViewGroup view) {
        if (this.recycleViews) {
            int rowCount = view.getChildCount();
            for (int k = 0; k < rowCount; k++) {
                View child = view.getChildAt(k);
                if ((child instanceof LinearLayout)) {
                    recycleRowViews((ViewGroup) child);
                }
            }
        }
        // Clearing the children lets fillRow refill a reused row from scratch.
        view.removeAllViews();
    }

    private LinearLayout inflateRow(ViewGroup parent) {
        LinearLayout row = (LinearLayout) this.inflater.inflate(R.layout.item_listview_grouping_statistics,
                parent, false);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    public void setData(GroupingResult data) {
        this.groupData = data;
        this.fieldCount = this.groupData.getFieldCount();
        new DataRow(data.getTableName());

        this.columnParams = null;
        this.lastRowParams = null;
        this.lastRowBackground = null;
        this.summaryRowCount = (data.getSumFields().size() + 1);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.groupData.getLevelCount();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        if (view == null) {
            view = inflateRow(parent);
        } else {
            recycleChildren((ViewGroup) view);
        }
        GroupingLevel groupRow = getItem(index);
        // Example: a level with 3 rows at density 2 gets an item 216 pixels tall.
        view.getLayoutParams().height = ((int) (this.rowHeight * groupRow.getCursorCount()));
        fillRow((ViewGroup) view, groupRow);
        return view;
    }

    @Override
    public GroupingLevel getItem(int position) {
        return groupData.getLevel(position);
    }

    private TextView obtainTextView(Context context) {
        if ((this.recycleViews) && (this.recycledViews.size() > 0)) {
            return this.recycledViews.remove(0);
        }
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        textView.setTextColor(context.getResources().getColor(R.color.default_text_color2));
        textView.setPadding(this.padding, 0, 0, 0);
        return textView;
    }

    private void recycleRowViews(ViewGroup groupView) {
        MzLog.logDebug("");
        for (int k = groupView.getChildCount() - 1; k >= 0; k--) {
            TextView child = (TextView) groupView.getChildAt(k);
            this.recycledViews.add(child);
            groupView.removeViewAt(k);
        }
    }

    private void fillRow(ViewGroup groupView, GroupingLevel level) {
        MzLog.logDebug("");
        Context context = groupView.getContext();
        View columnView = null;
        // A single-row level needs no stacking, so each column gets one plain cell.
        boolean singleRow = level.getCursorCount() == 1;
        TextView labelView = obtainTextView(context);
        labelView.setBackgroundDrawable(getBorderDrawable(0, level.getCursorCount()));
        // Column 0 shows the first row's value, which every row in the level shares.
        labelView.setText(level.getDisplayValue(0, this.groupData.getField(0)));
        groupView.addView(labelView, getColumnParams(0));

        for (int fieldIndex = 1; fieldIndex < this.fieldCount; fieldIndex++) {
            String fieldName = this.groupData.getField(fieldIndex);
            boolean isSumField = this.groupData.isSumField(fieldName);
            if (singleRow) {
                TextView textView = obtainTextView(context);
                columnView = textView;
                textView.setBackgroundDrawable(getBorderDrawable(fieldIndex, level.getCursorCount()));
                if (isSumField) {
                    // Sum columns show the raw stored number passed through formatNumber; other
                    // columns show the row's display value.
                    textView.setText(formatNumber(level.getRawValue(0, fieldName)));
                } else
                    textView.setText(level.getDisplayValue(0, fieldName));
            } else {
                columnView = buildColumn(context, level, fieldIndex, fieldName, isSumField);
            }
            groupView.addView(columnView, getColumnParams(fieldIndex));
        }
    }

    private View buildColumn(Context context, GroupingLevel level,
                             int fieldIndex, String fieldName, boolean isSumField) {
        MzLog.logDebug("");
        LinearLayout columnView = createColumn(context);
        // The field position selects the counters, matching the column order of GroupingResult.
        ArrayList<GroupingCounter> items = level.getLevelItems(fieldIndex);

        int maxIndex = items.size();
        for (int i = 0; i < maxIndex; i++) {
            LinearLayout.LayoutParams cellParams;
            GroupingCounter item = items.get(i);
            TextView textView = obtainTextView(context);
            textView.setBackgroundDrawable(getBorderDrawable(fieldIndex, item.getCount()));
            if (isSumField) {
                textView.setText(formatNumber(item.getName()));
            } else {
                textView.setText(level.translateValue(fieldName, item.getName()));
            }
            // Cells in the trailing columns get the shared one-row params. Other cells get the
            // view's params, or new ones, sized rowHeight times the counter's count.
            cellParams = getCellParams(fieldIndex, item.getCount(),
                    (LinearLayout.LayoutParams) textView.getLayoutParams());
            // The last cell fills the remaining height of the column.
            if (i == maxIndex - 1) {
                // The shared trailing-column params are copied before the height and weight
                // change, so the other cells that use them keep the fixed row height.
                if (cellParams == this.lastRowParams) {
                    cellParams = new LinearLayout.LayoutParams(cellParams);
                }
                cellParams.height = 0;
                cellParams.weight = 1.0F;
            }
            columnView.addView(textView, cellParams);
        }

        return columnView;
    }

    /**
     * Rounds to five decimals half-up and returns the double's string form: "3.1415926" becomes
     * "3.14159", and "2" becomes "2.00000" and then "2.0". Empty input, or text that does not
     * parse, returns an empty string. Double.toString switches to exponent form at ten million and
     * above, so 12345678 gives "1.2345678E7".
     */
    private String formatNumber(String value) {
        MzLog.logDebug("");
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        if (this.decimalFormat == null) {
            // US symbols keep the decimal point a dot whatever the device locale, so the formatted
            // text parses back with parseDouble.
            this.decimalFormat = new DecimalFormat("#,##0.###", new DecimalFormatSymbols(Locale.US));
            this.decimalFormat.setMinimumFractionDigits(5);
            this.decimalFormat.setMaximumFractionDigits(5);
            this.decimalFormat.setGroupingUsed(false);
            this.decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
        try {
            double d = Double.parseDouble(value);
            value = this.decimalFormat.format(d);
            d = Double.parseDouble(value.replaceAll(",", ""));
            return Double.toString(d);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private RoundRectBackgroundDrawable getBorderDrawable(int fieldIndex, int count) {
        // All trailing columns share one drawable instance; every other cell gets its own.
        if (fieldIndex + this.summaryRowCount >= this.fieldCount) {
            if (this.lastRowBackground == null) {
                this.lastRowBackground = new RoundRectBackgroundDrawable(-16777216, 0, this.borderWidth, 0.0F);
            }
            return this.lastRowBackground;
        }
        return new RoundRectBackgroundDrawable(-16777216, 0, this.borderWidth, 0.0F);
    }

    private LinearLayout.LayoutParams getCellParams(int fieldIndex, int count, LinearLayout.LayoutParams params) {
        // Example with fields [A, B, C, S] and one sum field: fieldIndex 2 and 3 satisfy the test
        // (2 + 2 >= 4), so C and S cells are one row high. This matches the one-counter-per-row
        // items GroupingLevel builds for those positions.
        if (fieldIndex + this.summaryRowCount >= this.fieldCount) {
            if (this.lastRowParams == null) {
                this.lastRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) this.rowHeight);
            }
            return this.lastRowParams;
        }
        LinearLayout.LayoutParams cellParams = null;
        // A layout params object from a reused view is resized in place rather than replaced.
        if (params != null) {
            params.height = ((int) (this.rowHeight * count));
            cellParams = params;
        } else {
            cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (this.rowHeight * count));
        }
        return cellParams;
    }

    private LinearLayout createColumn(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public LinearLayout.LayoutParams getColumnParams(int index) {
        // Every column shares one params object with width 0 and weight 1, so all columns get
        // equal widths. setData clears it.
        if (this.columnParams == null) {
            this.columnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            this.columnParams.weight = 1.0F;
        }
        return this.columnParams;
    }
}
