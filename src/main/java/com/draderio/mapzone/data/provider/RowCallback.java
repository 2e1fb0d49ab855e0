/*
 * Receives a query result either as an Android Cursor or as a UniNativeDBCursor.
 */
package com.draderio.mapzone.data.provider;

import android.database.Cursor;

/**
 * 读取数据库行回调
 */
public interface RowCallback {
    public void readCursor(Cursor reader);

    public void readNativeCursor(UniNativeDBCursor reader);
}
