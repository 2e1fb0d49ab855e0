/*
 * Converts between integer coordinate-system codes and Chinese display names, and computes a zone
 * number from a longitude. getCrsName and getCrsCode mirror each other. Each zoned family owns a
 * block of consecutive codes, and its zone number is the code minus the block's lower bound plus a
 * base: 24 for 3-degree zones and 12 for 6-degree zones. A name built by getCrsName therefore
 * parses back to the same code. getZoneNumber stands apart and works on a longitude value.
 */
package app.geo.projection;

public class CrsCodes {

    /**
     * Exact codes are tested first, then the zoned blocks. Every range test excludes both of its
     * bounds, so 4490 and 1000000 never fall into the blocks that start at them and reach their
     * own exact branches instead. Any code that matches nothing gets the unknown-system name.
     */
    public static String getCrsName(int code) {
        // Six codes share this one Mercator name, so getCrsCode can hand back only one of them,
        // 900913.
        if (code == 3395
                || code == 900913
                || code == 3857
                || code == 102100
                || code == 102113
                || code == 54004) {
            return "世界墨卡托投影坐标系";
        } else if (code == 4326) {
            return "WGS84坐标系 经纬度";
        } else if (code == 4214) {
            return "北京1954坐标系 经纬度";
        } else if (code == 4610) {
            return "西安1980坐标系 经纬度";
        } else if (code == 4490) {
            return "国家2000坐标系 经纬度";
        } else if (code > 2400 && code < 2422) {
            // Codes 2401 to 2421 map to zones 25 to 45; for example, 2401 - 2400 + 24 = 25. Every
            // zone number this method produces has two digits, and getCrsCode relies on that.
            return "北京54坐标系3度分带" + (code - 2400 + 24) + "带(加带号)";
        } else if (code > 2421 && code < 2443) {
            return "北京54坐标系3度分带" + (code - 2421 + 24) + "带(不加带号)";
        } else if (code > 21412 && code < 21424) {
            // Each 6-degree block holds eleven codes, giving zones 13 to 23; for example, 21413 -
            // 21412 + 12 = 13.
            return "北京54坐标系6度分带" + (code - 21412 + 12) + "带(加带号)";
        } else if (code > 21452 && code < 21464) {
            return "北京54坐标系6度分带" + (code - 21452 + 12) + "带(不加带号)";
        } else if (code > 2348 && code < 2370) {
            return "西安80坐标系3度分带" + (code - 2348 + 24) + "带(加带号)";
        } else if (code > 2369 && code < 2391) {
            return "西安80坐标系3度分带" + (code - 2369 + 24) + "带(不加带号)";
        } else if (code > 2326 && code < 2338) {
            return "西安80坐标系6度分带" + (code - 2326 + 12) + "带(加带号)";
        } else if (code > 2337 && code < 2349) {
            return "西安80坐标系6度分带" + (code - 2337 + 12) + "带(不加带号)";
        } else if (code > 4512 && code < 4534) {
            return "国家2000坐标系3度分带" + (code - 4512 + 24) + "带(加带号)";
        } else if (code > 4533 && code < 4555) {
            return "国家2000坐标系3度分带" + (code - 4533 + 24) + "带(不加带号)";
        } else if (code > 4490 && code < 4502) {
            return "国家2000坐标系6度分带" + (code - 4490 + 12) + "带(加带号)";
        } else if (code > 4501 && code < 4513) {
            return "国家2000坐标系6度分带" + (code - 4501 + 12) + "带(不加带号)";
        } else if (code > 1000022 && code < 1000044) {
            return "WGS84高斯投影坐标系3度分带" + (code - 1000022 + 24) + "带(加带号)";
        } else if (code > 1000043 && code < 1000065) {
            return "WGS84高斯投影坐标系3度分带" + (code - 1000043 + 24) + "带(不加带号)";
        } else if (code > 1000000 && code < 1000012) {
            return "WGS84高斯投影坐标系6度分带" + (code - 1000000 + 12) + "带(加带号)";
        } else if (code > 1000011 && code < 1000023) {
            return "WGS84高斯投影坐标系6度分带" + (code - 1000011 + 12) + "带(不加带号)";
        } else if (code == 1000000) {
            return "北京地方坐标系";
        } else {
            return "未知坐标系统";
        }
    }

