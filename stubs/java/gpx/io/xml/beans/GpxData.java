package gpx.io.xml.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GPX library's document bean (the tracks of one .gpx file).
 */
public class GpxData {
    private final List<GpxTrack> tracks = new ArrayList<>();

    public void addTrack(GpxTrack track) {
        tracks.add(track);
    }

    public List<GpxTrack> getTracks() {
        return tracks;
    }
}
