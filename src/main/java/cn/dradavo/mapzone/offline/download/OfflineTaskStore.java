/*
 * Process-wide singleton holding the in-memory list of offline download tasks and persisting them
 * in table offline_task across two SQLite databases. One is the main database under the base
 * directory's offline map folder; the other is optional and lives in the offline map directory.
 * Tasks with isSelected true are stored in the second database, all others in the main one. init
 * opens both databases once and loads tasks only while the list is empty. Loading matches each row
 * to a cached tile layer by source key and drops rows that cannot be decoded or matched. Access to
 * the list is synchronized on the instance.
 */
package cn.dradavo.mapzone.offline.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.GeometryCodec;
import app.map.tile.CachedTileLayer;
import app.map.tile.TileMatrix;
import app.offline.tiles.pool.db.TaskDatabaseHelper;

import cn.dradavo.mapzone.download.task.DownloadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 下载任务存储管理--离线地图任务
 */
public class OfflineTaskStore {
	private static final OfflineTaskStore INSTANCE = new OfflineTaskStore();
	// 离线下载任务列表
	private ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
	// 本地任务数据库
	private SQLiteDatabase mainDatabase;
	// 离线地图目录下的任务数据库
	private SQLiteDatabase offlineMapDatabase;
	
	private HashMap<Long, DownloadTask> mapTask = new HashMap<Long, DownloadTask>();

	private OfflineTaskStore() {
	}