    /**
     * Inverts getCrsName. Exact names map to fixed codes. For zoned names, the zone is read from
     * the two characters right after the family prefix and turned back with code = zone + lower
     * bound - base. An unrecognised name returns 0. A null name throws NullPointerException, and a
     * zoned name without two digits at that position throws from substring or parseInt.
     */
    public static int getCrsCode(String crsName) {
        int crsCode = 0;
        int zoneNum;
        // This test is not chained to the else-if below, but no later branch can match this exact
        // string, so 900913 survives to the return.
        if (crsName.equals("世界墨卡托投影坐标系")) {
            crsCode = 900913;
        }
        if (crsName.equals("WGS84坐标系 经纬度")) {
            crsCode = 4326;
        } else if (crsName.equals("北京1954坐标系 经纬度")) {
            crsCode = 4214;
        } else if (crsName.equals("西安1980坐标系 经纬度")) {
            crsCode = 4610;
        } else if (crsName.equals("国家2000坐标系 经纬度")) {
            crsCode = 4490;
        } else if (crsName.equals("北京地方坐标系")) {
            crsCode = 1000000;
        } else if (crsName.contains("北京54坐标系3度分带") && crsName.contains("(加带号)")) {
            zoneNum = Integer.parseInt(crsName.substring(11, 13));
            crsCode = zoneNum + 2400;
            crsCode -= 24;
        } else if (crsName.contains("北京54坐标系3度分带") && crsName.contains("(不加带号)")) {
            zoneNum = Integer.parseInt(crsName.substring(11, 13));
            crsCode = zoneNum + 2421;
            crsCode -= 24;
        } else if (crsName.contains("北京54坐标系6度分带") && crsName.contains("(加带号)")) {
            zoneNum = Integer.parseInt(crsName.substring(11, 13));
            crsCode = zoneNum + 21412;
            crsCode -= 12;
        } else if (crsName.contains("北京54坐标系6度分带") && crsName.contains("(不加带号)")) {
            zoneNum = Integer.parseInt(crsName.substring(11, 13));
            crsCode = zoneNum + 21452;
            crsCode -= 12;
        } else if (crsName.contains("西安80坐标系3度分带") && crsName.contains("(加带号)")) {
            zoneNum = Integer.parseInt(crsName.substring(11, 13));
            crsCode = zoneNum + 2348;
            crsCode -= 24;
        } else if (crsName.contains("西安80坐标系3度分带") && crsName.contains("(不加带号)")) {
            zoneNum = Integer.parseInt(crsName.substring(11, 13));
            crsCode = zoneNum + 2369;
            crsCode -= 24;
        } else if (crsName.contains("西安80坐标系6度分带") && crsName.contains("(加带号)")) {
            zoneNum = Integer.parseInt(crsName.substring(11, 13));
            crsCode = zoneNum + 2326;
            crsCode -= 12;
        } else if (crsName.contains("西安80坐标系6度分带") && crsName.contains("不加带号")) {
            zoneNum = Integer.parseInt(crsName.substring(11, 13));
            crsCode = zoneNum + 2337;
            crsCode -= 12;
        } else if (crsName.contains("国家2000坐标系3度分带") && crsName.contains("(加带号)")) {
            // This prefix is 13 characters long, so the zone starts at index 13.
            zoneNum = Integer.parseInt(crsName.substring(13, 15));
            crsCode = zoneNum + 4512;
            crsCode -= 24;
        } else if (crsName.contains("国家2000坐标系3度分带") && crsName.contains("(不加带号)")) {
            zoneNum = Integer.parseInt(crsName.substring(13, 15));
            crsCode = zoneNum + 4533;
            crsCode -= 24;
        } else if (crsName.contains("国家2000坐标系6度分带") && crsName.contains("(加带号)")) {
            zoneNum = Integer.parseInt(crsName.substring(13, 15));
            crsCode = zoneNum + 4490;
            crsCode -= 12;
        } else if (crsName.contains("国家2000坐标系6度分带") && crsName.contains("(不加带号)")) {
            zoneNum = Integer.parseInt(crsName.substring(13, 15));
            crsCode = zoneNum + 4501;
            crsCode -= 12;
        } else if (crsName.contains("WGS84高斯投影坐标系3度分带") && crsName.contains("(加带号)")) {
            // The WGS84 Gauss prefix is 16 characters long, hence index 16.
            zoneNum = Integer.parseInt(crsName.substring(16, 18));
            crsCode = zoneNum + 1000022;
            crsCode -= 24;
        } else if (crsName.contains("WGS84高斯投影坐标系3度分带") && crsName.contains("(不加带号)")) {
            zoneNum = Integer.parseInt(crsName.substring(16, 18));
            crsCode = zoneNum + 1000043;
            crsCode -= 24;
        } else if (crsName.contains("WGS84高斯投影坐标系6度分带") && crsName.contains("(加带号)")) {
            zoneNum = Integer.parseInt(crsName.substring(16, 18));
            crsCode = zoneNum + 1000000;
            crsCode -= 12;
        } else if (crsName.contains("WGS84高斯投影坐标系6度分带") && crsName.contains("(不加带号)")) {
            zoneNum = Integer.parseInt(crsName.substring(16, 18));
            crsCode = zoneNum + 1000011;
            crsCode -= 12;
        }
        return crsCode;
    }

    /**
     * Returns a 1-based zone index for a longitude. 3-degree zones shift the longitude by 1.5
     * before dividing and 6-degree zones do not; any other zoneType gives 0. The small constant
     * raises the quotient slightly before the int cast truncates it toward zero.
     */
    public static int getZoneNumber(double inputLongitude, int zoneType) {
        if (zoneType == 3) {
            // For example, longitude 117 gives (117 - 1.5) / 3 = 38.5, truncated to 38, plus 1
            // gives zone 39.
            return (int) ((inputLongitude - 1.5 + 8.983153e-09) / zoneType) + 1;
        } else if (zoneType == 6) {
            // For example, longitude 117 gives 117 / 6 = 19.5, truncated to 19, plus 1 gives zone
            // 20.
            return (int) ((inputLongitude + 8.983153e-09) / zoneType) + 1;
        } else {
            return 0;
        }
    }

}
