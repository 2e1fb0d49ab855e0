package org.gdal.osr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GDAL's Java bindings class org.gdal.osr.SpatialReference (not served here): reads a
 * .prj WKT, OGC or ESRI dialect (GEOGCS/PROJCS, DATUM, SPHEROID, TOWGS84, PRIMEM, PROJECTION,
 * PARAMETER, UNIT, EXTENSION["PROJ4"]), turns ESRI names into OGC ones and writes the PROJ.4 string
 * of a geographic, transverse Mercator (Gauss-Kruger) or Mercator system; "" for anything else.
 */
public class SpatialReference {

    private static final int OGRERR_NONE = 0;
    private static final int OGRERR_CORRUPT_DATA = 5;

    /** PROJ.4 ellipsoid names by semi-major axis and inverse flattening. */
    private static final Object[][] ELLIPSOIDS = {
            {"WGS84", 6378137.0, 298.257223563},
            {"GRS80", 6378137.0, 298.257222101},
            {"krass", 6378245.0, 298.3},
            {"IAU76", 6378140.0, 298.257},
    };

    private Node root;

    public int ImportFromWkt(String wkt) {
        root = null;
        try {
            Parser parser = new Parser(wkt);
            Node node = parser.node();
            // Any other root, such as COMPD_CS or GEOCCS, which GDAL reads, is refused here with
            // OGRERR_CORRUPT_DATA.
            if (!node.is("PROJCS") && !node.is("GEOGCS")) {
                return OGRERR_CORRUPT_DATA;
            }
            root = node;
            return OGRERR_NONE;
        } catch (RuntimeException e) {
            return OGRERR_CORRUPT_DATA;
        }
    }

    /** ESRI names to OGC ones: datum "D_" prefix, projection names. */
    public int MorphFromESRI() {
        if (root == null) {
            return OGRERR_NONE;
        }
        Node geog = root.is("GEOGCS") ? root : root.child("GEOGCS");
        Node datum = geog == null ? null : geog.child("DATUM");
        // Only the datum's D_ prefix and three projection names are rewritten here, whereas GDAL's
        // ESRI morphing also renames datums, spheroids, parameters and units.
        if (datum != null && datum.text(0).startsWith("D_")) {
            datum.values.set(0, datum.text(0).substring(2));
        }
        Node projection = root.child("PROJECTION");
        if (projection != null) {
            String name = projection.text(0);
            if (name.equalsIgnoreCase("Gauss_Kruger")) {
                name = "Transverse_Mercator";
            } else if (name.equalsIgnoreCase("Mercator_Auxiliary_Sphere")) {
                name = "Popular_Visualisation_Pseudo_Mercator";
            } else if (name.equalsIgnoreCase("Mercator")) {
                name = "Mercator_2SP";
            }
            projection.values.set(0, name);
        }
        return OGRERR_NONE;
    }

    public String ExportToProj4() {
        if (root == null) {
            return "";
        }
        Node extension = root.child("EXTENSION");
        if (extension != null && extension.text(0).equalsIgnoreCase("PROJ4")) {
            return extension.text(1);
        }
        Node geog = root.is("GEOGCS") ? root : root.child("GEOGCS");
        if (geog == null || geog.child("DATUM") == null || geog.child("DATUM").child("SPHEROID") == null) {
            return "";
        }
        String datum = geogDatum(geog);
        if (root.is("GEOGCS")) {
            return "+proj=longlat" + datum + " +no_defs";
        }
        Node projection = root.child("PROJECTION");
        if (projection == null) {
            return "";
        }
        Node unit = root.child("UNIT");
        double toMeter = unit == null ? 1 : unit.num(1);
        String units = toMeter == 1 ? " +units=m" : " +to_meter=" + fmt(toMeter);
        String name = projection.text(0);
        String lon0 = fmt(param("central_meridian", 0));
        String x0 = fmt(param("false_easting", 0) * toMeter);
        String y0 = fmt(param("false_northing", 0) * toMeter);
        if (name.equalsIgnoreCase("Transverse_Mercator")) {
            return "+proj=tmerc +lat_0=" + fmt(param("latitude_of_origin", 0)) + " +lon_0=" + lon0
                    + " +k=" + fmt(param("scale_factor", 1)) + " +x_0=" + x0 + " +y_0=" + y0 + datum + units + " +no_defs";
        } else if (name.equalsIgnoreCase("Mercator_1SP")) {
            return "+proj=merc +lon_0=" + lon0 + " +k=" + fmt(param("scale_factor", 1))
                    + " +x_0=" + x0 + " +y_0=" + y0 + datum + units + " +no_defs";
        } else if (name.equalsIgnoreCase("Mercator_2SP")) {
            return "+proj=merc +lat_ts=" + fmt(param("standard_parallel_1", 0)) + " +lon_0=" + lon0
                    + " +x_0=" + x0 + " +y_0=" + y0 + datum + units + " +no_defs";
        } else if (name.equalsIgnoreCase("Popular_Visualisation_Pseudo_Mercator")) {
            // 球面墨卡托：椭球长半轴上的正球体
            String a = fmt(geog.child("DATUM").child("SPHEROID").num(1));
            return "+proj=merc +a=" + a + " +b=" + a + " +lat_ts=0 +lon_0=" + lon0 + " +x_0=" + x0 + " +y_0=" + y0
                    + " +k=1" + units + " +nadgrids=@null +wktext +no_defs";
        }
        // Other projections, such as Lambert conformal conic or Albers, give an empty string here,
        // while GDAL writes a PROJ.4 string for them.
        return "";
    }

