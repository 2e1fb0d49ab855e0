/*
 * Builds a tally grid whose header has three strips: grouped column labels, one sub-column per
 * item under each label, and a row of per-column sums. applySettings turns the settings into
 * numeric row labels and comma-separated column labels, refresh resizes the grid to match, and
 * fillRow draws the header. The adapter registers itself as a listener on its JianChiDataAdapter,
 * so loading and value changes call updateCount, which writes a column's sum into countViews.
 * fillRow must therefore have run before any count is updated.
 */
package com.draderio.mapzone.mzlistview_new.jianchi2;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.mzlistview_new.CellSpan;
import com.draderio.mapzone.mzlistview_new.MzListContract;
import com.draderio.mapzone.mzlistview_new.form.CellTextProvider;
import com.draderio.mapzone.mzlistview_new.form.FormCellAdapter;
import com.draderio.mapzone.mzlistview_new.jianchi.JianchiSettings;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 在上方增加一个合计行
 */
public class TitledSummaryAdapter extends FormCellAdapter implements JianChiListener {
    private final JianChiSettings config;
    private JianChiListener listener;
    /**
     * Holds one counter view per grid column and is rebuilt on every fillCounters call.
     */
    private TextView[] countViews;

    public TitledSummaryAdapter(Context context, JianChiSettings config) {
        super(context, new JianChiCellFactory(context), new JianChiDataAdapter(context, config));
        this.config = config;
        // Relies on getDataSource returning the factory handed to super; column 0, the row-label
        // column, is fixed at 60 dp, for example 120 px at density 2.
        JianChiCellFactory factory = (JianChiCellFactory) getDataSource();
        factory.setColumnWidth(0, (int) (60 * context.getResources().getDisplayMetrics().density));
        // Receives null when either the table or its sum field cannot be found.
        factory.setSettings(findSumField(config));

    }

    public void setListener(JianChiListener listener) {
        this.listener = listener;
        getListAdapter().addListener(listener);
    }

    public void updateTitles(List<String> columnLabels) {
        getListAdapter().setColumnLabels(columnLabels);
        //更新表头,也许需要调用合并表头的设置
        List<JianChiOption> items = config.getItems();
        if (items != null && items.size() > 0) {
            // One column for the row labels plus one per item under each label: 3 labels and 2
            // items give 3 × 2 + 1 = 7. With no items the column count is left unchanged.
            int size = columnLabels.size() * items.size() + 1;//查看有多少列
            getDataSource().resizeColumns(size);//设置更新表头列数，变相决定填充控件个数
        }
    }

    public JianChiDataAdapter getListAdapter() {
        return (JianChiDataAdapter) super.getTextProvider();
    }

    @Override
    public List<CellSpan> getFirstRowCopy() {
        List<CellSpan> topLabels = super.getFirstRowCopy();
        topLabels.remove(0);//删除最上部第一个单元格
        return topLabels;
    }

    @Override
    public void setTextProvider(CellTextProvider textProvider) {
        super.setTextProvider(textProvider);
        JianChiDataAdapter adapter = (JianChiDataAdapter) textProvider;
        if (listener != null) {
            adapter.addListener(listener);
        }
        // Any listener already set is added to the new provider, followed by this adapter so its
        // sums keep updating.
        adapter.addListener(this);//默认加自己的监听
    }

    // 更新某含统计单元格合计数值！
    private void updateCount(int columnIndex) {
        JianChiDataAdapter adapter = getListAdapter();
        int sum = adapter.getRowSum(columnIndex);
        // Zero or negative sums show as blank.
        countViews[columnIndex].setText(sum <= 0 ? "" : Integer.toString(sum));
    }

