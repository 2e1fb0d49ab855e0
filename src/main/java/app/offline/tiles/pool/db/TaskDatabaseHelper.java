/*
 * Opens OfflineMapTaskManager.db at version 1 inside the folder given by itemName, using
 * DatabaseContext. onCreate builds the offline_task table, and onUpgrade does nothing.
 */
package app.offline.tiles.pool.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class TaskDatabaseHelper extends SQLiteOpenHelper {

    public TaskDatabaseHelper(Context context, String itemName) {
	super(new DatabaseContext(context, itemName), "OfflineMapTaskManager.db", null,
		1);
    }

    public void onCreate(SQLiteDatabase db) {
	try {
	    // If the CREATE fails, the exception is logged and not rethrown, and the transaction ends
	    // without being marked successful.
	    db.beginTransaction();
	    // ID is an autoincrementing key, CREATE_TIME is declared DATETIME, GEOMETRY is a BLOB, and
	    // the remaining columns are TEXT, INTEGER or VARCHAR(500).
	    db.execSQL("CREATE TABLE " + "offline_task" + " (" + "ID"
		    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "CREATE_TIME" + " DATETIME, " + "URL"
		    + " VARCHAR(500), " + "DOWNLOAD_PATH" + " TEXT, " + "TASK_NAME" + " TEXT, " + "SOURCE_KEY"
		    + " TEXT, " + "HDPI" + " TEXT, " + "STATE" + " INTEGER, " + "PAUSE_LEVEL_INDEX" + " INTEGER, "
		    + "PAUSE_X" + " INTEGER, " + "PAUSE_Y" + " INTEGER, " + "LEVELS" + " TEXT, " + "TILE_TOTAL"
		    + " INTEGER, " + "GEOMETRY" + " BLOB " + ");");
	    db.setTransactionSuccessful();
	} catch (Exception e) {
	    MapControl.logException(e);
	} finally {
	    db.endTransaction();
	}
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