    /** " +datum=WGS84" or " +ellps=... [+towgs84=...]" and " +pm=..." of a GEOGCS node. */
    private static String geogDatum(Node geog) {
        Node datum = geog.child("DATUM");
        Node spheroid = datum.child("SPHEROID");
        double a = spheroid.num(1), rf = spheroid.num(2);
        String name = datum.text(0).replace(' ', '_').toUpperCase();
        StringBuilder sb = new StringBuilder();
        // WGS84 is the only datum written as +datum here, whereas GDAL also names others such as
        // NAD83.
        if ((name.equals("WGS_1984") || name.equals("WGS84")) && ellipsoidName(a, rf).equals("WGS84")) {
            sb.append(" +datum=WGS84");
        } else {
            // Only four ellipsoids are matched by name here, and any other is written as +a and
            // +rf, whereas GDAL also names ellipsoids such as Bessel or Clarke 1866.
            String ellps = ellipsoidName(a, rf);
            if (!ellps.isEmpty()) {
                sb.append(" +ellps=").append(ellps);
            } else if (rf == 0) {
                sb.append(" +a=").append(fmt(a)).append(" +b=").append(fmt(a));
            } else {
                sb.append(" +a=").append(fmt(a)).append(" +rf=").append(fmt(rf));
            }
            Node towgs84 = datum.child("TOWGS84");
            if (towgs84 != null) {
                sb.append(" +towgs84=");
                for (int i = 0; i < towgs84.values.size(); i++) {
                    sb.append(i > 0 ? "," : "").append(fmt(towgs84.num(i)));
                }
            }
        }
        Node primem = geog.child("PRIMEM");
        if (primem != null && primem.num(1) != 0) {
            sb.append(" +pm=").append(fmt(primem.num(1)));
        }
        return sb.toString();
    }

    private static String ellipsoidName(double a, double rf) {
        for (Object[] e : ELLIPSOIDS) {
            if (Math.abs(a - (Double) e[1]) < 0.01 && Math.abs(rf - (Double) e[2]) < 1e-6) {
                return (String) e[0];
            }
        }
        return "";
    }

    /** PARAMETER of the PROJCS by name, ESRI or OGC case. */
    private double param(String name, double defaultValue) {
        for (Object value : root.values) {
            if (value instanceof Node && ((Node) value).is("PARAMETER") && ((Node) value).text(0).equalsIgnoreCase(name)) {
                return ((Node) value).num(1);
            }
        }
        return defaultValue;
    }

    private static String fmt(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    /** A WKT node: its keyword and its values (String for quoted text, bare words and numbers, or Node). */
    private static class Node {
        final String keyword;
        final List<Object> values = new ArrayList<>();

        Node(String keyword) {
            this.keyword = keyword;
        }

        boolean is(String k) {
            return keyword.equalsIgnoreCase(k);
        }

        Node child(String k) {
            for (Object value : values) {
                if (value instanceof Node && ((Node) value).is(k)) {
                    return (Node) value;
                }
            }
            return null;
        }

        String text(int i) {
            return (String) values.get(i);
        }

        double num(int i) {
            return Double.parseDouble(text(i));
        }
    }

    /** Recursive descent over KEYWORD[value,...] (brackets or parentheses). */
    private static class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        Node node() {
            Node node = new Node(word());
            char open = next();
            if (open != '[' && open != '(') {
                throw new IllegalArgumentException("'[' expected at " + pos);
            }
            while (true) {
                skipSpace();
                char c = s.charAt(pos);
                if (c == '"') {
                    int end = s.indexOf('"', pos + 1);
                    node.values.add(s.substring(pos + 1, end));
                    pos = end + 1;
                } else if (Character.isLetter(c)) {
                    int start = pos;
                    String word = word();
                    skipSpace();
                    if (pos < s.length() && (s.charAt(pos) == '[' || s.charAt(pos) == '(')) {
                        pos = start;
                        node.values.add(node());
                    } else {
                        node.values.add(word);
                    }
                } else {
                    int start = pos;
                    while (pos < s.length() && ",])".indexOf(s.charAt(pos)) < 0) {
                        pos++;
                    }
                    node.values.add(s.substring(start, pos).trim());
                }
                char sep = next();
                if (sep == ']' || sep == ')') {
                    return node;
                }
                if (sep != ',') {
                    throw new IllegalArgumentException("',' expected at " + pos);
                }
            }
        }

        private String word() {
            skipSpace();
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("keyword expected at " + pos);
            }
            return s.substring(start, pos);
        }

        private char next() {
            skipSpace();
            return s.charAt(pos++);
        }

        private void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }
    }
}
