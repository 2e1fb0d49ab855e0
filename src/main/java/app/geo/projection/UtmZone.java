/*
 * Enumerates zone widths 3 and 6, plus an unknown kind that holds 1.
 */
package app.geo.projection;

public enum UtmZone {

    ZoneTypeUnKnow(1),

    ZoneType3(3),

    ZoneType6(6);

    private int zone;

    UtmZone(int zone) {
        this.zone = zone;
    }

    /**
     * Maps 6 to ZoneType6; every other number, including 1, falls back to ZoneType3.
     */
    public static UtmZone forNumber(int num) {
        switch (num) {
            case 3:
                return ZoneType3;
            case 6:
                return ZoneType6;
            default:
                return ZoneType3;
        }
    }

    public int getZone() {
        return zone;
    }

    @Override
    public String toString() {
        // Gives the width as text, and an empty string for the unknown kind.
        switch (this) {
            case ZoneType3:
                return "3";
            case ZoneType6:
                return "6";
            default:
                return "";
        }
    }
}
