package gpx.io.xml.beans;

import java.util.Date;

/**
 * Stand-in for the GPX library's point bean (a track point: latitude, longitude, time).
 */
public class GpxPoint {
    private double latitude;
    private double longitude;
    private Date time;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
