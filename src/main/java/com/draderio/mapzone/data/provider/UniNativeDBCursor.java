/*
 * Iterates a native query result held as a long handle and reads each column as a string; a handle
 * of 0 means closed or failed.
 */
package com.draderio.mapzone.data.provider;

public class UniNativeDBCursor {
    private long handle;

    public UniNativeDBCursor(long nativeHandle) {
        handle = nativeHandle;
    }

    public void close() {
        // Closing zeroes the handle, so a second call does nothing and isClosed() then reports
        // true.
        if (handle != 0) {
            native_cursor_close(handle);
            handle = 0;
        }
    }

    private native void native_cursor_close(long handle);

    private native int native_cursor_moveToNext(long handle);

    private native int native_cursor_getColumnCount(long handle);

    private native String native_cursor_getColumnName(long handle, int index);

    private native String native_cursor_getValue(long handle, int index);

    public int getColumnCount() {
        return native_cursor_getColumnCount(handle);
    }

    public String[] getColumnNames() {
        // Names are read with one native call per column, in index order.
        String[] columns = new String[getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = getColumnName(i);
        }
        return columns;
    }

    public boolean isClosed() {
        return handle == 0;
    }

    /**
     * Any other native code, whether the end of the rows or an error, returns false and ends
     * iteration.
     */
    public boolean moveToNext() {
        // 100 即 SQLITE_ROW
        return native_cursor_moveToNext(handle) == 100;
    }

    public String getValue(int columnIndex) {
        return native_cursor_getValue(handle, columnIndex);
    }

    public String getColumnName(int index) {
        return native_cursor_getColumnName(handle, index);
    }
}
