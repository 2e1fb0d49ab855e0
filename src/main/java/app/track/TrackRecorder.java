/*
 * Stores a track in the database as one row in the track table plus rows in trackPoint, linked by
 * the track_create_time value held in createTime. startTrack sets createTime, startTime and a
 * default name, saves createTime in settings and inserts the track row once. recordPoint then
 * inserts each point under that createTime and updates the row's end time and distance. The load
 * methods read rows back into TrackSummary, TrackPoint or PointGeometry lists, and deleteTrack
 * removes a track together with its points.
 */
package app.track;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.util.CoordinateFormat;

import com.calvira.dradavo.database.DatabaseFile;
import com.calvira.dradavo.track.TrackManager;
import com.calvira.dradavo.util.MapSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrackRecorder {
	public TrackRecorder() {
		TrackManager.init();
		database = TrackManager.getDatabase();
		// When the database from TrackManager reports no connection, it is reopened through
		// TrackManager and fetched again.
		if (!database.Connection()) {
			TrackManager.openDatabase();
			database = TrackManager.getDatabase();
		}
	}

	private DatabaseFile database;
	// 轨迹开始时间戳(ms)
	private long startTimeMillis;
	// 轨迹创建时间
	private String createTime;
	// 轨迹开始时间
	private String startTime;
	// 别名
	private String trackName;
	/**
	 * Initial distance written into a new track row by saveTrack; updateTrackEnd later overwrites
	 * the stored value.
	 */
	private double distance;

	public void recordPoint(TrackPoint trackPoint) {
		// Needs createTime from startTrack or setCreateTime. The point is tagged with it so
		// insertPoint files it under this track, and updateTrackEnd finds the track row by the
		// same value.
		trackPoint.setName(createTime);
		insertPoint(trackPoint);
		long timeMillis = trackPoint.getTime();
		// Point times earlier than the start are clamped: with a start of 1000 ms and a point at
		// 900 ms, the end time written is formatTime(1000).
		String timeString = timeMillis < startTimeMillis ? formatTime(startTimeMillis) : formatTime(timeMillis);
		// The point's own distance replaces the stored distance rather than being added to it.
		updateTrackEnd(timeString, trackPoint.getDistance());
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;

	}

	public void setNote(String note) {
	}

	public void setTrackName(String name) {
		trackName = name;
	}

	public void deleteCurrentTrack() {
		deleteTrack(createTime);

	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getTrackName() {
		return trackName;
	}

	public int countPoints() {
		Cursor cursor = database.rawQuery("select count(*) from trackPoint where track_create_time=?",
				new String[] { getCreateTime() });
		// Stays -1 when the query gives no cursor or no row; the count column is looked up by its
		// literal name "count(*)".
		int trackCount = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				trackCount = cursor.getInt(cursor.getColumnIndex("count(*)"));
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return trackCount;
	}

	public List<TrackSummary> loadTracks() {
		List<TrackSummary> tracksList = new ArrayList<TrackSummary>();

		// Returns an empty list without a database or cursor; otherwise one summary per track row,
		// in cursor order.
		if (database != null) {
			Cursor cursor = database.rawQuery("select * from track", null);
			if (cursor == null) {
				return tracksList;
			}

			TrackSummary trackSummary;
			while (cursor.moveToNext()) {
				trackSummary = new TrackSummary();
				trackSummary.setCreateTime(cursor.getString(cursor.getColumnIndex("track_create_time")));
				trackSummary.setTrackName(cursor.getString(cursor.getColumnIndex("trackName")));
				trackSummary.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
				trackSummary.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
				trackSummary.setDistance(cursor.getDouble(cursor.getColumnIndex("distance")));
				trackSummary.setId(cursor.getInt(cursor.getColumnIndex("id")));
				tracksList.add(trackSummary);
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		return tracksList;
	}

	public void saveTrack() {
		ContentValues cv = new ContentValues();
		cv.put("track_create_time", createTime);
		cv.put("trackName", getTrackName());
		cv.put("startTime", getStartTime());
		cv.put("endTime", "");
		cv.put("distance", distance);
		String selectCreateTimeCount = "select count(*) from track where track_create_time = ?";
		int count = 0;
		if (database != null) {
			Cursor cursor = database.rawQuery(selectCreateTimeCount, new String[] { String.valueOf(createTime) });
			while (cursor.moveToNext()) {
				count = cursor.getInt(cursor.getColumnIndex("count(*)"));
			}
			// Inserts only when no row has this createTime yet, so saving the same track again
			// adds no duplicate row.
			if (count == 0) {
				database.insert("track", cv);
			}
		}

	}

	public void startTrack() {
		TrackManager.openDatabase();
		startTimeMillis = System.currentTimeMillis();
		String formatTimeString = CoordinateFormat.formatTime(5, startTimeMillis);
		// Values set beforehand through setCreateTime and setStartTime are kept; both are replaced
		// only when both are empty. Both come from the same format of the same time, so a new
		// track gets equal createTime and startTime.
		if (TextUtils.isEmpty(createTime) && TextUtils.isEmpty(startTime)) {
			createTime = formatTimeString;
			startTime = formatTime(startTimeMillis);
		}
		MapSettings.getInstanceNoContext().saveString("TRACKCREATETIME", createTime);
		if (TextUtils.isEmpty(getTrackName())) {
			// With no name set, the default name is the same formatted start time.
			setTrackName(formatTimeString);
		}
		setNote("0");
		// Runs after createTime is fixed, so the inserted row carries the key that later point
		// inserts and updates use.
		saveTrack();
	}

	public List<TrackPoint> loadTrackPoints(TrackSummary trackSummary) {
		String[] columns = { "point_id", "point_lon", "point_lat", "point_gpstime" };
		Cursor cursor = database.query("trackPoint", columns, "track_create_time=?",
				new String[] { trackSummary.getCreateTime() });
		List<TrackPoint> geoPoints = new ArrayList<TrackPoint>();
		if (cursor == null) {
			return geoPoints;
		}

		TrackPoint trackPoint;
		while (cursor.moveToNext()) {
			trackPoint = new TrackPoint();
			// Mirrors insertPoint: the point_id column comes back as type and point_gpstime as
			// address.
			trackPoint.setType(cursor.getInt(cursor.getColumnIndex("point_id")));
			trackPoint.setLongitude(cursor.getDouble(cursor.getColumnIndex("point_lon")));
			trackPoint.setLatitude(cursor.getDouble(cursor.getColumnIndex("point_lat")));
			trackPoint.setAddress(cursor.getString(cursor.getColumnIndex("point_gpstime")));
			geoPoints.add(trackPoint);
		}

		cursor.close();
		return geoPoints;
	}

	public List<PointGeometry> loadGeoPoints(String trackCreateTime) {
		String[] columns = { "point_id", "point_lon", "point_lat", "point_gpstime" };
		Cursor cursor = database.query("trackPoint", columns, "track_create_time=?", new String[] { trackCreateTime });
		List<PointGeometry> geoPoints = new ArrayList<PointGeometry>();
		if (cursor == null) {
			return geoPoints;
		}
		TrackPoint trackPoint;
		while (cursor.moveToNext()) {
			trackPoint = new TrackPoint();
			trackPoint.setType(cursor.getInt(cursor.getColumnIndex("point_id")));
			double lon = cursor.getDouble(cursor.getColumnIndex("point_lon"));
			trackPoint.setLongitude(lon);
			double lat = cursor.getDouble(cursor.getColumnIndex("point_lat"));
			trackPoint.setLatitude(lat);
			trackPoint.setAddress(cursor.getString(cursor.getColumnIndex("point_gpstime")));
			// Only lon and lat are kept, as WGS84 points; the TrackPoint built alongside is not
			// returned.
			geoPoints.add(new PointGeometry(SpatialReference.wgs84(), lon, lat));
		}

		if (cursor != null) {
			cursor.close();
		}

		return geoPoints;
	}

	public void deleteTrack(String trackCreateTime) {
		// Reopens system.db under the base directory when not connected, and checks again before
		// the second delete.
		if (database == null || !database.Connection()) {
			File dbFile = new File(MapSettings.getInstanceNoContext().getBaseDir() + "/system.db");
			database.open(dbFile);
		}

		// The track row is removed first, then every point stored under the same create time.
		database.delete("track", "track_create_time=?", new String[] { trackCreateTime });
		if (database == null || !database.Connection()) {
			File dbFile = new File(MapSettings.getInstanceNoContext().getBaseDir() + "/system.db");
			database.open(dbFile);
		}

		database.delete("trackPoint", "track_create_time=?", new String[] { trackCreateTime });
	}

	public long getStartTimeMillis() {
		return startTimeMillis;
	}

	private String formatTime(long timeMillis) {
		return CoordinateFormat.formatTime(5, timeMillis);
	}

	private long insertPoint(TrackPoint trackPoint) {
		ContentValues cv = new ContentValues();
		cv.put("track_create_time", trackPoint.getName());
		cv.put("point_id", trackPoint.getType());
		// Coordinates are rounded by CoordinateFormat.roundCoordinate before storage.
		cv.put("point_lon", CoordinateFormat.roundCoordinate(trackPoint.getLongitude()));
		cv.put("point_lat", CoordinateFormat.roundCoordinate(trackPoint.getLatitude()));
		cv.put("point_gpstime", trackPoint.getAddress());
		return database.insert("trackPoint", cv);
	}

	public int updateTrackEnd(String endTime, double distanceTemp) {
		ContentValues cv = new ContentValues();
		cv.put("endTime", endTime);
		cv.put("distance", distanceTemp);
		// Matches the row by the current createTime and returns whatever database.update returns.
		int flag = database.update("track", cv, "track_create_time=?", new String[] { createTime });
		return flag;
	}

	public void closeDatabase() {
		if (database != null) {
			database.close();
		}
	}
}
