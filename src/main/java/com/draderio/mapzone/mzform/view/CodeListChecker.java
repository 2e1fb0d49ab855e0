/*
 * Decides whether a field keeps input history. The result is true when the layer's business style
 * has the column, or when the table's configured history fields contain it. Column names are
 * upper-cased before both lookups, so the caller's case does not matter.
 */
package com.draderio.mapzone.mzform.view;

import com.draderio.action.BusinessAction;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;

import java.util.List;

/**
 * @description: 代码表的校验类.
 */
public class CodeListChecker {

    private static boolean checkCodeTable(String layerName, String columnName) {
        BusinessAction codeTable = DataManager.getInstance().getStyle(layerName);
        if (codeTable != null) {
            return codeTable.hasField(columnName.toUpperCase());
        }
        return false;
    }

    private static boolean checkCodeList(String tableName, String columnName) {
        // A missing table or missing table info counts as having no history fields.
        TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
        if (table == null) {
            return false;
        }

        LayerConfig info = table.getTableInfo();
        if (info == null) {
            return false;
        }

        List<String> histColumns = info.getHistoryFields();
        if (!histColumns.isEmpty()) {
            return histColumns.contains(columnName.toUpperCase());
        }

        return false;
    }

    public static boolean isValidCode(String layerName, String columnName) {

        // Both checks always run, even when the first one succeeds.
        boolean code = checkCodeTable(layerName, columnName);

        boolean hist = checkCodeList(layerName,columnName);



        return code || hist;
    }
}
