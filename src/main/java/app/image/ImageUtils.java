/*
 * Reads a photo's EXIF orientation, GPS position and altitude. It then scans the start of the file
 * as text for XMP gimbal pitch, gimbal yaw and relative altitude. When the photo has a position
 * and a positive altitude, it projects the four image corners from the camera onto flat ground
 * using a fixed field of view and the image's aspect ratio. The resulting east/north offsets in
 * metres become a longitude/latitude box. rotateBitmap returns a rotated bitmap for display.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import main.java.com.mz_map_adjunct.util.Range;

/**
 * 照片信息：EXIF方向、拍摄位置，以及由航拍XMP（云台俯仰角、相对高度）估算的地面覆盖范围
 */
public class ImageUtils {

    /** 估算地面范围时使用的相机水平视场角（度） */
    private static final double FIELD_OF_VIEW = 73.7;
    /** 每度纬度对应的地面距离（米） */
    private static final double METERS_PER_DEGREE = 111319.49;

    public static class ImageInfo {
        private int orientation;
        private double longitude;
        private double latitude;
        private double altitude;
        /**
         * Defaults to straight down when the XMP has no pitch.
         */
        private double pitch = -90;
        /**
         * Stays null unless all four corner rays reach the ground.
         */
        private Range geoBounds;

        /** @return 需要旋转的角度：0、90、180、270 */
        public int getOrientation() {
            return orientation;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getAltitude() {
            return altitude;
        }

        /** @return 云台俯仰角，-90为垂直向下 */
        public double getPitch() {
            return pitch;
        }

        /** @return 照片覆盖的经纬度范围（start/end为经度，min/max为纬度），未知时为null */
        public Range getGeoBounds() {
            return geoBounds;
        }

        /**
         * Returns the same value as getGeoBounds.
         */
        public Range getRange() {
            return geoBounds;
        }
    }

