/*
 * Opens a task's tile-record SQLite database at schema version 2 and, on first creation, builds a
 * table holding one row per tile with its level, column, row and a state. The base helper is given
 * a DatabaseContext built from the cache path rather than the plain app context.
 */
package cn.dradavo.mapzone.download.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.offline.tiles.pool.db.DatabaseContext;

public class TaskDbHelper extends SQLiteOpenHelper {

    public TaskDbHelper(Context context,String cachePath,String cacheFileName) {
        // 数据库实例化
        super(new DatabaseContext(context,cachePath), cacheFileName, null,
                2);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        //待完成文件记录表

        db.beginTransaction();

        try {
            db.execSQL("CREATE TABLE TASK_DOWNLOAD_TITLE (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "LEVEL INTEGER, X INTEGER, Y INTEGER, STATE INTEGER); "
                    + "CREATE UNIQUE INDEX ID_index on TASK_DOWNLOAD_TITLE (ID);");
            // Reached only when execSQL did not throw; after a caught SQLException, endTransaction
            // rolls back, so the table is not created and the error is only printed.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
