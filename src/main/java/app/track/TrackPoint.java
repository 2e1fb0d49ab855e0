/*
 * Holds one GPS track point as a mutable bean with a type code, a long timestamp, cumulative
 * distance, latitude, longitude and two strings. Setters store values unchanged with no range or
 * null checks, so callers must validate coordinates themselves.
 */
package app.track;

/**
 * GPS轨迹点实体
 */
public class TrackPoint {
	/**
	 * 点类型
	 */
	private int type;

	/**
	 * 定位时间
	 */
	private long time;

	/**
	 * 行驶的总里程
	 */
	private double distance;

	/**
	 * 纬度
	 */
	private double latitude;

	/**
	 * 经度
	 */
	private double longitude;

	/**
	 * 名称
	 */
	private String name;

	/**
	 * 地址(保存格式化的GPS时间)
	 */
	private String address;

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Returns 0 if setType was never called, since int fields default to zero.
	 */
	public int getType() {
		return type;
	}

	public void setIndex(int index) {
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getDistance() {
		return distance;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Returns null until setName is called; getAddress behaves the same way.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
