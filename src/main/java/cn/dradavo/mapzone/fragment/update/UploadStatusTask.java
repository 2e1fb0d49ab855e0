package cn.dradavo.mapzone.fragment.update;

import android.content.Context;
import android.database.Cursor;

import com.draderio.layer.config.DataManager;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.RowCallback;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;
import com.calvira.dradavo.error.SafeTask;
import com.tornelor.utils.DataConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets found[0] to true if any dataset table still has records in RecordState '0'; the caller
 * runs it once made (so that found is set) and reads the result from the array it passes in.
 */
class UploadStatusTask extends SafeTask {
	final boolean[] found;

	/**
	 * owner is not used; the result goes only into dst.
	 */
	UploadStatusTask(SchemeUpdater owner, Context context, boolean[] dst) {
		super(context);
		this.found = dst;
	}

	@Override
	public void performTask(Context context) throws Exception {
		setActionInfo("检测上传状态");
		DataProvider sv = DataManager.getInstance().getMetaDb();

		final List<String> names = new ArrayList<>();
		RowCallback callback0 = new RowCallback() {
			@Override
			public void readNativeCursor( UniNativeDBCursor cursor) {
				if (cursor.isClosed()) {
					return;
				}
				int col = 0;
				while (cursor.moveToNext()) {
					names.add(cursor.getValue(col));
				}
			}

			@Override
			public void readCursor(Cursor c) {
			}
		};
		// First collects every table name listed in the geodataset table.
		String query = "select " + DataConstants.TABLE_NAME_COLUMN + " from " + DataConstants.GEODATASET_TABLE;
		sv.fillRows(callback0, query);
		// Stops at the first table that has records with RecordState '0'
		RowCallback callback = new UploadStatusCallback(this);
		for (int i = 0; i < names.size(); i++) {
			// Each dataset's records are checked in its "_m" companion table.
			query = "select count(*) from " + names.get(i) + "_m " + " where RecordState='0'";
			sv.fillRows(callback, query);
			if (this.found[0]) {
				return;
			}
		}
	}
}
