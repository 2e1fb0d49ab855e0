/*
 * Handles query result rows for the main screen. matchesField checks that a field exists on a
 * layer known to DataManager. matchesValue clears the map selection, selects and zooms to the
 * row's feature, and brings the main activity back to the front. onRowsLoaded passes rows that
 * have query params to matchesValue and otherwise opens the detail form configured for the table.
 */
package cn.dradavo.mapzone.query;

import android.content.Intent;

import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.config.APPConfiguration;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.RowFilter;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.widget.query.QueryLoadTask.QueryParams;

import java.util.ArrayList;

import app.map.geo.render.GeoMapView;

/**
 * 查询结果行的处理者，由主界面登记（DataManager.setRowFilter）：定位把地图缩放到该行的要素并选中它，回到主界面；
 * 详情（没有查询参数时）打开该行的表单
 */
public class MapRowFilter implements RowFilter {
    private final BaseMainActivity main;

    public MapRowFilter(BaseMainActivity main) {
        this.main = main;
    }

    @Override
    public boolean matchesField(String table, String fieldName) {
        TableDefinition layer = DataManager.getInstance().findLayer(table);
        // An unknown table gives false instead of throwing.
        return layer != null && layer.getField(fieldName) != null;
    }

    /** 动作条的定位：表名和行的主键 */
    @Override
    public boolean matchesValue(String table, String primaryKey) {
        GeoMapView map = main.getMapControl().getGeoMap();
        // Clearing first leaves only the located feature selected.
        map.clearSelection();
        // 缩放到要素并选中
        boolean found = map.selectFeatureRow(table, primaryKey);
        // CLEAR_TOP with SINGLE_TOP finishes the screens above the existing main activity and
        // reuses it instead of creating a second one.
        main.startActivity(new Intent(main, main.getClass())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // The main screen comes back even when the feature was not found; the return value only
        // reports whether it was.
        return found;
    }

    /** 行末的定位（带查询参数）或详情 */
    @Override
    public boolean onRowsLoaded(ArrayList<DataRow> rows, int position, QueryParams params) {
        // position must be a valid index into rows.
        DataRow row = rows.get(position);
        if (params != null) {
            return matchesValue(row.getTableName(), row.getPrimaryKeyValue());
        }
        // The detail activity class is chosen per table by APPConfiguration, and it receives the
        // table name and the primary key as extras.
        Intent intent = new Intent(main, APPConfiguration.DetailSettings.getActivityClass(row.getTableName()));
        intent.putExtra("tableName", row.getTableName());
        intent.putExtra("PRIMARY_KEY", row.getPrimaryKeyValue());
        main.startActivity(intent);
        return true;
    }
}
