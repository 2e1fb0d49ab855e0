package app.offline.tiles.pool.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Redirects database file lookups to the directory named by mapID, so a SQLiteOpenHelper built on
 * this context keeps its files there instead of in the app's default database folder. If the
 * constructor fails, baseDir stays null.
 */
public class DatabaseContext extends ContextWrapper {
    private String baseDir;

    public DatabaseContext(Context context, String mapID) {
	super(context);
	try {
	    // 获得数据库路径,如果不存在，则创建对象对象
	    File dir = new File(mapID, "test").getParentFile();
	    if (!dir.exists()) {
		dir.mkdirs();
	    }

	    // The trailing separator lets file names be appended directly.
	    baseDir = dir.getAbsolutePath() + File.separator;
	} catch (Exception e) {
	    MapControl.logException(e);
	}
    }

    /**
     * Lists every entry in the directory, files and subfolders alike; returns null when baseDir is
     * empty, missing or not a directory, or when an exception occurs.
     */
    public String[] databaseList() {
	try {
	    if (!TextUtils.isEmpty(baseDir)) {
		File baseDirFile = new File(baseDir);
		if (baseDirFile.exists() && baseDirFile.isDirectory()) {
		    return baseDirFile.list();
		}
	    }
	} catch (Exception e) {
	    MapControl.logException(e);
	}
	return null;
    }

    /**
     * A name that contains subfolders gets its parent folders created first. When baseDir is null,
     * new File(null, name) resolves to the name alone.
     */
    public File getDatabasePath(String name) {
	File db = null;
	try {
	    db = new File(baseDir, name);
	    // 数据库文件夹如果不存在,先创建
	    File parent = db.getParentFile();
	    if (!parent.exists()) {
		parent.mkdirs();
	    }

	} catch (Exception e) {
	    MapControl.logException(e);
	}
	return db;
    }

    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
	// Both overloads open the file at getDatabasePath, so database creation also goes to the mapID
	// directory.
	return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
	    DatabaseErrorHandler errorHandler) {
	return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), factory, errorHandler);
    }
}
