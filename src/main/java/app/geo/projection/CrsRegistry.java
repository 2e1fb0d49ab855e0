/*
 * Holds one lazily built table of coordinate-system codes, grouped by datum, and turns a code into
 * a display name. buildGroups fills four CrsGroup objects. Each group is a list of ZoneEntry items
 * that either match one exact code and return a fixed name, or match an open code range and
 * compute a zone name from the code. getName asks the groups in insertion order, and the first
 * group with a matching entry formats the name.
 */
package app.geo.projection;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CrsRegistry {

    private static CrsRegistry instance;
    private List<CrsGroup> groups = new ArrayList<>();

    private CrsRegistry() {
        buildGroups();
    }

    /**
     * build groups/zones
     */
    private void buildGroups() {
        groups = new ArrayList<>();
        //--- 1) 北京54 ---
        {
            List<ZoneEntry> entries = new ArrayList<>();

            entries.add(new ZoneEntry(4214, "北京54经纬度"));
            // Range bounds are exclusive, so this entry matches 2401 to 2421. It formats 2401 as
            // zone 2401 - 2400 + 24 = 25.
            entries.add(new ZoneEntry(2400, 2422, "北京54_3度分带", "带(加带号)", 24));
            entries.add(new ZoneEntry(2421, 2443, "北京54_3度分带", "带(不加带号)", 24));
            entries.add(new ZoneEntry(21412, 21424, "北京54_6度分带", "带(加带号)", 12));
            entries.add(new ZoneEntry(21452, 21464, "北京54_6度分带", "带(不加带号)", 12));
            // Exact code 1000000 lives in this group; the WGS84 range that starts at 1000000
            // excludes it, so the two never compete.
            entries.add(new ZoneEntry(1000000, "北京地方坐标系"));
            groups.add(new CrsGroup("北京54经纬度", entries));
        }
        //--- 2) 西安80 ---
        {
            List<ZoneEntry> entries = new ArrayList<>();

            entries.add(new ZoneEntry(4610, "西安80经纬度"));
            entries.add(new ZoneEntry(2348, 2370, "西安80_3度分带", "带(加带号)", 24));
            entries.add(new ZoneEntry(2369, 2391, "西安80_3度分带", "带(不加带号)", 24));
            entries.add(new ZoneEntry(2326, 2338, "西安80_6度分带", "带(加带号)", 12));
            entries.add(new ZoneEntry(2337, 2349, "西安80_6度分带", "带(不加带号)", 12));

            groups.add(new CrsGroup("西安80经纬度", entries));
        }
        //--- 3) 国家2000 ---
        {
            List<ZoneEntry> entries = new ArrayList<>();

            entries.add(new ZoneEntry(4490, "国家2000经纬度"));
            entries.add(new ZoneEntry(4512, 4534, "国家2000_3度分带", "带(加带号)", 24));
            entries.add(new ZoneEntry(4533, 4555, "国家2000_3度分带", "带(不加带号)", 24));
            // This range shares 4490 with the geographic entry above only as an exclusive bound,
            // so 4490 itself still gets the geographic name.
            entries.add(new ZoneEntry(4490, 4502, "国家2000_6度分带", "带(加带号)", 12));
            entries.add(new ZoneEntry(4501, 4513, "国家2000_6度分带", "带(不加带号)", 12));

            groups.add(new CrsGroup("国家2000经纬度", entries));
        }
        //--- 4) WGS84 ---
        {
            List<ZoneEntry> entries = new ArrayList<>();

            entries.add(new ZoneEntry(4326, "WGS84经纬度"));
            entries.add(new ZoneEntry(1000022, 1000044, "WGS84_3度分带", "带(加带号)", 24));
            entries.add(new ZoneEntry(1000043, 1000065, "WGS84_3度分带", "带(不加带号)", 24));
            entries.add(new ZoneEntry(1000000, 1000012, "WGS84_6度分带", "带(加带号)", 12));
            entries.add(new ZoneEntry(1000011, 1000023, "WGS84_6度分带", "带(不加带号)", 12));
            // Each of the six Mercator aliases gets its own exact-code entry, all with the same
            // name.
            entries.add(new ZoneEntry(900913, "Web墨卡托投影"));
            entries.add(new ZoneEntry(3395, "Web墨卡托投影"));
            entries.add(new ZoneEntry(3857, "Web墨卡托投影"));
            entries.add(new ZoneEntry(102100, "Web墨卡托投影"));
            entries.add(new ZoneEntry(102113, "Web墨卡托投影"));
            entries.add(new ZoneEntry(54004, "Web墨卡托投影"));

            groups.add(new CrsGroup("WGS84经纬度", entries));
        }
    }

    /**
     * Creates the registry, and with it the groups, on the first call; every later call returns
     * that same instance.
     */
    public static CrsRegistry getInstance() {
        if (instance == null)
            instance = new CrsRegistry();
        return instance;
    }

    /**
     * 根据 code 获取坐标系名称
     */
    public String getName(int code) {
        // Linear scan over every group and its entries; a code no entry matches falls through to
        // the fixed unknown name.
        for (CrsGroup group : groups) {
            if (group.contains(code))
                return group.getNameFor(code);
        }
        return "未知坐标系统";
    }

    /**
     * Returns the registry's own list rather than a copy, so changes made to it affect later
     * getName lookups.
     */
    public List<CrsGroup> getGroups() {
        return groups;
    }

    // Inner classes

    public class CrsGroup {
        private final String name;
        private List<ZoneEntry> entries;

        public CrsGroup(String name, List<ZoneEntry> entries) {
            this.name = name;
            this.entries = entries;
        }

        public String getName() {
            return name;
        }

        /** 判断 code 是否属于组内 */
        public boolean contains(int code) {
            for (ZoneEntry entry : entries) {
                if (entry.matches(code))
                    return true;
            }
            return false;
        }

        /** 获取 code 的名称 */
        public String getNameFor(int code) {
            // Repeats the search that contains performs and formats with the first matching entry;
            // the fallback is reached only when no entry matches.
            for (ZoneEntry entry : entries) {
                if (entry.matches(code))
                    return entry.formatName(code);
            }
            return "未知坐标系统";
        }

        public List<ZoneEntry> getEntries() {
            return entries;
        }
    }

    /**
     * Zone分区
     */
    public class ZoneEntry {
        /**
         * Used only by range entries: a code matches when it lies strictly between start and end,
         * and offset is added to code - start to give the zone.
         */
        public int start, end, offset;
        public String prefix, suffix;

        /**
         * -1 marks a range entry. Exact-code entries leave start and end at 0, so their range test
         * can never succeed.
         */
        private int code = -1;
        private String name;

        public ZoneEntry(int start, int end, String prefix, String suffix, int offset) {
            this.start = start;
            this.end = end;
            this.prefix = prefix;
            this.suffix = suffix;
            this.offset = offset;
        }

        public ZoneEntry(int code, String name) {
            this.code = code;
            this.name = name;
        }


        public String getName() {
            return name;
        }

        public int getCode() {
            return code;
        }

        /**
         * An exact-code entry returns its stored name. A range entry builds prefix + (code - start
         * + offset) + suffix; for example, 21413 in the 21412–21424 entry gives zone 13.
         */
        public String formatName(int code) {
            if (!TextUtils.isEmpty(name))
                return name;

            if (code <= start && start >= end)
                return "未知坐标系统";

            int zone = code - start + offset;
            return prefix + zone + suffix;
        }

        /**
         * && binds tighter than ||, so this reads as an exact match or a code strictly inside the
         * range.
         */
        public boolean matches(int code) {
            return code == this.code || code > start && code < end;
        }
    }
}
