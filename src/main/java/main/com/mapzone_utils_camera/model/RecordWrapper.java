/*
 * Adapts a DataRow and a table id to the RecordStore interface. The id is the row's primary key
 * value, reads and writes go straight to the row by column name, save is passed to the row, and
 * toJson is built by StoreJsonUtils from this wrapper. getAdjunctModel always returns null.
 */
package main.com.mapzone_utils_camera.model;

import com.draderio.layer.config.DataRow;
import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.base.store.StoreJsonUtils;

import org.json.JSONObject;

public class RecordWrapper implements RecordStore {

    private DataRow row;
    private String tableId;
    public RecordWrapper(String tableId, DataRow row) {
        this.tableId = tableId;
        this.row = row;
    }

    @Override
    public String getId() {
        return row.getPrimaryKeyValue();
    }

    @Override
    public String getTableId() {
        return tableId;
    }

    @Override
    public AdjunctModel getAdjunctModel() {
        return null;
    }

    @Override
    public String getValue(String column) {
        return row.getString(column);
    }

    @Override
    public String getValueName(String column) {
        // Returns the row's formatted value for display, while getValue returns the raw string.
        return row.getFormattedValue(column);
    }

    @Override
    public boolean save() {
        return row.save();
    }

    @Override
    public boolean setValue(String column, String value) {
        return row.setValue(column, value);
    }

    @Override
    public JSONObject toJson() {
        return StoreJsonUtils.toJson(this);
    }
}
