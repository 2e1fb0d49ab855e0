/*
 * Gives new rows an incrementing code from the table's code rule. For each new row it builds a
 * WHERE filter from the row's values in the rule's filter columns and takes the current maximum of
 * the code column for that filter. It adds the rule's type value and writes the result, padded
 * unless the rule's level is 2. Maxima are cached per filter string during one fillIncrease call,
 * so rows of one group in a batch get consecutive values from a single query.
 */
package app.attribute.autofill;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.layer.config.DataRowSet;
import com.draderio.rules.model.MultiValueList;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 自增业务规则
 */
public class IncreaseFieldFill {

    // 记录自增字段的最大值（字段编号自增特定使用）
    private long maxIncreaseField = 0;

    // 按过滤条件记录各分组已分配的最大值
    private final Map<String, Long> groupMaxCache = new HashMap<String, Long>();

    public IncreaseFieldFill() {
    }

    /**
     * The index argument is ignored.
     */
    public void setIndex(int index) {
    }

    /**
     * Only rows in the DataRowNew state get a value. The cached maximum is kept per filter group and
     * reset at the end so the next call queries again.
     */
    public void fillIncrease(MapControl mapControl, TableDefinition tableDef, List<DataRow> lstDataRow) {

        if (lstDataRow == null || lstDataRow.isEmpty()) {
            return;
        }

        MzLog.logDebug("\u5b57\u6bb5\u7f16\u53f7\u81ea\u589e\u4e1a\u52a1\u89c4\u5219 autoIncreaseField");
        DataRow dataRow = null;
        String errorMsg = "";
        for (int i = 0; i < lstDataRow.size(); i++) {
            dataRow = lstDataRow.get(i);
            // Rows in any other state keep their current code.
            if (dataRow.getState() == DataRowTypes.RowState.DataRowNew) {
                String result = this.applyIncrease(tableDef, dataRow);
                if (!TextUtils.isEmpty(result)) {
                    errorMsg = result;
                }
            }
        }

        // Only the last non-empty message from the batch is shown.
        if (!TextUtils.isEmpty(errorMsg)) {
            String userId = MapSettings.getInstanceNoContext().getUserId();
            DialogUtils.showSingleButtonDialog(mapControl.getContext(), userId, errorMsg);
        }

        groupMaxCache.clear();
    }

    public String applyIncrease(TableDefinition tableDef, DataRow row) {

        String errorMsg = "";
        TableInfo tableInfo = tableDef.getTableInfo();

        // 获得自增配置
        MultiValueList multiSelect = tableInfo.getCodeRule();

        // With no code column named in the rule, the row is left unchanged and no query runs.
        if (multiSelect.isNameEmpty() || tableDef == null) {
            return errorMsg;
        }

        String maxIncreaseField = queryMaxValue(tableDef, row, multiSelect);
        Log.e("maxIncreaseField", "\u6700\u5927\u503c\uff1a" + maxIncreaseField);
        // An empty result counts as 0, so the first code of an empty group equals the type value.
        // The sum is cached under the same filter string that queryMaxValue looks up.
        this.maxIncreaseField = this.parseLongOrZero(maxIncreaseField) + multiSelect.getType();
        MzLog.logDebug("maxIncreaseField\u81ea\u589e\u503c\uff1a" + this.maxIncreaseField);
        this.groupMaxCache.put(this.buildWhereClause(multiSelect, row), this.maxIncreaseField);

        String newIncreaseField = "";
        // Level 2 writes the bare number; other levels pad it. With count 5, value 42 and remark
        // 0, level 0 gives 00042 and level 1 gives 42000.
        int fbcl = multiSelect.getLevel();
        if (fbcl == 2) {
            row.setValue(multiSelect.getName(), String.valueOf(this.maxIncreaseField));
        } else {
            String remark = multiSelect.getRemark();
            newIncreaseField = this.padValue(multiSelect.getCount(), String.valueOf(this.maxIncreaseField), fbcl, remark);
            row.setValue(multiSelect.getName(), newIncreaseField);
        }

        return "";
    }

