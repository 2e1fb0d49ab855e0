/*
 * Maps a projection choice made by position to a coordinate system code and turns that code into a
 * display label. resolveProjection maps positions 0–4 of getProjectionOptions to WGS84, the
 * layer's own code, or the values -100, 3 and 6. formatProjectionLabel reads those three as
 * "choose a system" and 3- or 6-degree zones on the layer's datum, and looks up any other code by
 * name. getProjectionDisplayName chains the two.
 */
package cn.dradavo.mapzone.helper2;

import app.geo.projection.CrsCodes;
import app.geo.projection.SpatialReference;

import com.calvira.dradavo.util.MzLog;

public class ProjectionHelper {

    public static String[] getProjectionOptions() {

        return new String[]{
                "投影方式1：原始坐标，不投影",
                "投影方式2：投影到图层坐标系",
                "投影方式3：投影到指定坐标系",
                "投影方式4：投影到图层对应椭球的3度分带",
                "投影方式5：投影到图层对应椭球的6度分带"

        };
    }

    public static String formatProjectionLabel(SpatialReference spatialRef, int choosedIndex) {
        MzLog.logDebug("");

        String datumName;

        // The values -100, 3 and 6 come from resolveProjection, so a real coordinate system code
        // equal to 3 or 6 would get the zone label.
        switch (choosedIndex) {
            case -100:
                datumName = "请选择投影坐标系";
                break;

            case 3:
                datumName = getDatumName(spatialRef);
                datumName += "3度分带(加分带)";
                break;

            case 6:
                datumName = getDatumName(spatialRef);
                datumName += "6度分带(加分带)";
                break;
            default:
                // Any other value is treated as a coordinate system code and named through
                // CrsCodes.
                datumName = CrsCodes.getCrsName(choosedIndex);
                break;
        }
        return datumName;
    }

    public static int getZoneIndex(String options) {
        MzLog.logDebug("");
        // Converts a 1-based option to a 0-based index, e.g. "3" gives 2; a parsed value of 0
        // stays 0 instead of becoming -1.
        int num = FileUtils.parseIntSafe(options);
        if (num == 0)
            return 0;
        else
            return num - 1;
    }

    public static int resolveProjection(int projectionType, int layerCrsCode) {
        MzLog.logDebug("");

        // WGS84 is returned for option 0 and for any position outside 0–4.
        int defaultCrsCode = SpatialReference.wgs84().getCode();
        switch (projectionType) {
            case 0:
                return defaultCrsCode;
            case 1:
                return layerCrsCode;
            case 2:
                return -100;
            case 3:
                return 3;
            case 4:
                return 6;
            default:
                return defaultCrsCode;
        }
    }

    public static String getProjectionDisplayName(SpatialReference spatialRef, int projectionType) {
        MzLog.logDebug("");

        int projectionCode = resolveProjection(projectionType, spatialRef.getCode());

        return formatProjectionLabel(spatialRef, projectionCode);
    }

    private static String getDatumName(SpatialReference spatialReference) {
        MzLog.logDebug("");

        // Uses the geographic system behind the layer's reference and drops "经纬度" from its name,
        // so the zone suffix follows the datum name.
        int crsCode = spatialReference.toGeographic().getCode();

        return SpatialReference.nameOf(crsCode).replace("经纬度", "");
    }
}
