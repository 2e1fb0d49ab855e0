/*
 * Plain holder for a track's create, start and end times and its distance.
 * TrackRecorder.loadTracks fills it from database rows, and TrackFileStore.listTracks fills it
 * from .tra files.
 */
package app.track;

/**
 * 轨迹摘要数据
 *
 */
public class TrackSummary {
	public TrackSummary() {

	};

	public void setId(int id) {

	}

	private String createTime;
	private String startTime;
	private String endTime;
	private double distance;

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setTrackName(String trackName) {

	}

	public String getStartTime() {

		return startTime;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setStartTime(String time) {
		startTime = time;
	}

	public void setCreateTime(String time) {
		createTime = time;
	}

	public void setEndTime(String time) {
		endTime = time;
	}

}
