/*
 * Turns a captured JPEG into a saved photo file with a watermark, a trailing location tag and
 * copied EXIF data. compressForSize measures the photo against the byte limit in
 * CameraConfig.timerMode and picks a sample size and quality step. decodeOriented decodes and
 * rotates the photo, applyTableOverlay draws the watermark, and save re-encodes it and appends
 * LocationRecord bytes. writeFile then writes the file, and writeExif copies the original tags
 * into it and adds GPS values. The only shared state is the static CameraConfig fields
 * countdownSeconds and delaySeconds, which compressForSize writes and decodeOriented and save
 * read.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;

import com.calvira.dradavo.base.store.MapRecordStore;
import com.calvira.dradavo.base.store.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;

import app.camera.config.CameraConfig;
import main.com.mapzone_utils_camera.download.PhotoUtil;
import main.java.com.mz_map_adjunct.model.ImageInfo;
import main.java.com.mz_map_adjunct.watermark.LocationRecord;
import main.java.com.mz_map_adjunct.watermark.WatermarkPainter;

import org.bouncycastle.util.Arrays;

/**
 * 拍照结果处理：压缩、旋转、叠加水印，写入文件并补写 EXIF
 */
public class PhotoExporter {

    /**
     * 将 JPEG 数据写入到 path，并附加定位尾注、覆盖 EXIF 信息
     *
     * @param data       拍照得到的 JPEG byte[]
     * @param path       目标存储路径
     * @param imageInfo  图片关联信息，用于水印模板
     * @param store      属性表来源，用于按表 id 取水印属性
     * @param record     当前定位来源
     * @param activity   写入定位尾注的附加文本
     */
    public static void save(byte[] data, String path, ImageInfo imageInfo, RecordStore store, MapRecordStore record,
                            String activity) throws IOException {
        // Null input returns quietly, so no file is created and nothing is thrown.
        if (data == null) {
            return;
        }
        // This must run before decoding and encoding, because it sets countdownSeconds (the sample
        // size read by decodeOriented) and delaySeconds (the quality step used below). When the
        // photo already fits, both are reset; when the limit is 0, they stay as they were.
        PhotoExporter.compressForSize(data);
        // The array is cloned for decoding, and the untouched data is kept for the tag hash and
        // for the EXIF copy.
        Bitmap bitmap = PhotoExporter.applyTableOverlay(imageInfo, record, store, PhotoExporter.decodeOriented(Arrays.clone(data)));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each step of delaySeconds removes 5 from the base quality; for example, with jpegQuality
        // 90 and delaySeconds 2 the photo is encoded at quality 80.
        bitmap.compress(CameraConfig.pictureFormat, CameraConfig.jpegQuality - CameraConfig.delaySeconds * 5, out);
        // The tag is written into the same buffer after the encoded image, so the file holds the
        // JPEG followed by the tag bytes.
        PhotoExporter.appendLocationTag(data, record, out, activity);
        PhotoExporter.writeFile(path, out);
        // This must follow writeFile, because writeExif opens the file already on disk at path and
        // rewrites its attributes.
        PhotoExporter.writeExif(data, path, record);
        bitmap.recycle();
    }

    /**
     * 按 jpegQuality 压缩后超过 timerMode 时，逐步试探降低质量与加大采样率，
     * 结果写入 delaySeconds（降质档数）与 countdownSeconds（采样率）
     */
    public static void compressForSize(byte[] data) {
        // A limit of 0 turns size fitting off and leaves both config fields unchanged.
        if (CameraConfig.timerMode == 0) {
            return;
        }
        Bitmap t_bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        ByteArrayOutputStream t_baos = new ByteArrayOutputStream();
        t_bm.compress(Bitmap.CompressFormat.JPEG, CameraConfig.jpegQuality, t_baos);
        int t_size = t_baos.toByteArray().length;

        // A value of 0 in countdownSeconds makes decodeOriented decode without options.
        if (t_size <= CameraConfig.timerMode) {
            CameraConfig.delaySeconds = 0;
            CameraConfig.countdownSeconds = 0;
            return;
        }
        // Round i first tries quality jpegQuality - 5*i at full size; with jpegQuality 90, round 2
        // tries quality 80.
        for (int i = 1; i < 10; i++) {
            t_baos = new ByteArrayOutputStream();
            t_bm.compress(Bitmap.CompressFormat.JPEG, CameraConfig.jpegQuality - i * 5, t_baos);
            if (t_baos.toByteArray().length <= CameraConfig.timerMode) {
                CameraConfig.delaySeconds = i;
                // A sample size of 1 still decodes at full size, so only the quality drops.
                CameraConfig.countdownSeconds = 1;
                return;
            }

            BitmapFactory.Options t_options = null;
            boolean t_flag = false;
            // Round i then tries sample sizes 2 to i+1, each at base quality and then one step
            // lower; with jpegQuality 90, round 2 tries size 2 at 90 and 85, then size 3 at 90 and
            // 80.
            for (int j = 1; j <= i; j++) {
                t_options = new BitmapFactory.Options();
                t_options.inSampleSize = (j + 1);
                Bitmap t_sampled = BitmapFactory.decodeByteArray(data, 0, data.length, t_options);
                // The buffer is cleared so its length measures only the current attempt.
                t_baos.reset();
                t_sampled.compress(Bitmap.CompressFormat.JPEG, CameraConfig.jpegQuality, t_baos);
                if (t_baos.toByteArray().length <= CameraConfig.timerMode) {
                    CameraConfig.countdownSeconds = (j + 1);
                    CameraConfig.delaySeconds = 0;
                    t_flag = true;
                    break;
                }
                t_baos.reset();
                t_sampled.compress(Bitmap.CompressFormat.JPEG, CameraConfig.jpegQuality - j * 5, t_baos);
                if (t_baos.toByteArray().length <= CameraConfig.timerMode) {
                    CameraConfig.countdownSeconds = (j + 1);
                    CameraConfig.delaySeconds = j;
                    t_flag = true;
                    break;
                }
            }
            // If none of the nine rounds fits the limit, both fields keep whatever values they
            // already had.
            if (t_flag) {
                break;
            }
        }
    }

