/*
 * Looks for pending records across the data tables and reports the result through a shared flag.
 * performTask first collects every table name listed in the meta database's dataset table. It then
 * counts RecordState '0' rows in each "<name>_m" table through one HasRecordsCallback, which sets
 * hasRecords[0]. The loop stops at the first table that has such rows.
 */
package cn.dradavo.mzldtmodule.update;

import android.content.Context;
import android.database.Cursor;

import com.draderio.layer.config.DataManager;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.RowCallback;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;
import com.calvira.dradavo.error.ImmediateTask;
import com.tornelor.utils.DataConstants;

import java.util.ArrayList;
import java.util.List;

//检测各数据表中是否存在 RecordState 为 0 的记录，结果写入 hasRecords[0]
class CheckTask extends ImmediateTask {
    /**
     * The caller passes in this one-element array and reads hasRecords[0] after the task runs.
     * This class only ever sets it to true, so the caller must start it as false.
     */
    final boolean[] hasRecords;

    CheckTask(DataUpdateHelper helper, Context context, boolean[] hasRecords) {
        super(context);
        this.hasRecords = hasRecords;
    }

    @Override
    public void performTask(Context context) throws Exception {
        setActionInfo("检测上传状态");
        DataProvider dataProvider = DataManager.getInstance().getMetaDb();
        List<String> tableNames = new ArrayList<String>();
        // Only the native cursor path adds names, because readCursor is empty. All names are
        // gathered before any count query runs.
        dataProvider.fillRows(new RowCallback() {

            @Override
            public void readNativeCursor(UniNativeDBCursor c) {
                if (c.isClosed()) {
                    return;
                }
                while (c.moveToNext()) {
                    String tableName = c.getValue(0);
                    tableNames.add(tableName);
                }
            }

            @Override
            public void readCursor(Cursor c) {
            }
        }, "select " + DataConstants.TABLE_NAME_COLUMN + " from " + DataConstants.GEODATASET_TABLE);
        HasRecordsCallback hasRecordsCallback = new HasRecordsCallback(this);
        for (int i = 0; i < tableNames.size(); i++) {
            // A table named "parcel" is counted in "parcel_m".
            String sql = "select count(*) from " + tableNames.get(i) + "_m  where RecordState='0'";
            dataProvider.fillRows(hasRecordsCallback, sql);
            // Once any table has pending rows, the remaining counts cannot change the answer.
            if (hasRecords[0]) {
                break;
            }
        }
    }

}
