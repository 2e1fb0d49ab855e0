package gpx.io.xml;

import gpx.io.xml.beans.GpxData;
import gpx.io.xml.beans.GpxPoint;
import gpx.io.xml.beans.GpxTrack;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the GPX library's writer: writes the tracks as a GPX 1.1 document (trk/trkseg/trkpt with
 * lat, lon and UTC time).
 */
public class GpxWriter {

    public void write(GpxData data, OutputStream out) throws IOException {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writer.write("<gpx version=\"1.1\" creator=\"Mapzone\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        for (GpxTrack track : data.getTracks()) {
            writer.write("  <trk>\n    <trkseg>\n");
            for (GpxPoint point : track.getPoints()) {
                writer.write("      <trkpt lat=\"" + point.getLatitude() + "\" lon=\"" + point.getLongitude() + "\">");
                if (point.getTime() != null) {
                    writer.write("<time>" + utc.format(point.getTime()) + "</time>");
                }
                writer.write("</trkpt>\n");
            }
            writer.write("    </trkseg>\n  </trk>\n");
        }
        writer.write("</gpx>\n");
        writer.flush();
    }
}
