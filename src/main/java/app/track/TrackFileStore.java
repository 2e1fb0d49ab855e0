/*
 * Records track points to plain-text .tra files and reads them back. startTrack fixes the start
 * time, the track name derived from it, the directory and the file name. createFile and
 * appendPoint use that shared state, so they must come after startTrack. Each point is one line
 * "lon,lat,time" ending in CRLF. The read methods rebuild the path with buildFilePath from
 * baseDir, name and fileName and parse only lines that contain a comma. listTracks combines
 * readLines, extractTime and computeDistance into one TrackSummary per file.
 */
package app.track;

import android.text.TextUtils;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.geometry.GeoDistance;
import app.util.CoordinateFormat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 轨迹文件实现类
 *
 */
public class TrackFileStore {
	// 轨迹开始时间戳(ms)
	private long startTimeMillis;
	// 文件所在目录
	private String directory;
	// 轨迹文件名
	private String fileName;
	/**
	 * Formatted start time set by startTrack, embedded in the file name by buildFileName.
	 */
	private String trackName;

	public String getFileName() {
		return fileName;
	}

	public long getStartTimeMillis() {
		return startTimeMillis;
	}

	// 开始记录轨迹
	public void startTrack(String baseDir, String name) {
		startTimeMillis = System.currentTimeMillis();
		// This must run before buildFileName, because the file name embeds trackName.
		trackName = formatTime(startTimeMillis);
		// Creates baseDir/轨迹/name/ if it is missing; with an empty name the file goes directly in
		// baseDir.
		directory = ensureDirectory(baseDir, name);
		fileName = buildFileName(name);
	}

	// 创建轨迹文件
	public void createFile() {
		// Does nothing until startTrack has set the directory and file name. An existing file is
		// left as it is, so earlier points are kept.
		if (TextUtils.isEmpty(directory) || TextUtils.isEmpty(fileName))
			return;
		try {
			String path = directory + "/" + fileName;
			File file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			MapControl.logException(e);
		}
	}

	// 添加一个采集点
	public void appendPoint(TrackPoint trackPoint) {
		String path = directory + "/" + fileName;
		if (TextUtils.isEmpty(path))
			return;
		// 保存时保持6位小数
		DecimalFormat decimalFormat = new DecimalFormat("00.000000", DecimalFormatSymbols.getInstance(Locale.US));
		decimalFormat.applyPattern("00.000000");
		StringBuilder buffer = new StringBuilder();
		buffer.append(decimalFormat.format(trackPoint.getLongitude()));
		buffer.append(",");
		buffer.append(decimalFormat.format(trackPoint.getLatitude()));
		buffer.append(",");
		buffer.append(formatTime(trackPoint.getTime()));
		buffer.append("\r\n");
		// The file is opened in append mode for this one line and closed again, so each point is
		// written at once.
		appendLine(path, buffer.toString());
	}

	// 获取目录下所有轨迹
	public List<TrackSummary> listTracks(String baseDir, String name) {
		List<TrackSummary> trackSummarys = new ArrayList<TrackSummary>();
		// Null when the directory is missing; null and empty both give an empty list.
		File[] files = listTrackFiles(baseDir, name);
		if (files == null || files.length == 0) {
			return trackSummarys;
		}

		TrackSummary trackSummary;
		for (File file : files) {
			String fileName = file.getName();
			List<String> lines = readLines(baseDir, name, fileName);
			// Files with no non-empty line are skipped, which also keeps computeDistance from
			// reading a first line that does not exist.
			if (lines == null || lines.size() == 0) {
				continue;
			}
			// Start and end times come from the first and last non-empty lines. extractTime gives
			// an empty string when a line lacks exactly three fields.
			String firstTimeClause = lines.get(0);
			String startTimeString = extractTime(firstTimeClause);
			String lastTimeClause = lines.get(lines.size() - 1);
			String endTimeString = extractTime(lastTimeClause);
			// 添加轨迹
			trackSummary = new TrackSummary();
			// The file name fills both create time and name, and the id is 0 because a file has no
			// database row.
			trackSummary.setCreateTime(fileName);
			trackSummary.setTrackName(fileName);
			trackSummary.setStartTime(startTimeString);
			trackSummary.setEndTime(endTimeString);
			trackSummary.setDistance(computeDistance(lines));
			trackSummary.setId(0);
			trackSummarys.add(trackSummary);
		}

		return trackSummarys;
	}

	// 删除轨迹文件
	public void deleteFile(String baseDir, String name, String fileName) {
		// The path has the same layout as the one used for writing; a missing file is ignored.
		String filePath = buildFilePath(baseDir, name, fileName);
		File file = new File(filePath);
		if (file.exists())
			file.delete();
	}

