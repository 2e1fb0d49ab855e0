/*
 * Copies chosen field values into a record from the row of the same table with the largest integer
 * value in a ValueGroup column. When the group's key column is set, only rows sharing the record's
 * value in that column are considered. Only listed fields that the table defines are written.
 */
package cn.dradavo.mapzone.fragment.edit;

import android.text.TextUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.TableDefinition;
import com.draderio.rules.model.ValueGroup;

import java.util.List;

/**
 * 取记录所在表中排序字段值最大的一条记录，把其中的字段值复制到当前记录
 */
public class FieldValueCopier {

    public static void copyMaxValueFields(DataRow item, ValueGroup fengwei) {
        String recordTable = item.getTableName();
        // This text is both the first select column and the name its result is read back by below;
        // e.g. column NUM gives max(CAST(NUM AS INTEGER)).
        String orderField = "max(CAST(" + fengwei.getName() + " AS INTEGER))";

        String sql = "SELECT "
                + orderField + ", *" + " "
                + " FROM " + recordTable;

        // 分类条件
        String groupField = fengwei.getKey();
        String groupCondition = "";
        // 是按组的最大向下传值
        if (!TextUtils.isEmpty(groupField)) {
            groupCondition = item.getString(groupField);
            // 转义单引号，防止值改变SQL语句
            if (groupCondition != null) {
                groupCondition = groupCondition.replace("'", "''");
            }
            groupCondition = " WHERE " + groupField + "='" + groupCondition + "'";
            sql = sql + groupCondition;
        }

        TableDefinition table = DataManager.getInstance().getLayerByName(recordTable);
        DataRowSet rows = table.getProviderForTable().queryTableInfo(sql);
        if (rows.getRowCount() != 1) {
            return;
        }
        DataRow cur = rows.getRow(0);

        String maxSimpleNumValue = cur.getString(orderField);
        // An empty maximum, as from no matching rows, leaves the record unchanged.
        if (TextUtils.isEmpty(maxSimpleNumValue)) {
            return;
        }

        List<String> result = fengwei.getValues();
        for (String str : result) {
            if (table.getField(str) == null) {
                continue;
            }
            item.setValue(str, cur.getString(str));
        }
    }

}