    private FieldDefinition findSumField(JianChiSettings config) {
        TableDefinition layer = DataManager.getInstance().getLayerByName(config.getTableName());
        if (layer != null) {
            FieldDefinition field = layer.getField(config.getSumField());
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    /**
     * 启动适配器
     */
    public void refresh(List<String> initValues, List<String> headers) {
        // Runs in this order: border, rows, then titles, which resize the columns. The list width
        // is pushed only to a click listener that is already attached; otherwise setClickListener
        // computes it later.
        initBorder();// 设置边框!
        setRowLabels(initValues);// 创建表头，决定展示多少行！
        updateTitles(headers);
        if (clickListener != null) {
            int width = computeWidth(headers.size());
            clickListener.setWidth(width);
        }
    }

    @Override
    public void setClickListener(MzListContract listContract) {
        JianChiDataAdapter dataAdapter = getListAdapter();
        if (dataAdapter != null) {
            // The width comes from the labels already present, so a listener attached before
            // refresh gets a width of 0 until refresh runs.
            int width = computeWidth(dataAdapter.getColumnLabels().size());
            listContract.setWidth(width);
        }

        super.setClickListener(listContract);
    }

    private int computeWidth(int dataCount) {
        dataCount = Math.max(0, dataCount);
        int sumCount = config.getItems().size();
        DisplayMetrics dp = context.getResources().getDisplayMetrics();
        // Allows 100 dp per item sub-column plus 100 dp for the label column, capped at the screen
        // width. For example, 3 labels, 2 items and density 2 give (600 + 100) × 2 = 1400 px, cut
        // to 1080 on a 1080-px screen; zero labels give 0.
        int width = (int) Math.min(dp.widthPixels, (100 * sumCount * dataCount + (dataCount > 0 ? 100 : 0)) * dp.density);
        return width;
    }

    /**
     * 设置左侧的行头
     */
    public void setRowLabels(List<String> rowLabels) {
        getListAdapter().setRowLabels(rowLabels);
        getDataSource().resizeRows(rowLabels.size());
    }

    public void applySettings(JianchiSettings settings) {
        // Invalid settings leave the grid as it is.
        if (settings.isInvalid()) {
            return;
        }
        refresh(rangeValues(settings.getStart(), settings.getEnd(), settings.getStep()), splitValues(settings.getText()));
    }

    private List<String> splitValues(String titleText) {
        List<String> result = new ArrayList<>();

        // String.split drops trailing empty parts, so "a,b," gives two labels, while an empty
        // string still yields one empty label.
        for (String text : titleText.split(",")) {

            result.add(text);
        }
        return result;
    }

    private List<String> rangeValues(int start, int end, int step) {
        List<String> result = new ArrayList<>();

        // The range includes end and needs a positive step to finish: start 6, end 14, step 2
        // gives 6, 8, 10, 12, 14.
        for (int value = start; value <= end; value += step) {
            result.add(Integer.toString(value));
        }
        return result;
    }

    @Override
    public void fillRow(LinearLayout layoutRow, ViewClickListener la) {
        try {
            //填充表头
            LayoutInflater.from(layoutRow.getContext()).inflate(R.layout.jian_chi_view_title_bar, layoutRow, true);
            LinearLayout sz_title_jian_chi_view = layoutRow.findViewById(R.id.sz_title_jian_chi_view);
            LinearLayout dclx_title_jian_chi_view = layoutRow.findViewById(R.id.dclx_title_jian_chi_view);
            LinearLayout zs_sum_title_jian_chi_view = layoutRow.findViewById(R.id.zs_sum_title_jian_chi_view);

            //填充符合表头
            super.fillCells(sz_title_jian_chi_view, 0, getListAdapter().getColumnLabels().size() + 1, la);

            //填充单栏表头，数据加统计列表
            super.fillCells(dclx_title_jian_chi_view, 1, getDataSource().getColumnCount(), la);

            //统计列表填充
            fillCounters(zs_sum_title_jian_chi_view);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 填充统计单元格
     */
    private void fillCounters(LinearLayout counters) {
        counters.removeAllViews();
        counters.setBackgroundColor(backgroundColor);
        counters.setPadding(0, 0, padding, 0);
        int columnCount = getDataSource().getColumnCount();
        countViews = new TextView[columnCount];
        for (int curColIdx = 0; curColIdx < columnCount; curColIdx++) {
            TextView view = createCellView(2, curColIdx, valueStyle, null);
            counters.addView(view);
            countViews[curColIdx] = view;
        }
    }

    /**
     * 在见池下，该数据已经展示左边表头，
     * 表头之外的字段需要扩大返回
     */
    @Override
    public LinearLayout.LayoutParams buildValueParams(int rowIndex, int colIndex) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        // Top header cells after the first take a weight equal to the item count, so each label
        // spans exactly its sub-columns: with 2 items, a label of weight 2 sits over two cells of
        // weight 1.
        if (rowIndex == 0 && colIndex > 0) {
            params.weight = config.getItems().size();
        }
        params.setMargins(padding, 0, 0, 0);
        return params;
    }

    @Override
    public void onRecordCreated(DataRow curRow) {
    }

    @Override
    public void onValueChanged(String oldValue, String newValue, CellSpan curCell) {
        updateCount(curCell.getRowStart());
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        int columnCount = getDataSource().getColumnCount();
        // Starts at 1, so the row-label column gets no sum.
        for (int startCol = 1; startCol < columnCount; startCol++) {
            updateCount(startCol);
        }
    }

}
