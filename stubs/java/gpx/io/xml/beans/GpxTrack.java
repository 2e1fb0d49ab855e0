package gpx.io.xml.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GPX library's track bean (one track segment of points).
 */
public class GpxTrack {
    private List<GpxPoint> points = new ArrayList<>();

    public List<GpxPoint> getPoints() {
        return points;
    }

    public void setPoints(List<GpxPoint> points) {
        this.points = points;
    }
}
