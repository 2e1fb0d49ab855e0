/*
 * Lazily created single instance that writes navigation targets into the navigation table of the
 * track database obtained from TrackManager.
 */
package app.track;

import android.content.ContentValues;

import app.dataset.geometry.PointGeometry;
import app.util.CoordinateFormat;

import com.calvira.dradavo.database.DatabaseFile;
import com.calvira.dradavo.track.TrackManager;
import com.calvira.dradavo.util.MapSettings;

public class NavigationStore {
	private static NavigationStore mInstance = null;

	public static NavigationStore getInstance() {
		if (mInstance == null) {
			mInstance = new NavigationStore();
		}
		return mInstance;
	}

	// 轨迹库文件操作
	private DatabaseFile db;

	private NavigationStore() {
		MapSettings.getInstanceNoContext().getTrackManager();

		db = TrackManager.getDatabase();
		TrackManager.openDatabase();
	}

	public long insertNavigation(PointGeometry currentGeoPoint, PointGeometry nextGeoPoint) {
		// Returns -1 when either point is null. Only the next point's rounded coordinates and the
		// current time are stored, and a null db is fetched again from TrackManager before
		// inserting.
		if (currentGeoPoint == null || nextGeoPoint == null) {
			return -1;
		}
		ContentValues cv = new ContentValues();
		cv.put("nav_lon", CoordinateFormat.roundCoordinate(nextGeoPoint.getX()));
		cv.put("nav_lat", CoordinateFormat.roundCoordinate(nextGeoPoint.getY()));
		cv.put("nav_time", CoordinateFormat.formatCurrentTime(6));
		if (db != null) {
			return db.insert("navigation", cv);
		} else {
			db = TrackManager.getDatabase();
			return db.insert("navigation", cv);
		}
	}
}
