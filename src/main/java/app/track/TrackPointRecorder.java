/*
 * Turns raw GPS fixes into an accepted track and stores tracks in a database, in files or in both,
 * chosen by the static storageMethod. recordLocation filters each fix for accuracy, time order,
 * duplicate time, speed outliers and distance, and classifies it. It then updates the running
 * distance, the last and anchor locations, the in-memory point lists and the periodically smoothed
 * scaled coordinate list. It returns the new point without persisting it, and storePoint writes it
 * to the backend. openTrack starts a track, closeTrack deletes an empty track or saves its
 * summary, and both close and clear end in reset, which for non-file storage closes the database
 * and drops the singleton.
 */
package app.track;

import android.location.Location;
import android.text.TextUtils;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.geometry.GeoDistance;
import app.map.geometry.PathSmoother;
import app.util.CoordinateFormat;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TrackPointRecorder {
	public TrackRecorder database;
	public TrackFileStore fileStore;

	public static enum StorageMethod {
		TrackStorageMethod_File, TrackStorageMethod_DB,
		TrackStorageMethod_File_And_DB
	}

	/**
	 * Static and shared by every instance. Each load, save, count and delete switch branches on
	 * it, and switches that lack a TrackStorageMethod_File_And_DB case do nothing for that mode.
	 */
	public static StorageMethod storageMethod = StorageMethod.TrackStorageMethod_DB;

	private String ownerToken;
	private String ownerId;
	private String trackKey; // 当前轨迹标记
	private String trackName;
	/**
	 * Holds the reason for the last accept or reject in recordLocation. The same builder is
	 * reused, so any holder of this reference sees updates.
	 */
	public StringBuilder lastMessage = new StringBuilder();

	private long startTime;
	private long lastTime;
	private long totalDistance;
	private int pointIndex = 0;
	/**
	 * Zero means no fix seen yet. After each accepted point it holds that point's time, so later
	 * gaps are measured from the last accepted fix.
	 */
	private long firstPointTime = 0;
	private PointGeometry lastLocation = null;
	/**
	 * Reference point for the deviation test in classifyPoint. It moves only on type-2 points or
	 * when it is still unset.
	 */
	private PointGeometry anchorLocation = null;
	private long scaledPointCount = 0;
	List<TrackPoint> points = new ArrayList<TrackPoint>(); // 直接在内存中保存最终轨迹
	/**
	 * Distances between recent accepted fixes, capped at five entries by passesOutlierFilter, used
	 * as the running average for outlier rejection.
	 */
	private Queue<Double> recentDistances = new LinkedList<Double>();
	/**
	 * Flat list of longitude, latitude pairs scaled by 1E6 to ints. Its size divided by 2 is the
	 * point count.
	 */
	List<Integer> scaledCoords = new ArrayList<Integer>();
	private ArrayList<PointGeometry> locations = new ArrayList<PointGeometry>();

	public TrackPointRecorder() {
		database = new TrackRecorder();
		fileStore = new TrackFileStore();

		// When settings mark a track as still open, its points are reloaded under the stored
		// create-time key, and locations and totalDistance are rebuilt from them.
		boolean pre = MapSettings.getInstanceNoContext().getBooleanSettingOrDefault("TRACKISOPEN", false);
		if (pre) {
			String key = MapSettings.getInstanceNoContext().getStringOrDefault("TRACKCREATETIME", "");
			if (!TextUtils.isEmpty(key)) {
				database.setCreateTime(key);
				database.setStartTime(key);
				database.setTrackName(key);
				List<PointGeometry> points = database.loadGeoPoints(key);
				if (points.size() > 0) {
					long distance = 0;
					for (int i = 0; i < points.size() - 1; i++) {
						PointGeometry geoPoint = points.get(i);
						locations.add(geoPoint.clone());
						// totalDistance is the sum of distances between consecutive reloaded
						// points, so n points contribute n-1 segments.
						distance += GeoDistance.distance(points.get(i), points.get(i + 1));
					}
					totalDistance = distance;
				}
			}
		}
	}

	private double distanceToLast(PointGeometry current) {
		// With no reference point yet, the distance is 0, which recordLocation treats as the
		// first-point case.
		return lastLocation != null ? GeoDistance.distance(current, lastLocation) : 0;
	}

	private double distanceToAnchor(PointGeometry current) {
		return anchorLocation != null ? GeoDistance.distance(current, anchorLocation) : 0;
	}

	private void setLastMessage(String message) {
		lastMessage.delete(0, lastMessage.length());
		lastMessage.append(message);
	}

	public static TrackPointRecorder instance;

	/**
	 * Created lazily. reset may set instance to null, so the next call builds a fresh recorder
	 * that re-reads the open-track settings.
	 */
	public static TrackPointRecorder getInstance() {
		if (instance == null) {
			instance = new TrackPointRecorder();
		}
		return instance;
	}

	private void loadOwnerId() {
		// The track directory is used as owner only when neither an owner id nor a token has been
		// supplied.
		if (TextUtils.isEmpty(ownerId) && TextUtils.isEmpty(ownerToken)) {
			ownerId = MapSettings.getInstanceNoContext().getTrackDir();
		}
	}

	/**
	 * Pulls the start time and name back from the backend that openTrack just initialised.
	 * Combined storage leaves both unchanged.
	 */
	private void loadStoredState() {
		TrackPointRecorder.StorageMethod method = storageMethod;
		switch (method) {
		case TrackStorageMethod_DB:
			startTime = database.getStartTimeMillis();
			trackName = database.getStartTime();
			break;
		case TrackStorageMethod_File:
			startTime = fileStore.getStartTimeMillis();
			trackName = fileStore.getTrackName();
			break;
		default:
			break;
		}
	}

	private void prepareFileStore() {
		if (TextUtils.isEmpty(ownerId)) {
			ownerId = MapSettings.getInstanceNoContext().getTrackDir();
		}
		// A new file track is started only when no key exists, so repeated calls reuse the current
		// file name as the key. createFile runs every time.
		if (TextUtils.isEmpty(trackKey)) {
			fileStore.startTrack(ownerId, ownerToken);
			trackKey = fileStore.getFileName();
		}
		fileStore.createFile();
	}

	/**
	 * Returns null for every rejected fix and leaves the reason in lastMessage. An accepted point
	 * is added to memory only, and the caller passes it to storePoint to persist it.
	 */
	public TrackPoint recordLocation(Location location) {
		// Times are aligned with TimeUtils.alignToToday before any comparison, and all later gaps
		// are computed on that aligned value.
		long time = TimeUtils.alignToToday(location.getTime());
		float speed = location.getSpeed();
		float accuracy = location.getAccuracy();
		double distanceToLast;
		// 第一点
		if (firstPointTime == 0) {
			firstPointTime = time;
		}

		// 精确度过滤
		if (accuracy > 200.0F) {
			setLastMessage("GPS精度过低" + accuracy);
			return null;
		}

		PointGeometry current = new PointGeometry(SpatialReference.wgs84(), location.getLongitude(), location.getLatitude());
		// On the first fix lastLocation becomes the fix itself, so distanceToLast is 0 and the
		// point is classed as type 2 below.
		if (lastLocation == null) {
			lastLocation = current;
		}
		// Rejects fixes older than the last accepted one, because firstPointTime tracks that time.
		if (time < firstPointTime) {
			setLastMessage("GPS乱序点");
			return null;
		}

		distanceToLast = distanceToLast(current); // 到上一点的距离
		double distance2Anchor = distanceToAnchor(current); // 到锚点的距离
		// Seconds since the last accepted fix, truncated, used by both the outlier filter and the
		// classification.
		long passedTime = (time - firstPointTime) / 1000;

		// 过滤相同时间
		if (points.size() > 0 && (time - firstPointTime < 999L)) {
			setLastMessage("GPS时间差小于1s");
			return null;
		}

		// 异常点过滤
		if (!passesOutlierFilter(distanceToLast, passedTime, speed, accuracy)) {
			setLastMessage("GPS异常超速点");
			return null;
		}

		// 点位记录合理性测试
		int pointType = distanceToLast > 0 ? classifyPoint(passedTime, (long) distanceToLast, (long) distance2Anchor) : 2;
		if (distanceToLast == 0 && points.size() > 0) {
			setLastMessage("GPS坐标恒定点");
			return null;
		}

		/*
		 * Plus plus point valid location and insert it to result array
		 * Increase total distance and update the uptime of location
		 */
		if (pointType == 0) {
			setLastMessage("GPS距离太近点:dist2last=" + distanceToLast);
			return null;
		} else {
			totalDistance += distanceToLast;
			lastTime = System.currentTimeMillis();

			passedTime = (lastTime - startTime) / 1000; // unused yet

			// record the valid location point and it's the column number
			pointIndex++;
			// Built after totalDistance is increased, so the point carries the cumulative distance
			// including its own segment.
			TrackPoint trackPoint = createPoint(location.getLongitude(), location.getLatitude(), time, pointType);
			points.add(trackPoint);
			setLastMessage("GPS正常记录:dist2last=" + distanceToLast);

			// Feeds the scaled copy that addScaledCoord smooths every 100 new points.
			addScaledCoord((int) (location.getLongitude() * 1E6), (int) (location.getLatitude() * 1E6));

			lastLocation = current;
			// Type-2 points, or the first accepted point, become the new anchor, so deviation is
			// measured from the last forced point.
			if (2 == pointType || anchorLocation == null) {
				anchorLocation = lastLocation;
			}

			firstPointTime = time;

			if (null != trackPoint) {
				addLocation(new PointGeometry(SpatialReference.wgs84(), location
						.getLongitude(), location.getLatitude()));
			}

			return trackPoint;
		}
	}

	/**
	 * Only the database backend writes a summary. Other modes return 0.
	 */
	public int saveTrackSummary(String name) {
		int saved = 0;
		switch (storageMethod) {
		case TrackStorageMethod_DB:
			database.setCreateTime(trackKey);
			saved = database.updateTrackEnd(name, totalDistance);
			break;
		}
		return saved;
	}

	public int countCurrentPoints() {
		return countPointsIn(trackKey);
	}

	/**
	 * Clears the in-memory track and the distance. For non-file storage it also closes the
	 * database and drops the singleton, so this instance must not be reused through getInstance
	 * afterwards.
	 */
	public void reset() {
		points.clear();
		locations.clear();
		recentDistances.clear();
		scaledCoords.clear();
		startTime = 0;
		lastTime = 0;
		totalDistance = 0;
		trackName = "0";
		trackKey = "";
		if (storageMethod != StorageMethod.TrackStorageMethod_File) {
			//清除时 关闭数据库
			if (null != database) {
				database.closeDatabase();
			}
			instance = null;
		}
	}

	public List<TrackSummary> listTracks() {
		List<TrackSummary> list = new ArrayList<TrackSummary>();
		switch (storageMethod) {
		case TrackStorageMethod_DB:
			list = database.loadTracks();
			break;
		case TrackStorageMethod_File:
			if (fileStore != null) {
				loadOwnerId();
				list = fileStore.listTracks(ownerId, ownerToken);
			}
			break;
		}
		return list;
	}

	/**
	 * Database mode takes the new record's create time as the track key. File mode opens or
	 * creates the file. Both then reload the start time and name from the backend.
	 */
	public void openTrack() {
		switch (storageMethod) {
		case TrackStorageMethod_DB:
			database.startTrack(); // 创建记录点
			trackKey = database.getCreateTime();
			break;
		case TrackStorageMethod_File:
			prepareFileStore();
			break;
		}
		loadStoredState();
	}

	public void closeTrack() {
		switch (storageMethod) {
		case TrackStorageMethod_DB:
		case TrackStorageMethod_File_And_DB:
			// A track with no distance and no points is deleted rather than saved. Otherwise the
			// summary is written with the current formatted time as its name.
			if (totalDistance == 0 && points.size() == 0) {
				database.setCreateTime(trackKey);
				database.deleteCurrentTrack();
			} else {
				saveTrackSummary(formatTime(System.currentTimeMillis()));
			}
			break;
		case TrackStorageMethod_File:
			if (totalDistance == 0 && points.size() == 0) {
				if (fileStore != null) {
					fileStore.deleteFile(ownerId, ownerToken, trackKey);
				}
			}
			break;
		}

		reset();
	}

	/**
	 * 删除当前轨迹（不保存）并复位
	 */
	public void clearCurrentTrack() {
		deleteTrack(trackKey);
		reset();
	}

	/**
	 * 删除一条轨迹，trackKey为其创建时间
	 */
	public void deleteTrack(String trackKey) {
		switch (storageMethod) {
		case TrackStorageMethod_DB:
		case TrackStorageMethod_File_And_DB:
			database.deleteTrack(trackKey);
			break;
		case TrackStorageMethod_File:
			if (fileStore != null) {
				loadOwnerId();
				fileStore.deleteFile(ownerId, ownerToken, trackKey);
			}
			break;
		}
	}

	private void appendPoint(TrackPoint point) {
		if (fileStore != null) {
			fileStore.appendPoint(point);
		}
	}

	public List<PointGeometry> loadTrackLocations(String trackKey) {
		ArrayList<PointGeometry> points = new ArrayList<PointGeometry>();
		switch (storageMethod) {
		case TrackStorageMethod_DB:
			return database.loadGeoPoints(trackKey);
		case TrackStorageMethod_File:
			if (fileStore != null) {
				loadOwnerId();
				return fileStore.readGeoPoints(ownerId, ownerToken, trackKey);
			}
			break;
		}
		return points;
	}

	public String getDistanceText() {
		// Below 1000 m the text is plain metres. Above that the long division drops the last two
		// digits, so 12345 m becomes 123 and then 12.3 km.
		if (totalDistance < 1000) {
			return "" + formatMeters(totalDistance) + "米";
		} else {
			double shortTotal = totalDistance / 100L;
			return "" + formatMeters((float) shortTotal / 10f) + "公里";
		}
	}

	public String getTrackName() {
		return trackName;
	}

	public int countPointsIn(String trackKey) {
		int count = 0;
		// An empty key counts as zero without touching storage. Combined storage also yields zero,
		// because it has no case here.
		if (TextUtils.isEmpty(trackKey)) {
			return count;
		}
		switch (storageMethod) {
		case TrackStorageMethod_DB:
			database.setCreateTime(trackKey);
			count = database.countPoints();
			break;
		case TrackStorageMethod_File:
			count = fileStore.readGeoPoints(ownerId, ownerToken, trackKey).size();
			break;
		}
		return count;
	}

	public ArrayList<PointGeometry> getLocations() {
		return locations;
	}

	private String formatMeters(double number) {
		return CoordinateFormat.formatNumber(number, 2, false);
	}

	public String getTrackKey() {
		return trackKey;
	}

	/**
	 * Always accepts fixes after a gap longer than ten location intervals (50 s with the
	 * defaults), and accepts the first measured distance while seeding the history with it.
	 */
	private boolean passesOutlierFilter(double distance, long passedTime, float speed, float accuracy) {
		if (passedTime > TrackIntervals.getLocationInterval() * 10 / 1000) {
			return true;
		} else if (recentDistances.size() == 0) {
			if (distance > 0) {
				recentDistances.offer(distance);
			}
			return true;
		} else {
			double sum = 0;
			Iterator<Double> iterator = recentDistances.iterator();
			while (iterator.hasNext()) {
				double element = iterator.next();
				sum += element;
			}

			sum = sum / (double) recentDistances.size();
			// Rejects a jump longer than four times the average recent distance plus the accuracy
			// radius. With an average of 10 m and 5 m accuracy, anything over 45 m is dropped and
			// not added to the history.
			if (sum > 0 && (distance > sum * 8 / 2 + (double) accuracy)) {
				return false;
			} else if (recentDistances.size() >= 5) {
				recentDistances.poll();
			}
			if (distance > 0) {
				recentDistances.offer(distance);
			}
			return true;
		}
	}

	/**
	 * Returns 2 when the gap is too long or the anchor deviation is too large, 0 when the move is
	 * too short, and 1 otherwise. With the defaults: 60 s gives 2, 3 m gives 0, 12 m from the
	 * anchor gives 2, and 7 m within 10 s gives 1.
	 */
	public static int classifyPoint(long passedTime, long distanceToLast, long distance2Middle) {
		if (passedTime > TrackIntervals.getMaximumTimeInterval()) {
			return 2;
		} else if (distanceToLast < TrackIntervals.getMinimumDistanceInterval()) {
			return 0;
		} else if (distance2Middle > TrackIntervals.getMaximumDistanceInterval()) {
			return 2;
		} else {
			return 1;
		}
	}

	/* 创建新定位点 */
	private TrackPoint createPoint(double longitude, double latitude, long times, int tag) {
		// The address field holds the formatted point time, and the distance field holds the
		// cumulative track distance at this point.
		TrackPoint point = new TrackPoint();
		point.setType(pointIndex);
		point.setLongitude(longitude);
		point.setLatitude(latitude);
		point.setAddress(formatTime(times));
		point.setIndex(tag);
		point.setTime(times);
		point.setDistance((double) totalDistance);
		return point;
	}

	/**
	 * Writes an accepted point to the active backend, or to both in combined mode.
	 */
	public void storePoint(TrackPoint point) {
		switch (storageMethod) {
		case TrackStorageMethod_DB:
			database.recordPoint(point);
			break;
		case TrackStorageMethod_File:
			appendPoint(point);
			break;
		case TrackStorageMethod_File_And_DB:
			appendPoint(point);
			database.recordPoint(point);
			break;
		}
	}

	private String formatTime(long time) {
		return CoordinateFormat.formatTime(5, time);
	}

	private void addScaledCoord(int longitude, int latitude) {
		scaledCoords.add(longitude);
		scaledCoords.add(latitude);
		// Smoothing runs when more than 100 pairs have been added since the last run. For example,
		// 101 new pairs after a run left 0 trigger it. The smoother rewrites scaledCoords in
		// place, and the remaining pair count becomes the new baseline.
		if (scaledCoords.size() / 2 - scaledPointCount > 100) // 每100个点，尝试进行一次平滑
		{
			PathSmoother smoothRunner = new PathSmoother();
			smoothRunner.loadPoints(scaledCoords);
			smoothRunner.simplifyRange(0, scaledCoords.size() / 2 - 1);
			smoothRunner.exportKeptPoints(scaledCoords);
			scaledPointCount = scaledCoords.size() / 2;
		}
	}

	public List<TrackPoint> loadPoints(TrackSummary summary) {
		ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
		switch (storageMethod) {
		case TrackStorageMethod_DB:
			return database.loadTrackPoints(summary);
		case TrackStorageMethod_File:
			if (fileStore != null) {
				loadOwnerId();
				return fileStore.readTrackPoints(ownerId, ownerToken, summary.getCreateTime());
			}
			break;
		}
		return points;
	}

	public String formatDistance(double distance) {
		if (distance < 1000) {
			return "" + formatMeters(distance) + "米";
		} else {
			// Unlike getDistanceText, this division is in floating point, so 12345 m becomes
			// 12.345 before formatting to two decimals.
			double shortTotal = distance / 100;
			return "" + formatMeters((float) shortTotal / 10f) + "公里";
		}
	}

	public void saveTrack(String trackName) {
		if (TextUtils.isEmpty(trackName)) {
			return;
		}
		switch (storageMethod) {
		case TrackStorageMethod_DB:
			database.deleteTrack(trackName);
			break;
		case TrackStorageMethod_File:
			if (fileStore != null) {
				fileStore.deleteFile(ownerId, ownerToken, trackName);
			}
			break;
		case TrackStorageMethod_File_And_DB:
			database.deleteCurrentTrack();
			if (fileStore != null) {
				fileStore.deleteFile(ownerId, ownerToken, trackName);
			}
			break;
		}
	}
	
	public void saveCurrentTrack() {
		saveTrack(trackKey);
	}


	public void addLocation(PointGeometry locate) {
		locations.add(locate);
	}
}
