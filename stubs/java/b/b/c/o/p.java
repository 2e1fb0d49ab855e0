package b.b.c.o;

import com.drew.lang.GeoLocation;
import com.drew.metadata.exif.GpsDirectory;

/**
 * Stand-in for the metadata-extractor class that the code names by its obfuscated name: com.drew.metadata.exif.GpsDirectory (metadata-extractor 2.11.0). Forwards to the real library.
 */
public class p {
    private final GpsDirectory directory;

    public p(GpsDirectory directory) {
        this.directory = directory;
    }

    /** getGeoLocation(): null when the image holds no usable position */
    public Location e() {
        GeoLocation location = directory.getGeoLocation();
        return location == null ? null : new Location(location);
    }

    /**
     * Stand-in for com.drew.lang.GeoLocation, which the code uses without naming it.
     */
    public static class Location {
        private final GeoLocation location;

        Location(GeoLocation location) {
            this.location = location;
        }

        /** getLatitude() */
        public double a() {
            return location.getLatitude();
        }

        /** getLongitude() */
        public double b() {
            return location.getLongitude();
        }
    }
}
