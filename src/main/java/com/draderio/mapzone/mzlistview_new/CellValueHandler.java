/*
 * Links grid cells to data rows. Each CellSpan passed in is cast to ValueCell: its text is the
 * field name and its value is the field definition. Subclasses decide how rows are found, created
 * and stored, and what happens after a save. saveValue resolves or creates the row, writes the
 * value, saves the field and then calls onValueSaved. loadData queries a table inside an
 * OperationTask, then hands the rows to setRows and notifies the listener. The read methods return
 * an empty string when no row matches.
 */
package com.draderio.mapzone.mzlistview_new;

import android.content.Context;

import com.draderio.grid.CellViewFactory;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.mzlistview_new.form.ValueCell;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;

import java.util.ArrayList;

public abstract class CellValueHandler implements ValueValidator<String> {
    protected Context context;
    /**
     * 构造函数
     *
     * @param context
     */
    public CellValueHandler(Context context) {
        this.context = context;
    }


    /**
     * 把值写入单元格对应的数据行并保存该字段
     *
     * @param cellSpan 单元格
     * @param value 要保存的值
     * @return 数据行设置值的结果
     */
    public boolean saveValue(CellSpan cellSpan, String value) {
        // 获取单元格值的字段名
        String field = ((ValueCell) cellSpan).getText();

        // resolveRow falls back to createRow when findRow finds nothing, so a save on an empty
        // cell creates its row first.
        DataRow row = resolveRow(cellSpan);
        // 更新字段值
        boolean isChanged = row.setValue(field, value);
        // 保存字段值
        row.saveField(field);
        // 触发值保存事件
        onValueSaved(field, value, row, cellSpan);

        // saveField and onValueSaved run whether or not setValue reported a change; only the
        // return value reflects that result.
        return isChanged;

    }

    public String getRawValue(CellSpan span) {
        DataRow row = findRow(span);
        // A missing row yields an empty string rather than null, so callers can show the result
        // directly.
        return row == null ? "" : row.getString(((ValueCell) span).getText());
    }

    protected DataRow resolveRow(CellSpan span) {
        DataRow row = findRow(span);
        if (row == null) {
            row = createRow(span);
        }
        return row;
    }

    public abstract DataRow findRow(CellSpan cellSpan);

    /**
     * 获取单元格格式化后的显示值
     *
     * @param span 单元格
     * @return 格式化后的值，找不到数据行时返回空字符串
     */
    public String getFormattedValue(CellSpan span) {

        DataRow row = findRow(span);
        // The field definition comes from the cell itself, not from the table, and is passed to
        // CellViewFactory for formatting.
        FieldDefinition fieldDef =  ((ValueCell) span).getValue();

        return row == null ? "" : CellViewFactory.formatValue(row, fieldDef);
    }

    /**
     * 异步加载数据表
     * <p>在后台任务中查询指定的数据表，完成后在回调中设置数据行并通知监听器</p>
     *
     * @param tableName      数据表名
     * @param tableSuffix    查询参数
     * @param filter         过滤条件
     * @param onLoadListener 加载完成监听器
     */
    public void loadData(String tableName, String tableSuffix, String filter, OnLoadListener onLoadListener) {
        OperationCallback callback = new OperationCallback() {
            @Override
            public Object doingOperate() {

                TableDefinition table = DataManager.getInstance().findLayer(tableName);

                // An unknown table name returns null, which resultOperate treats as nothing
                // loaded.
                return table != null ? table.queryWhere(filter, tableSuffix) : null;
            }

            @Override
            public boolean resultOperate(Context context, Object input) {

                if (input != null) {
                    // The input here is the DataRowSet returned by queryWhere.
                    ArrayList<DataRow> values = ((DataRowSet) input).getRows();

                    // Rows are stored before the listener fires, so onLoaded can read the new
                    // data. Neither call happens when the query returned null.
                    setRows(values);
                    if (onLoadListener != null)
                        onLoadListener.onLoaded();
                }
                return false;
            }

            @Override
            public void resultCancel(Context context) {

            }
        };
        OperationTask task = new OperationTask(context,"加载数据中……", callback);
        task.execute();
    }

    /**
     * The load listener held by a subclass is separate from the one passed to loadData.
     */
    public abstract void setLoadListener(OnLoadListener onLoadListener);

    public abstract DataRow createRow(CellSpan cellSpan);

    public abstract ValueCell prepareCell(ValueCell value);

    public abstract void setRows(ArrayList<DataRow> rows);

    /**
     * 当单元格值被保存时触发
     *
     * @param field 单元格字段名
     * @param value 要保存的值
     * @param row 单元格的数据行
     * @param span 单元格的范围对象
     */
    protected abstract void onValueSaved(String field, String value, DataRow row, CellSpan span);

    /**
     * onLoaded fires only after a non-null query result has been passed to setRows.
     */
    public interface OnLoadListener {
        void onLoaded();
    }
}