	// 读取轨迹文件中的所有轨迹点
	public List<TrackPoint> readTrackPoints(String baseDir, String name, String fileName) {
		String filePath = buildFilePath(baseDir, name, fileName);
		List<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
		try {
			BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if (TextUtils.isEmpty(line))
					continue;
				if (!line.contains(","))
					continue;

				// The third field, the time text, goes into address, and type is set to 0 for
				// every point read from a file.
				String[] values = line.split(",");
				TrackPoint trackPoint = new TrackPoint();
				trackPoint.setType(0);
				trackPoint.setLongitude(parseCoordinate(values[0]));
				trackPoint.setLatitude(parseCoordinate(values[1]));
				trackPoint.setAddress(values[2]);
				trackPoints.add(trackPoint);
			}
		} catch (FileNotFoundException e) {
			MapControl.logException(e);
		} catch (IOException e) {
			MapControl.logException(e);
		}
		return trackPoints;
	}

	public List<PointGeometry> readGeoPoints(String baseDir, String name, String fileName) {
		String filePath = buildFilePath(baseDir, name, fileName);
		List<PointGeometry> geoPoints = new ArrayList<PointGeometry>();
		BufferedReader bufferedReader;
		try {
			bufferedReader = new BufferedReader(new FileReader(filePath));
			double lon;
			double lat;
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if (TextUtils.isEmpty(line))
					continue;
				if (!line.contains(","))
					continue;
				String[] values = line.split(",");
				lon = parseCoordinate(values[0]);
				lat = parseCoordinate(values[1]);
				// Points are built in WGS84 from the stored lon/lat; the time field is not read.
				geoPoints.add(new PointGeometry(SpatialReference.wgs84(), lon, lat));
			}
		} catch (FileNotFoundException e) {
			MapControl.logException(e);
		} catch (IOException e) {
			MapControl.logException(e);
		}

		return geoPoints;
	}

	// 读取轨迹文件的所有非空行
	public List<String> readLines(String baseDir, String name, String fileName) {
		String filePath = buildFilePath(baseDir, name, fileName);
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Blank lines are dropped. On a missing or unreadable file the exception is logged
				// and the lines read so far are returned.
				if (!TextUtils.isEmpty(line)) {
					lines.add(line);
				}
			}
		} catch (FileNotFoundException e) {
			MapControl.logException(e);
		} catch (IOException e) {
			MapControl.logException(e);
		}
		return lines;
	}

	// 提取时间戳
	public String extractTime(String line) {
		if (TextUtils.isEmpty(line))
			return "";

		String times = "";
		String[] values = line.split(",");
		// 格式：经度,纬度,时间
		if (values.length == 3) {
			times = values[2];
		}
		return times;
	}

	public double computeDistance(List<String> lines) {
		double distance = 0;
		String firstClause = lines.get(0);

		PointGeometry lastPoint = new PointGeometry(SpatialReference.wgs84(), 0, 0);

		// 第一个点作为起点
		if (firstClause.contains(",")) {
			String[] values = firstClause.split(",");
			double lon = parseCoordinate(values[0]);
			double lat = parseCoordinate(values[1]);
			lastPoint.setXY(lon, lat);
		}

		// 累加相邻两点间的距离
		PointGeometry currentPoint;
		for (int i = 1; i < lines.size(); i++) {
			String line = lines.get(i);
			currentPoint = new PointGeometry(SpatialReference.wgs84(), 0, 0);
			if (line.contains(",")) {
				String[] split = line.split(",");
				currentPoint.setXY(parseCoordinate(split[0]), parseCoordinate(split[1]));
			}
			distance += GeoDistance.distance(currentPoint, lastPoint);
			lastPoint = currentPoint;
		}
		return distance;
	}

	/**
	 * With name "A" and trackName T the result is "A_轨迹_T.tra"; with an empty name it is
	 * "轨迹_T.tra".
	 */
	private String buildFileName(String trackDir) {
		if (TextUtils.isEmpty(trackDir)) {
			return "轨迹_" + trackName + ".tra";
		} else {
			return trackDir + "_轨迹_" + trackName + ".tra";
		}
	}

	/**
	 * An empty name returns baseDir itself; otherwise the result is baseDir/轨迹/name/ with a
	 * trailing slash.
	 */
	private String buildDirPath(String baseDir, String fileName) {
		if (TextUtils.isEmpty(fileName))
			return baseDir;

		return baseDir + "/轨迹/" + fileName + "/";
	}

	/**
	 * Same layout as buildDirPath: baseDir "/sd", name "A" and file "x.tra" give "/sd/轨迹/A/x.tra".
	 */
	private String buildFilePath(String baseDir, String name, String fileName) {
		if (TextUtils.isEmpty(name))
			return baseDir + "/" + fileName;
		return baseDir + "/轨迹/" + name + "/" + fileName;
	}

	private String formatTime(long timeMillis) {
		return CoordinateFormat.formatTime(7, timeMillis);
	}

	private String ensureDirectory(String baseDir, String fileName) {
		String dirPath = buildDirPath(baseDir, fileName);
		File file = new File(dirPath);
		if (!file.exists()) {
			// mkdirs将目录以及父目录全建好
			file.mkdirs();
		}
		return dirPath;
	}

	private File[] listTrackFiles(String baseDir, String name) {
		String dirPath = buildDirPath(baseDir, name);
		File f = new File(dirPath);
		if (!f.exists())
			return null;
		{
			// Keeps names ending in .tra in any letter case, such as "a.TRA". listFiles itself
			// returns null if the directory cannot be listed.
			File[] trackFiles = f.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().toLowerCase().endsWith(".tra".toLowerCase());
				}
			});

			return trackFiles;
		}

	}

	private void appendLine(String path, String line) {
		BufferedWriter bufferedWriter = null;
		try {
			bufferedWriter = new BufferedWriter(new FileWriter(path, true));
			bufferedWriter.append(line);
			bufferedWriter.flush();
		} catch (IOException e) {
			MapControl.logException(e);
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					MapControl.logException(e);
				}
			}
		}
	}

	/**
	 * Empty text counts as 0. Any other text goes straight to Double.parseDouble, which throws
	 * NumberFormatException on non-numeric input.
	 */
	private double parseCoordinate(String str) {
		if (TextUtils.isEmpty(str))
			return 0;
		return Double.parseDouble(str);
	}

	public String getTrackName() {
		return trackName;
	}
}
