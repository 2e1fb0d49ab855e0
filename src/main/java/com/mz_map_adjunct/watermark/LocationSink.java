/*
 * Contract for looking up string attributes by path and saving a location with its source, program
 * and remark.
 */
package main.java.com.mz_map_adjunct.watermark;

import android.location.Location;

import java.util.HashMap;

public interface LocationSink {
    public HashMap<String,String> getAttributes(String path);
    void saveRecord(Location location, String source, String program, String remark);
}
