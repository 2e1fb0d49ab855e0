package com.calvira.dradavo.base.data;

import android.location.Location;

import java.util.Map;

/**
 * 拍摄信息：拍摄时的位置，以及按大写标签名取的拍摄信息值(水印模板中带 # 的标签)
 */
public class CaptureInfo {
    private final Location location;
    private final Map<String, String> values;

    public CaptureInfo(Location location, Map<String, String> values) {
        this.location = location;
        this.values = values;
    }

    public Location getLocation() {
        return location;
    }

    public String getValue(String key) {
        return values.get(key);
    }
}