    /**
     * @return 照片信息；文件无法读取时返回null
     */
    public static ImageInfo readImageInfo(String path) {
        ImageInfo info = new ImageInfo();
        try {
            ExifInterface exif = new ExifInterface(path);
            // Any other orientation value, including mirrored ones, is mapped to 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    info.orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    info.orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    info.orientation = 270;
                    break;
                default:
                    info.orientation = 0;
                    break;
            }
            float[] latLong = new float[2];
            // When there are no GPS tags this returns false and the array stays zero, so the
            // position reads 0, 0.
            boolean hasLocation = exif.getLatLong(latLong);
            info.latitude = latLong[0];
            info.longitude = latLong[1];
            // Defaults to 0 when the EXIF has no altitude.
            info.altitude = exif.getAltitude(0);
            // An IOException from reading the file ends the whole method with a null result.
            String xmp = readHead(path);
            Double pitch = readXmpValue(xmp, "GimbalPitchDegree");
            if (pitch != null) {
                info.pitch = pitch;
            }
            Double relative = readXmpValue(xmp, "RelativeAltitude");
            if (relative != null) {
                // A relative altitude from XMP replaces the EXIF altitude and is then used as the
                // height above the ground.
                info.altitude = relative;
            }
            Double yaw = readXmpValue(xmp, "GimbalYawDegree");
            // Without a position or with an altitude of 0 or less, geoBounds stays null.
            if (hasLocation && info.altitude > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the image size, without decoding any pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // Half the ground width when looking straight down; at 100 m this is 100 ×
                // tan(36.85°), about 74.9 m.
                double halfWidth = info.altitude * Math.tan(Math.toRadians(FIELD_OF_VIEW / 2));
                // Height over width, with 0.75 used when the size cannot be read. A 4000×3000
                // image gives 0.75, so 74.9 m wide becomes 56.2 m high.
                double ratio = options.outWidth > 0 ? (double) options.outHeight / options.outWidth : 0.75;
                double halfHeight = halfWidth * ratio;
                // For 90° and 270° images the width and height swap.
                if (info.orientation == 90 || info.orientation == 270) {
                    double t = halfWidth;
                    halfWidth = halfHeight;
                    halfHeight = t;
                }
                double yawRad = Math.toRadians(yaw != null ? yaw : 0);
                // 无偏航角时倾斜方向未知，按垂直向下估算
                double e = Math.toRadians(yaw != null ? info.pitch : -90);
                double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
                double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
                boolean bounded = true;
                for (int i = 0; i < 4; i++) {
                    // The two low bits of i choose the corner: 0 is (-,-), 1 is (+,-), 2 is (-,+)
                    // and 3 is (+,+).
                    double sx = (i & 1) == 0 ? -halfWidth : halfWidth;
                    double sy = (i & 2) == 0 ? -halfHeight : halfHeight;
                    // 角点射线（东、北、上）：高度*前向 + sx*右向 + sy*上向
                    double x = info.altitude * Math.sin(yawRad) * Math.cos(e) + sx * Math.cos(yawRad)
                            - sy * Math.sin(yawRad) * Math.sin(e);
                    double y = info.altitude * Math.cos(yawRad) * Math.cos(e) - sx * Math.sin(yawRad)
                            - sy * Math.cos(yawRad) * Math.sin(e);
                    // With pitch -90 and yaw 0, this gives x = sx, y = sy and z = -altitude, so t
                    // = 1 and the box is ±halfWidth by ±halfHeight.
                    double z = info.altitude * Math.sin(e) + sy * Math.cos(e);
                    // A corner ray that is level or points upward never meets the ground, so no
                    // box is produced.
                    if (z >= 0) {
                        bounded = false;
                        break;
                    }
                    // Scales the ray so it drops by exactly the altitude and ends on the ground
                    // plane.
                    double t = info.altitude / -z;
                    minX = Math.min(minX, x * t);
                    maxX = Math.max(maxX, x * t);
                    minY = Math.min(minY, y * t);
                    maxY = Math.max(maxY, y * t);
                }
                if (bounded) {
                    // A degree of longitude shrinks with the cosine of the latitude; at 60° it is
                    // about 55660 m.
                    double lonScale = METERS_PER_DEGREE * Math.cos(Math.toRadians(info.latitude));
                    info.geoBounds = new Range(info.longitude + minX / lonScale, info.longitude + maxX / lonScale,
                            info.latitude + minY / METERS_PER_DEGREE, info.latitude + maxY / METERS_PER_DEGREE);
                }
            }
            return info;
        } catch (IOException e) {
            return null;
        }
    }

    private static String readHead(String path) throws IOException {
        // Only one read into a 64 KiB buffer is made, so XMP lying beyond the bytes returned is
        // not seen.
        byte[] buffer = new byte[65536];
        InputStream in = new FileInputStream(path);
        try {
            int n = in.read(buffer);
            // ISO-8859-1 maps each byte to one character, so the regex runs over the raw bytes
            // without decoding errors.
            return n <= 0 ? "" : new String(buffer, 0, n, "ISO-8859-1");
        } finally {
            in.close();
        }
    }

    static Double readXmpValue(String xmp, String name) {
        // Matches the attribute form, such as GimbalPitchDegree="-45.5", which gives -45.5.
        Matcher m = Pattern.compile(name + "\\s*=\\s*\"([-+]?[0-9.]+)\"").matcher(xmp);
        if (m.find()) {
            return Double.valueOf(m.group(1));
        }
        // Falls back to the element form, such as <ns:GimbalPitchDegree>-45.5<.
        m = Pattern.compile("<[^>]*" + name + ">([-+]?[0-9.]+)<").matcher(xmp);
        return m.find() ? Double.valueOf(m.group(1)) : null;
    }

    /**
     * 按角度旋转位图
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            // Zero degrees still returns a new immutable copy rather than the input.
            return bitmap.copy(bitmap.getConfig(), false);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the rotated pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