    /**
     * 将原始数据的 EXIF 字段复制到落地文件（方向置 0），并补写经纬度
     */
    public static void writeExif(byte[] data, String path, MapRecordStore record) {
        // WebP output gets no EXIF and no GPS data at all.
        if (path.toLowerCase().endsWith(".webp")) {
            return;
        }
        // The temp file is only used below API 24, where ExifInterface cannot read from a stream,
        // and the finally block deletes it.
        String tempName = path + "_temp";

        try {
            ExifInterface oldExif = null;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                oldExif = new ExifInterface(new ByteArrayInputStream(data));
            } else {
                FileOutputStream out = new FileOutputStream(tempName);
                out.write(data);
                out.flush();
                out.close();
                oldExif = new ExifInterface(tempName);
            }

            // This reads the file that writeFile has just written, so the file must already exist.
            ExifInterface newExif = new ExifInterface(path);

            // Every public field whose name starts with TAG is read as a static string holding an
            // EXIF tag name; the argument to get is ignored for static fields.
            Field[] t_fields = ExifInterface.class.getFields();
            for (int i = 0; i < t_fields.length; i++) {
                String t_name = t_fields[i].getName();
                if (!TextUtils.isEmpty(t_name) && t_name.startsWith("TAG")) {
                    String t_value = t_fields[i].get(ExifInterface.class).toString();
                    String t_attribute = oldExif.getAttribute(t_value);
                    // Only tags that are present in the original data are copied; all other tags
                    // stay as the re-encoded file has them.
                    if (t_attribute != null) {
                        // On API 24 and above, Orientation is written as 0 instead of being copied,
                        // since decodeOriented has already applied the rotation to the pixels.
                        if ("Orientation".equals(t_value) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            newExif.setAttribute(t_value, "0");
                        } else {
                            newExif.setAttribute(t_value, t_attribute);
                        }
                    }
                }
            }
            Location t_location = record.getLocation();
            // Without a location, each GPS field is set to an empty string instead of being left
            // out.
            if (t_location == null) {
                newExif.setAttribute("GPSLatitude", "");
                newExif.setAttribute("GPSLongitude", "");
                newExif.setAttribute("GPSLatitudeRef", "");
                newExif.setAttribute("GPSLongitudeRef", "");
                newExif.setAttribute("GPSAltitude", "");
                newExif.setAttribute("GPSAltitudeRef", "");
            } else {
                double longitude = t_location.getLongitude();
                double t_lat = t_location.getLatitude();
                double altitude = t_location.getAltitude();
                // Coordinates are written as absolute values, so the hemisphere is given only by
                // the Ref fields set below.
                String latString = toGpsCoordinate(t_lat);
                String lonString = toGpsCoordinate(longitude);
                newExif.setAttribute("GPSLatitude", latString);
                newExif.setAttribute("GPSLongitude", lonString);
                newExif.setAttribute("GPSLatitudeRef", t_lat > 0 ? "N" : "S");
                newExif.setAttribute("GPSLongitudeRef", longitude > 0 ? "E" : "W");
                newExif.setAttribute("GPSAltitude", formatAltitude(altitude));
                // Ref 0 marks a height above sea level, and 1 marks zero or below.
                newExif.setAttribute("GPSAltitudeRef", altitude > 0 ? "0" : "1");
            }
            // Artist is always overwritten, whatever the original data held.
            newExif.setAttribute("Artist", "FIELDCAM");
            newExif.saveAttributes();
        } catch (IOException t_e) {
            t_e.printStackTrace();
        } catch (IllegalAccessException t_e) {
            t_e.printStackTrace();
        } finally {
            File t_target = new File(tempName);
            if (t_target.exists()) {
                t_target.delete();
            }
        }
    }

    /**
     * Builds degrees, minutes and thousandths of a second as EXIF rationals; for example, -12.25
     * gives 12 degrees, 15.0 minutes and 0 seconds, which is 12/1,15/1,0/1000, with a trailing
     * comma.
     */
    private static final String toGpsCoordinate(double value) {
        StringBuilder tmpSB = new StringBuilder(20);
        double t_v = Math.abs(value);
        int t_deg = (int) t_v;
        int t_min;
        int t_sec;
        double t_minutes = t_v * 60.0 - (double) t_deg * 60.0;
        t_min = (int) t_minutes;
        // 秒以千分之一为单位
        t_sec = (int) ((t_minutes * 60.0 - (double) t_min * 60.0) * 1000.0);

        tmpSB.setLength(0);
        tmpSB.append(t_deg);
        tmpSB.append("/1,");
        tmpSB.append(t_min);
        tmpSB.append("/1,");
        tmpSB.append(t_sec);
        tmpSB.append("/1000,");
        return tmpSB.toString();
    }

    private static String formatAltitude(double alt) {
        // The sign is dropped and the value is truncated to whole thousandths; for example, -35.5
        // becomes 35500/1000.
        return String.valueOf((int) (Math.abs(alt) * 1000)) + "/1000";
    }

    /**
     * 按采样率解码，并按 EXIF 方向旋转
     */
    private static Bitmap decodeOriented(byte[] data) {
        Bitmap t_bm;
        // countdownSeconds is the inSampleSize chosen by compressForSize, where 0 means a plain
        // decode.
        if (CameraConfig.countdownSeconds == 0) {
            t_bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        } else {
            BitmapFactory.Options t_options = new BitmapFactory.Options();
            t_options.inSampleSize = CameraConfig.countdownSeconds;
            t_bm = BitmapFactory.decodeByteArray(data, 0, data.length, t_options);
        }
        double t_degree = 0.0;
        // Below API 24 no orientation is read, so the bitmap is returned exactly as decoded.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                ByteArrayInputStream t_exifStream = new ByteArrayInputStream(data);
                ExifInterface t_exifInterface = new ExifInterface(t_exifStream);
                double t_flag = t_exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the 90, 180 and 270 rotations are applied; any other orientation value
                // leaves the pixels unrotated.
                if (t_flag == ExifInterface.ORIENTATION_ROTATE_90) {
                    t_degree = 90.0;
                } else if (t_flag == ExifInterface.ORIENTATION_ROTATE_180) {
                    t_degree = 180.0;
                } else if (t_flag == ExifInterface.ORIENTATION_ROTATE_270) {
                    t_degree = 270.0;
                }
            } catch (Exception t_e) {
                t_e.printStackTrace();
            }
        }
        if (t_degree == 0.0 || t_degree == 360.0) {
            return t_bm;
        }
        Matrix t_matrix = new Matrix();
        t_matrix.setRotate((float) t_degree);
        // Filtering is turned on for the rotated copy, and the unrotated source is recycled once
        // the copy exists.
        Bitmap t_rotated = Bitmap.createBitmap(t_bm, 0, 0, t_bm.getWidth(), t_bm.getHeight(), t_matrix, true);
        t_bm.recycle();
        return t_rotated;
    }

    /**
     * 在位图上叠加水印：优先走属性表配置格式，否则走默认模板
     */
    private static Bitmap applyTableOverlay(ImageInfo imageInfo, MapRecordStore record, RecordStore store, Bitmap bitmap) {
        boolean t_flag2 = true;
        WatermarkPainter t_helper = WatermarkPainter.getInstance();
        // A non-empty attribute map for the store's table id selects the configured text layout; a
        // null photoRecord or a null or empty map falls back to the default template.
        if (t_helper.photoRecord != null) {
            HashMap<String, String> t_map =
                    t_helper.photoRecord.getAttributes(store.getTableId());
            if (t_map != null && t_map.size() > 0) {
                bitmap = t_helper.drawTemplateText(bitmap, t_map);

                t_flag2 = false;
            }
        }
        if (t_flag2) {
            bitmap = t_helper.drawWithTemplate(bitmap, imageInfo, store, record);
        }
        return bitmap;
    }

    /**
     * 附加定位尾注（LocationRecord 格式）
     */
    private static void appendLocationTag(byte[] data, MapRecordStore record, ByteArrayOutputStream out, String activity) {
        try {
            // The tag carries the current location, the MD5 hex of the original bytes as the image
            // name, and the activity text.
            Location currentLocation = record.getLocation();
            String imgName = PhotoUtil.md5Hex(data);
            byte[] tag = new LocationRecord(currentLocation, imgName, activity).toBytes();
            out.write(tag);
        } catch (FileNotFoundException t_e) {
            t_e.printStackTrace();
        } catch (IOException t_e) {
            t_e.printStackTrace();
        }
    }

    /**
     * 将 ByteArrayOutputStream 落到磁盘
     */
    private static void writeFile(String path, ByteArrayOutputStream out) throws IOException {
        // This overwrites path. A failed write is thrown out of save, which then stops before
        // writeExif.
        try (FileOutputStream t_fos = new FileOutputStream(path)) {
            // The whole buffer, encoded image plus any appended tag, is written in one call.
            t_fos.write(out.toByteArray());
            t_fos.flush();
        }
    }
}
