/*
 * Reads the rows of a count query: column 0 of each row is parsed as an integer, and the owning
 * task's found[0] is set when any count is above zero. A closed native cursor is skipped, and
 * plain Android cursors are not read.
 */
package cn.dradavo.mapzone.fragment.update;

import android.database.Cursor;

import com.draderio.mapzone.data.provider.RowCallback;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;

class UploadStatusCallback implements RowCallback {
	final UploadStatusTask owner;

	UploadStatusCallback(UploadStatusTask owner) {
		this.owner = owner;
	}

	@Override
	public void readNativeCursor( UniNativeDBCursor cursor) {
		if (cursor.isClosed()) {
			return;
		}
		int col = 0;
		while (cursor.moveToNext()) {
			String v = cursor.getValue(col);
			if (Integer.parseInt(v) > 0) {
				this.owner.found[0] = true;
			}
		}
	}

	@Override
	public void readCursor(Cursor c) {
	}
}