	public void initAsync(final Context c, final MapControl mapCtrl) {
		c.getApplicationContext();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					List<CachedTileLayer> maps = mapCtrl.getGeoMap().getCachedTileLayers();
					// The main database lives in the "离线地图" folder under the base directory.
					String dirParent = com.calvira.dradavo.util.MapSettings.getInstanceNoContext().getBaseDir() 
					+ "/离线地图/";
					OfflineTaskStore.this.init(c, maps, dirParent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public synchronized void init(Context context, final List<CachedTileLayer> maps, String dirPath) {
		// Each database is opened only while its field is null, so repeated init calls reuse it.
		if (mainDatabase == null) {
			mainDatabase = new TaskDatabaseHelper(context, dirPath).getWritableDatabase();
		}

	if (offlineMapDatabase == null) {
			String offlineMapPath = com.calvira.dradavo.util.MapSettings.getInstanceNoContext().getOfflineMapDir();
			if (!TextUtils.isEmpty(offlineMapPath)) {
				SQLiteOpenHelper helper = new TaskDatabaseHelper(context, offlineMapPath);
				try {
					// On failure the field stays null and loadTasks reads only the main database.
					offlineMapDatabase = helper.getWritableDatabase();
				} catch (Exception e) {
					e.printStackTrace();
					MzLog.logDebug("-------------------------------------------------  离线地图初始化报错：------------------------------------------------- \nofflineMapPath = " + offlineMapPath + "\n" 
							+ Log.getStackTraceString(e)); 
				}
			}
		}
		
		// Loading happens only while the list is empty, so a second init does not duplicate tasks.
		if (this.tasks == null || this.tasks.isEmpty()) {
			this.tasks = this.loadTasks(maps);
		}
	}
	
	public static OfflineTaskStore getInstance() {
		return INSTANCE;
	}

	public synchronized void saveTask(DownloadTask task) {
		// 状态 4：任务已删除
		if (task.getStatus() == 4) {
			return;
		}
		// New tasks have an id of 0 or less; insertTask assigns the row id.
		if (task.getTaskId() > 0) {
			this.updateTask(task);
		} else {
			this.insertTask(task);
		}
	}

	private SQLiteDatabase selectDatabase(DownloadTask task) {
		if (task == null)
			return mainDatabase;
		return task.isSelected() ? offlineMapDatabase : mainDatabase;
	}

	public synchronized void removeTask(DownloadTask task) {
		long taskId = task.getTaskId();
		// Iterating backwards keeps removals from skipping entries. Every match is marked status 4
		// so saveTask later ignores it.
		for (int i = tasks.size() - 1; i >= 0; i--) {
			if (tasks.get(i).getTaskId() == taskId) {
				tasks.remove(i).setStatus(4);
			}
		}
		this.deleteTask(task);
	}

	public synchronized void addTask(DownloadTask task) {
		// The save runs first so an inserted task already has its id when added to the list.
		this.saveTask(task);
		this.tasks.add(task);
	}
	
	public void deleteTask(DownloadTask task) {
		SQLiteDatabase database = this.selectDatabase(task);
		String where = "ID=?";
		database.delete("offline_task", where,
				new String[] { Long.toString(task.getTaskId()) });
	}

	public synchronized DownloadTask findTask(long taskId) {
		for (DownloadTask task : this.tasks) {
			if (task.getTaskId() == taskId) {
				return task;
			}
		}
		return null;
	}

	public synchronized ArrayList<DownloadTask> findTasksBySourceKey(String sourceKey) {
		ArrayList<DownloadTask> result = new ArrayList<DownloadTask>();
		for (DownloadTask task : this.tasks) {
			// getLabel holds the value written to SOURCE_KEY; the comparison ignores case.
			if (task.getLabel().equalsIgnoreCase(sourceKey)) {
				result.add(task);
			}
		}
		return result;
	}

	public synchronized boolean hasTaskNamed(String taskName) {
		for (DownloadTask task : this.tasks) {
			if (task.getTaskName().equalsIgnoreCase(taskName)) {
				return true;
			}
		}
		return false;
	}

	private CachedTileLayer findMapByKey(List<CachedTileLayer> maps, String key) {
		for (CachedTileLayer map : maps) {
			// The match here is exact, unlike the case-insensitive one in findTasksBySourceKey.
			if (map.getKey().equals(key)) {
				return map;
			}
		}
		return null;
	}

	public long insertTask(DownloadTask task) {
		SQLiteDatabase db = selectDatabase(task);

		ContentValues values = new ContentValues();
		values.put("URL", task.getDataUrl());
		values.put("DOWNLOAD_PATH",
				task.getDescription());

		values.put("SOURCE_KEY", task.getLabel());
		// Task getters map onto differently named columns: description to DOWNLOAD_PATH, title to
		// HDPI, progress to TILE_TOTAL.
		values.put("HDPI", task.getTitle());

		values.put("TASK_NAME", task.getTaskName());

		values.put("STATE", task.getStatus());

		values.put("LEVELS", task.getLevelsText());
		values.put("TILE_TOTAL",
				task.getProgress());

		byte[] geometryBytes = task.getGeometryBytes();
		values.put("GEOMETRY", geometryBytes);

		values.put("CREATE_TIME",
				task.getCreateTime());
		long taskId = db.insert("offline_task", null,
				values);
		// SQLiteDatabase.insert returns -1 on error, so the task keeps its old id and the failure
		// is logged.
		if (taskId > 0)
			task.setTaskId(taskId);
		else
			Log.e("offline", "离线任务插入数据库失败");
		return taskId;
	}

	private void updateTask(DownloadTask task) {
		SQLiteDatabase database = this.selectDatabase(task);

		ContentValues values = new ContentValues();
		// Only STATE and TILE_TOTAL change after insertion; the other columns keep their inserted
		// values.
		values.put("STATE", task.getStatus());
		values.put("TILE_TOTAL",
				task.getProgress());
		database.update(
				"offline_task",
				values,
				"ID=?",
				new String[] { Long.toString(task.getTaskId()) });
	}
	
	private ArrayList<DownloadTask> loadTasks(List<CachedTileLayer> maps) {
		
		// 本地地图的任务
		ArrayList<DownloadTask> result = this.queryTasks(maps, mainDatabase);
		// 离线地图目录下的任务
		if (null != this.offlineMapDatabase) {
			ArrayList<DownloadTask> offlineMapTasks = this.queryTasks(maps, offlineMapDatabase);
			for (DownloadTask task : offlineMapTasks) {
				// Only tasks from the offline map database whose isPaused is true are kept. They
				// are marked selected so later saves go back to that database. They follow the
				// main tasks in the result.
				if (task.isPaused()) {
					task.setSelected(true);
					result.add(task);
				}
			}
		}
		return result;
	}

	private ArrayList<DownloadTask> queryTasks(List<CachedTileLayer> maps, SQLiteDatabase database) {
		ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
		String sql = "SELECT * FROM offline_task ORDER BY CREATE_TIME ASC";
		Cursor cursor = database.rawQuery(sql, null);
		// A row that throws is printed and skipped; the cursor is closed after the loop.
		while (cursor.moveToNext()) {
			DownloadTask task = null;
			try {
				task = this.readTask(cursor, maps);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (task != null) {
				tasks.add(task);
			}
		}
		cursor.close();
		return tasks;
	}

	private DownloadTask readTask(Cursor cursor, List<CachedTileLayer> maps) {
		int taskId = cursor.getInt(cursor
				.getColumnIndex("ID"));
		long createTime = cursor.getLong(cursor
				.getColumnIndex("CREATE_TIME"));
		String taskName = cursor.getString(cursor
				.getColumnIndex("TASK_NAME"));
		String url = cursor.getString(cursor
				.getColumnIndex("URL"));
		String description = cursor
				.getString(cursor
						.getColumnIndex("DOWNLOAD_PATH"));
		String sourceKey = cursor.getString(cursor
				.getColumnIndex("SOURCE_KEY"));
		byte[] geometryBytes = cursor.getBlob(cursor
				.getColumnIndex("GEOMETRY"));
		
		
		SpatialGeometry geom = null;
		try {
			geom = GeometryCodec.decode(geometryBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Rows with undecodable geometry or no matching layer return null, and queryTasks drops
		// them. When the layer has no tile scheme, the geometry keeps its own spatial reference.
		if (geom == null) {
			return null;
		}
		CachedTileLayer map = this.findMapByKey(maps, sourceKey);
		if (map == null) {
			return null;
		}
		TileMatrix mapCoord = map.getTileScheme();
		if (mapCoord != null) {
			geom.setSpatialReference(mapCoord.getCoordSystem());
		}
		long totalTiles = cursor.getLong(cursor
				.getColumnIndex("TILE_TOTAL"));
		String levelsText = cursor.getString(cursor
				.getColumnIndex("LEVELS"));
		int[] levels = this.parseLevels(levelsText);
		int status = cursor.getInt(cursor
				.getColumnIndex("STATE"));
		
		// 读取时仍处于 0、1、8、9 的任务视为异常，改为状态 2
		if (status == 1 || status == 0
				|| status == 8
				|| status == 9){
			Log.e("offline", "读取离线下载任务，发现任务状态异常：taskId = " + taskId);
			// Statuses 0, 1, 8 and 9 become 2, and 5 becomes 7; all others are kept.
			status = 2;
		}else if (status == 5){
			// 状态 5 恢复为 7
			status = 7;
		}
		
		DownloadTask result = new DownloadTask(taskId, taskName, url, sourceKey,
				description, levels, mapCoord, geom, createTime, totalTiles,
				status);
		
		return result;
	}

	private int[] parseLevels(String levelsText) {
		// "10,11,12" gives [10, 11, 12]. Text with spaces, such as "10, 11", makes parseInt throw,
		// and queryTasks then drops the row.
		String[] parts = levelsText.split(",");
		int[] levels = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			levels[i] = Integer.parseInt(parts[i]);
		}
		return levels;
	}

    /**
     * 全部离线下载任务
     */
    public synchronized ArrayList<DownloadTask> getTasks() {
        // Returns the stored list itself, so changes made through it affect the store.
        return tasks;
    }

    public synchronized ArrayList<DownloadTask> getUnfinishedTasks() {
        ArrayList<DownloadTask> result = new ArrayList<DownloadTask>();
        for (DownloadTask task : this.tasks) {
            // Keeps tasks whose isPaused is false, the opposite of getDownloadingTasks.
            if (!task.isPaused()) {
                result.add(task);
            }
        }
        return result;
    }
    
    /**
     * 获取 isPaused() 为 true 的任务
     */
    public synchronized ArrayList<DownloadTask> getDownloadingTasks() {
    	ArrayList<DownloadTask> result = new ArrayList<DownloadTask>();
    	for (DownloadTask task : this.tasks) {
    		if (task.isPaused()) {
    			result.add(task);
    		}
    	}
    	return result;
    }
}
