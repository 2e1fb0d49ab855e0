/*
 * Reads the track sampling settings and derives the recording thresholds from them. Example with
 * the defaults: 5 s gives a 5000 ms location interval and a 50 s maximum gap, and a 5 m step gives
 * a 10 m maximum deviation.
 */
package app.track;

import com.calvira.dradavo.util.MapSettings;

/**
 * 轨迹采点的时间、距离间隔，取自轨迹设置（采点频率，秒；采点步距，米）
 */
public class TrackIntervals {

    /**
     * Setting text that does not parse as a number falls back to the default, not to zero.
     */
    private static double readSetting(String key, double defaultValue) {
        try {
            return Double.parseDouble(MapSettings.getInstanceNoContext().getStringOrDefault(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return 定位间隔（毫秒）
     */
    public static long getLocationInterval() {
        return (long) (readSetting("TRACK_LINE_COLLECTION_FREQUENCY_STRING", 5) * 1000);
    }

    /**
     * @return 两个记录点之间的最长时间（秒），超过时必须记录
     */
    public static long getMaximumTimeInterval() {
        return getLocationInterval() * 10 / 1000;
    }

    /**
     * @return 两个记录点之间的最小距离（米），不到时不记录
     */
    public static long getMinimumDistanceInterval() {
        // The cast truncates, so a setting of 7.9 becomes a 7 m minimum.
        return (long) readSetting("TRACK_LINE_COLLECTION_STEP_DISTANCE_STRING", 5);
    }

    /**
     * @return 中间点偏离首尾连线的最大距离（米），超过时必须记录
     */
    public static long getMaximumDistanceInterval() {
        return getMinimumDistanceInterval() * 2;
    }
}
