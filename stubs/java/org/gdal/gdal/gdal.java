package org.gdal.gdal;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for GDAL's Java bindings class org.gdal.gdal.gdal (not served here): only
 * SetConfigOption, which stores the option.
 */
public class gdal {

    private static final Map<String, String> options = new HashMap<>();

    public static synchronized void SetConfigOption(String key, String value) {
        if (value == null) {
            options.remove(key);
        } else {
            options.put(key, value);
        }
    }
}