    /**
     * A value that is already at least count characters long is returned as is. Otherwise remark
     * is repeated once per missing character, so a remark longer than one character makes the
     * result longer than count.
     */
    private String padValue(int count, String padStr, int fbcl, String remark) {

        if (padStr.length() >= count) {
            return padStr;
        }

        if (fbcl == 2) // 不补齐
        {
            return padStr;
        }

        int charCount = count - padStr.length();
        StringBuffer returnStr = new StringBuffer();
        for (int i = 0; i < charCount; i++) {
            returnStr.append(remark);
        }

        if (fbcl == 0) // 在值前面补齐
        {
            returnStr.append(padStr);
        } else // 在值后面补齐
        {
            return padStr + returnStr.toString();
        }

        return returnStr.toString();
    }

    private long parseLongOrZero(String longString) {

        if (TextUtils.isEmpty(longString)) {
            return 0;
        }

        // A non-numeric maximum throws NumberFormatException, which nothing in this class catches.
        return Long.parseLong(longString);
    }

    private String queryMaxValue(TableDefinition tableDef, DataRow dataRow, MultiValueList multiSelect) {

        // After the first query for a filter group, later rows of that group reuse the cached
        // value, which was already incremented. For example, 41 gives 42, then 43 for the next row.
        // Rows with different WHERE filter values use separate cache entries.
        String where = this.buildWhereClause(multiSelect, dataRow);
        Long cachedMax = this.groupMaxCache.get(where);
        if (cachedMax != null) // 过滤执行，优化性能
        {
            return String.valueOf(cachedMax);
        }

        // Casting to int makes MAX compare numbers, so 10 ranks above 9; the same expression text
        // is used to read the column back.
        String columnMax = "MAX(cast( " + multiSelect.getName() + " as int ))";
        DataProvider dataProvider = tableDef.getProviderForTable();

        String sql = " SELECT " + columnMax + " FROM " + tableDef.getName();
        if (!TextUtils.isEmpty(where)) {
            // An empty filter takes the maximum over the whole table.
            sql += " WHERE " + where;
        }
        Log.e("maxIncreaseField", "\u67e5\u8be2\u6761\u4ef6\uff1a" + sql);
        DataRowSet dataRowSet = dataProvider.queryTableInfo(sql);

        // An aggregate query normally returns one row even when nothing matches, with a null value
        // that parseLongOrZero turns into 0.
        if (dataRowSet.getRowCount() == 0) {
            return "";
        } else {
            return dataRowSet.getRow(0).getString(columnMax);
        }
    }

    /**
     * Returns the filter that both narrows the MAX query and keys the cache. For filter columns A
     * and B with row values x and y it gives A ='x' and  B ='y'. No columns, or a null row, give
     * an empty filter.
     */
    private String buildWhereClause(MultiValueList multiSelect, DataRow dataRow) {
        String targetFieldName = "";
        StringBuffer where = new StringBuffer();

        List<String> columnNames = multiSelect.getValues();

        if (columnNames == null || columnNames.isEmpty() || dataRow == null) {
            return where.toString();
        }

        for (int i = 0; i < columnNames.size(); i++) {
            targetFieldName = columnNames.get(i);
            if (!TextUtils.isEmpty(targetFieldName)) {
                String filedvalue = dataRow.getString(targetFieldName);
                // 转义单引号，避免拼接出错误的SQL
                if (filedvalue != null) {
                    filedvalue = filedvalue.replace("'", "''");
                }
                if (i == columnNames.size() - 1) {
                    where.append(targetFieldName + " ='" + filedvalue + "'  ");
                } else {
                    where.append(targetFieldName + " ='" + filedvalue + "' and  ");
                }
            }
        }

        return where.toString();
    }

}
