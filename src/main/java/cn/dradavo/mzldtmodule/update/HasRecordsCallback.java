/*
 * Reads the single count(*) value for CheckTask and sets checkTask.hasRecords[0] when it is
 * positive. It never writes false, so one instance can serve every table query and the flag stays
 * set once any table matches.
 */
package cn.dradavo.mzldtmodule.update;

import android.database.Cursor;

import com.draderio.mapzone.data.provider.RowCallback;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;

class HasRecordsCallback implements RowCallback {
    final CheckTask checkTask;

    HasRecordsCallback(CheckTask checkTask) {
        this.checkTask = checkTask;
    }

    @Override
    public void readNativeCursor(UniNativeDBCursor c) {
        if (c.isClosed()) {
            return;
        }
        while (c.moveToNext()) {
            int count = Integer.parseInt(c.getValue(0));
            if (count > 0) {
                checkTask.hasRecords[0] = true;
            }
        }
    }

    @Override
    public void readCursor(Cursor c) {
    }

}
