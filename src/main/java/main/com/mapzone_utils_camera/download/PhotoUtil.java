/*
 * Groups camera helpers: orientation arithmetic for display and sensor, bitmap rotation and
 * sampling, fade animations, camera capability checks, and the photo save path. savePhotoWithExif
 * hashes the captured bytes, builds a PhotoMetadata block, compresses the bitmap as JPEG or WebP
 * by imageFormat, appends the block after the image data, writes GPS EXIF tags, then queues an
 * attachment record whose directory and name come from paths relative to the configured XML file.
 * fillPictureAttachment and fillRecordFromExif go the other way, reading the block back and
 * parsing its JSON info into a map. The static fields imageFormat, jpegQuality, the timing mark
 * and the date formatter are shared by every call.
 */
package main.com.mapzone_utils_camera.download;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.GeoPoint;
import com.calvira.dradavo.base.model.MediaType;
import com.calvira.dradavo.util.MapSettings;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.model.SerialBase;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctRecord;
import main.java.com.mz_map_adjunct.watermark.WatermarkPainter;
import main.java.com.mz_map_adjunct.watermark.ByteCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片处理工具类，负责：旋转、存储 等基本处理 图片处理
 */
public class PhotoUtil {

    // 保存格式：0 为 jpeg，1 为 webp
    public static int imageFormat;
    // jpeg的压缩质量
    public static int jpegQuality = 75;

    /**
     * 旋转位图
     *
     * @param bitmap
     * @param orientation
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        // Passes no flip, so a degree of 0 returns the same bitmap object unchanged.
        return rotateBitmapWithFlip(bitmap, orientation, false);
    }

    /**
     * 根据方向返回角度
     *
     * @param orientation 方向
     * @param rotation    角度
     * @return 角度
     */
    public static int snapOrientation(int orientation, int rotation) {
        // Keeps the current rotation unless the sensor orientation has moved at least 50 degrees
        // away from it, so the result does not flicker near a 45-degree boundary; -1 means there
        // is no current rotation, so it always snaps. E.g. rotation 90 and orientation 130: delta
        // 40, below 50, so 90 stays; orientation 150: delta 60, snaps to 195/90*90 = 180.
        boolean shouldChange = true;
        if (rotation != -1) {
            int
                    delta = Math.abs(orientation - rotation);
            // Takes the shorter way around the circle, so 350 against 10 counts as 20 degrees, not
            // 340.
            shouldChange = Math.min(delta, 360 - delta) >= 50;
        }
        // Adding 45 before the integer division rounds to the nearest quarter turn, and % 360
        // folds 315 to 359 back to 0.
        return shouldChange ? (orientation + 45) / 90 * 90 % 360
                : rotation;
    }

    public static LinkedHashMap<String, String> parseJsonToMap(String json) {
        // Each value goes through getString, so numbers and nested objects are kept as their
        // string form; on malformed JSON the error is logged and the entries read so far are
        // returned (none if the text itself fails to parse), never null.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> iterator = jsonObject.keys();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    String key = iterator.next();// 获得key
                    String value = jsonObject.getString(key);
                    map.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("CameraUtil", "解析附件定制信息失败：定制信息不是正确JSON格式");
        }
        return map;
    }

    /**
     * 读取拍照时的数据，从文件读取最后的加密信息块
     *
     * @param path
     * @return
     * @throws IOException
     */
    public static byte[] readMetadataBlock(String path) throws IOException {
        // Returns null when the path is not an existing regular file. A block written by
        // PhotoMetadata.toBytes ends with its length short and end flag, so the two bytes at
        // length-4 give the whole block size, and seeking that many bytes back from the end lands
        // on the block's first byte.
        byte[] infoBytes = null;
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            RandomAccessFile randomFile = null;
            try {
                randomFile = new RandomAccessFile(file, "r");

                //只读取最后四个字节，也就是信息块长度
                randomFile.seek(randomFile.length() - 4);
                byte[] infoLengthBytes = new byte[2];
                randomFile.read(infoLengthBytes);

                //转换为short
                short infoLength = ByteCodec.bytesToShort(infoLengthBytes);

                //读取信息块
                randomFile.seek(randomFile
                        .length() - infoLength);
                // Errors are printed, not thrown: a file under four bytes or a length larger than
                // the file fails a seek, and a negative decoded length fails this allocation, each
                // leaving infoBytes null.
                infoBytes = new byte[infoLength];
                randomFile.read(infoBytes);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (randomFile != null) {
                    randomFile.close();
                }
            }
        }
        return infoBytes;
    }

    private static long lastTickMillis;

    private static void logElapsed(String hint) {
        // One static mark is shared by all callers; the first call after start reports the whole
        // time since the epoch because the mark starts at 0.
        long elapsed = System.currentTimeMillis() - lastTickMillis;
        lastTickMillis = System.currentTimeMillis();
        Log.i("TAG", hint + "，使用时间：" + elapsed);
    }

    /**
     * 旋转位图
     *
     * @param source
     * @param degree
     * @param isFlip
     * @return
     */
    public static Bitmap rotateBitmapWithFlip(Bitmap source, int degree,
                                              boolean isFlip) {
        // A null source, or degree 0 without flip, returns the input as is.
        if (source != null && (degree != 0 || isFlip)) {
            Matrix matrix = new Matrix();
            // 反转处理
            if (isFlip) {
                matrix.postScale(-1F, 1F);
                // Normalises one turn of negatives, e.g. -90 becomes 270, and rejects any value
                // that is not a multiple of 90; without flip the degree goes to postRotate as
                // given.
                degree = (degree + 360) % 360;
                if (degree == 0 || degree == 180) {
                    matrix.postTranslate(source.getWidth(), 0F);
                } else if (degree == 90 || degree == 270) {
                    matrix.postTranslate(source.getHeight(), 0F);
                } else {
                    throw new IllegalArgumentException("Invalid degrees="
                            + degree);
                }
            }
            if (degree != 0) {
                matrix.postRotate(
                        degree, (float) source.getWidth() / 2,
                        (float) source.getHeight() / 2);
            }
            // Rotation is about the bitmap centre, and createBitmap sizes the output to the
            // rotated bounds. When a new bitmap comes back the source is recycled, so callers must
            // use only the returned object; on OutOfMemoryError the unrotated source is returned.
            try {
                Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                        source.getHeight(), matrix, true);
                // 如果旋转后的位图与原始位图不相同时，销毁原位图资源
                if (source != rotatedBitmap) {
                    source.recycle();
                    source = rotatedBitmap;
                }
            } catch (OutOfMemoryError ignored) {

            }
        }
        return source;
    }

    /**
     * 渐隐
     *
     * @param view
     */
    public static void fadeOut(View view) {
        // A view that is already hidden returns at once; otherwise it is set to GONE right after
        // the 400 ms fade starts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
        animation.setDuration(400L);
        view.startAnimation(animation);
        view.setVisibility(View.GONE);
    }

    /**
     * 返回任意区域测光的支持
     *
     * @param parameters   camera设置参数
     */
    @TargetApi(14)
    public static boolean isMeteringAreaSupported(Camera.Parameters parameters) {
        // Needs both the CameraFeatures flag and a camera that reports at least one metering area.
        return (CameraFeatures.meteringAreasSupported && (parameters.getMaxNumMeteringAreas() > 0));
    }

    /**
     * 获取显示旋转角度
     *
     * @param activity
     * @return
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        // Maps the Surface rotation constants 0 to 3 onto 0, 90, 180 and 270 degrees; any other
        // value is treated as 0.
        switch (rotation) {
            case 0:
                break;
            case 1:
                rotation = 90;
                break;
            case 2:
                rotation = 180;
                break;
            case 3:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }
        return rotation;
    }

    /**
     * 从图片文件尾部的信息块补全附件的属性、位置和时间戳
     *
     * @param attachment 图片文件
     */
    public static void fillPictureAttachment(AdjunctFileInfo attachment) {
        // Only picture attachments are handled, and the block is read only when location or extras
        // are missing; each field is then filled only if still empty, so stored values are never
        // overwritten, and a timestamp of 0 counts as unset.
        if (attachment.getType() != MediaType.PICTURE) {
            return;
        }
        if (needsExifFill(attachment)) {
            try {
                byte[] infoBytes = WatermarkPainter
                        .readTrailingBytes(attachment.getPath());

                // 信息块的最小长度
                if (infoBytes == null || infoBytes.length < 54) {
                    throw new Exception("照片附加信息结构不正确");
                }

                // A block of at least 54 bytes holds every fixed field fromBytes reads; the
                // location time and the attachment timestamp both come from its single timestamp.
                PhotoMetadata infoBlock = PhotoMetadata.fromBytes(infoBytes);

                // 读取附件属性信息
                if (attachment.getExtras() == null) {
                    attachment.setExtras(parseJsonToMap(infoBlock
                            .getPictureInfo()));
                }

                // 读取位置列表
                if (attachment.getLocation() == null) {
                    GeoPoint geoPoint = new GeoPoint();
                    geoPoint.setLongitude(infoBlock.getLongitude());
                    geoPoint.setLatitude(infoBlock.getLatitude());
                    geoPoint.setTime(infoBlock.getTimestamp());
                    attachment.setLocation(geoPoint);
                }

                // 读取附件时间戳
                if (attachment.getTimestamp() == 0l) {
                    attachment.setTimestamp(infoBlock.getTimestamp());
                }
            } catch (Exception e) {
                // Failures, including a short block, are printed and not rethrown, so callers
                // cannot tell whether filling happened.
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据显示角度返回相机的角度
     *
     * @param displayRotation 显示角度
     * @param cameraId        camera标识
     * @return 相机角度
     */
    public static int getCameraRotation(int displayRotation, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation;
        // Front cameras mirror, so the sum of sensor and display rotation is turned into its
        // complement: sensor 270 and display 0 give 90. Back cameras subtract, with +360 keeping
        // it non-negative: sensor 90 and display 270 give 180.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + displayRotation) % 360;
            rotation = (360 - rotation) % 360;
        } else {
            rotation = (info.orientation - displayRotation + 360) % 360;
        }
        return rotation;
    }

    /**
     * 显示
     *
     * @param view
     */
    public static void fadeIn(View view) {
        // Returns at once if already visible; VISIBLE is set before the 400 ms animation starts so
        // the fade is drawn.
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(400L);
        view.startAnimation(animation);
    }

    /**
     * 按照指定的宽、高，生成bitmap，并对bitmap进行二次采样
     *
     * @param data      采样使用的图片数组
     * @param reqWidth  请求的bitmap宽度
     * @param reqHeight 请求的bitmap高度
     * @return bitmap
     */
    public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth,
                                             int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels; the second
        // decodes at the sample size computed from them.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options,
                reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * 计算数据的md5，返回十六进制字符串的第8至24位
     *
     * @param data
     * @return
     */
    public static String md5Hex(byte[] data) {
        // Returns null when MD5 is unavailable; otherwise 16 hex characters, matching the 16-byte
        // MD5 slot that PhotoMetadata.fromBytes reads.
        String md5Str = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5 = md.digest(data);
            md5Str = bytesToHex(md5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5Str;
    }

    /**
     * 计算二次采样率
     *
     * @param options 用于计算采样率的bitmap属性
     * @param reqWidth  请求的bitmap宽度
     * @param reqHeight 请求的bitmap高度
     * @return 二次采样率
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Images within the request keep 1. Otherwise the larger rounded ratio is taken, then
        // raised until the pixel count is at most twice the request; e.g. 1400x1450 against
        // 1000x1000: both ratios round to 1, but 2,030,000 pixels exceed the 2,000,000 cap, so it
        // becomes 2. Results are not forced to powers of two.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and
            // width
            int heightRatio = Math.round((float) height / (float) reqHeight);

            int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the largest ratio as inSampleSize value.
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;

            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down
            // further.
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    private static String getAttachmentName(String filePath){
        // Removes the directory holding the configured XML file from the path and returns the
        // first remaining segment: XML /d/proj/a.xml and path /d/proj/photos/x/1.jpg give photos.
        // Double slashes are collapsed first so the prefix matches. The rest must still contain a
        // '/', since substring with -1 throws; an empty first segment falls back to the default
        // name.
        String certpath = MapSettings.getInstanceNoContext().getXmlPath();
        File fxml = new File(certpath);
        String parent = fxml.getParent();
        filePath = filePath.replace("//", "/");
        filePath = filePath.replace(parent + "/", "");
        int firstEndIndex = filePath.indexOf("/");
        String names = filePath.substring(0, firstEndIndex);
        if (TextUtils.isEmpty(names)){
            names = "附件";
        }
        return names;
    }

    /**
     * 返回自动聚焦是否被支持
     *
     * @param parameters camera设置参数
     */
    @TargetApi(14)
    public static boolean isAutoFocusSupported(Camera.Parameters parameters) {
        // Needs the CameraFeatures flag, at least one focus area and FOCUS_MODE_AUTO among the
        // supported modes; a null mode list counts as unsupported.
        return CameraFeatures.focusAreasSupported
                && (parameters.getMaxNumFocusAreas() > 0)
                && listContains(
                Camera.Parameters.FOCUS_MODE_AUTO,
                parameters.getSupportedFocusModes());
    }

    /**
     * 从照片文件尾部的信息块读取记录信息
     *
     * @param record 媒体记录
     */
    public static void fillRecordFromExif(MediaRecord record) {

        try {
            // Uses the record's title as the file path. Unlike fillPictureAttachment, every field
            // is overwritten: source becomes a new SerialBase, snippet the stored MD5, and
            // coordinates, timestamp and extras come from the block. Any failure is printed and
            // not rethrown.
            byte[] infoBytes = readMetadataBlock(record.getTitle());

            // 信息块的最小长度
            if (infoBytes == null || infoBytes.length < 54) {
                throw new Exception("照片附加信息结构不正确");
            }

            PhotoMetadata infoBlock = PhotoMetadata.fromBytes(infoBytes);

            SerialBase base = new SerialBase();

            infoBlock.getSignature();
            infoBlock.getEndFlag();
            infoBlock.getStartFlag();
            infoBlock.getBlockLength();

            record.setSource(base);
            record.setSnippet(infoBlock.getImageMd5());
            // 读取位置列表
            record.setLongitude(infoBlock.getLongitude());
            record.setLatitude(infoBlock.getLatitude());
            // 读取附件时间戳
            record.setTimestamp(infoBlock.getTimestamp());
            // 读取附件属性信息
            record.setExtras(parseJsonToMap(infoBlock.getPictureInfo()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 位置或属性信息缺失时需要从文件中补全
     *
     * @param fileInfo
     * @return
     */
    private static boolean needsExifFill(AdjunctFileInfo fileInfo) {
        // Either missing field triggers a read; a missing timestamp alone does not.
        return fileInfo.getLocation() == null
                || fileInfo.getExtras() == null;
    }

    /**
     * 判断字符串列表是否存在
     *
     * @param object list中需要查找的对象
     * @param list   列表对象
     * @return 是否存在于list对象中
     */
    public static boolean listContains(String object, List<String> list) {
        // A null list gives false; matching uses equals through indexOf.
        return list != null && list.indexOf(object) >= 0;
    }

    private static String bytesToHex(byte[] bytes) {
        // Pads each byte to two digits, e.g. 0x0a becomes 0a, so a 16-byte digest gives 32
        // characters; substring(8, 24) keeps the middle 16 and needs at least 12 input bytes.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int v = b & 0xFF;
            if (v < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(v));
        }
        String digest = sb.toString();
        return digest.substring(8, 24);
    }

    /**
     * 计算文件的md5，返回十六进制字符串的第8至24位，失败时返回空字符串
     *
     * @param file 文件
     * @return md5字符串
     */
    public static String fileMd5(File file) {
        // Streams the file in 30720-byte chunks so it is never loaded whole; for the same bytes it
        // gives the same 16 characters as md5Hex. A missing file, a directory or a read error
        // yields an empty string.
        String md5Str = "";
        if (file != null && file.exists() && file.isFile()) {
            FileInputStream inputStream = null;
            byte[] buffer = new byte[30720];
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                inputStream = new FileInputStream(file);
                int length;
                while ((length = inputStream.read(buffer, 0, 30720)) != -1) {
                    md.update(buffer, 0, length);
                }
                md5Str = bytesToHex(md.digest());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return md5Str;
        }
        return "";
    }

    /**
     * 将坐标x约束在a和b之间,x小于a取a,x大于b取b
     * @param x 约束值
     * @param a 下限坐标
     * @param b 上限坐标
     * @return 约束后的值
     */
    public static int clamp(int x, int a, int b) {
        // Checks the upper bound first, so when a is greater than b any x above b returns b.
        if (x > b) {
            return b;
        }
        if (x < a) {
            return a;
        }
        return x;
    }

    public static void savePhotoWithExif(byte[] data, String path, Location location, String xmlLayerName, String mzguid) {

        // Null data returns before anything is written or recorded.
        if (data == null) {
            return;
        }

        logElapsed("开始保存图片");

        FileOutputStream outputStream = null;
        //拼接MD5和附加属性
        String info = MapSettings.getInstanceNoContext().getStoredString("takePictureInfo");
        // The MD5 covers the original capture bytes, not the re-encoded file, and the info text is
        // the string stored under takePictureInfo, which the fill methods later parse as JSON.
        byte[] infoBock = new PhotoMetadata(location, md5Hex(data), info).toBytes();
        logElapsed("处理加密信息");

        Bitmap bitMap = BitmapFactory.decodeByteArray(data, 0, data.length);
        logElapsed("byte数组转图片");

        try {
            //webp需要改后缀名
            if (imageFormat == 0) {//1是webp
                outputStream = new FileOutputStream(path);
                bitMap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream);
                logElapsed("bitmap 保存 jpeg");
                // The block goes after the encoded image so readers find its length in the last
                // four bytes of the file.
                outputStream.write(infoBock);
                logElapsed("webp 追加加密信息并关闭");
            } else if (imageFormat == 1) {
                // Swaps the extension for .webp, so the path must contain a dot; the changed path
                // is what EXIF and the record use. WebP reuses the JPEG quality value.
                path =path.substring(0, path.lastIndexOf(".")) + ".webp";
                outputStream = new FileOutputStream(path);
                bitMap.compress(Bitmap.CompressFormat.WEBP, jpegQuality, outputStream);
                logElapsed("bitmap 保存 webp");
                outputStream.write(infoBock);
                logElapsed("webp 追加加密信息并关闭");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after the stream is closed, on the final path.
        writeGpsExif(path, location);
        logElapsed("设置exif");


        // 将路径存入数据库
        saveAttachmentRecord(1, path, location, xmlLayerName, mzguid);
        logElapsed("保存附件记录");

    }

    public static void writeGpsExif(String path, Location location) {
        double lon = 0.0;
        double lat = 0.0;
        // A null location writes 0,0 with E and N; the sign goes only into the Ref tags because
        // formatGpsCoordinate drops it.
        if (null != location) {
            lon = location.getLongitude();
            lat = location.getLatitude();
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute("GPSLongitude", formatGpsCoordinate(lon));
            exif.setAttribute("GPSLatitude", formatGpsCoordinate(lat));
            exif.setAttribute("GPSLongitudeRef", lon < 0 ? "W" : "E");
            exif.setAttribute("GPSLatitudeRef", lat < 0 ? "S" : "N");
            exif.setAttribute("Artist", "MAPZONE");
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Mine", "cannot read exif", e);
        }
    }

    /**
     * Gives the 14-digit, year-to-second local time suffix stored with each record.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyyMMddHHmmss");

    private static void saveAttachmentRecord(final int mediaType, String path, Location location, String xmlLayerName,
                                             final String mzguid) {
        ArrayList<AdjunctRecord> records = new ArrayList<>();
        File file = new File(path);
        double lon = 0.0, lat = 0.0;
        // When the file does not exist the list stays empty but is still passed to
        // saveAdjunctsAsync. Otherwise one record is built from the project, relative directory,
        // title rule, file name, coordinates (0 without a location) and time suffix.
        if (file.exists()) {
            //文件名称
            String names = getAttachmentName(path);

            //保存相对路径
            String localFilePath = getRelativeFilePath(names, file);

            //根据存储规则处理业务标题
            String recordTitle = createTitle(xmlLayerName);

            String suffix = dateFormat.format(new Date());

            //初始化经纬度，设为零，避免出现null
            if (null != location) {
                lon = location.getLongitude();
                lat = location.getLatitude();
            }
            //插入前更新属性
            AdjunctRecord photoRecord = new AdjunctRecord(mediaType,
                    MapSettings.getInstanceNoContext().getProject(), xmlLayerName, mzguid, localFilePath, recordTitle,
                    file.getName(), lon, lat, suffix);
            records.add(photoRecord);
        }
        //附件信息保存
        AdjunctManager.getInstance().saveAdjunctsAsync(records, new AdjunctManager.WriteCallback() {
            @Override
            public void onWritten(int result) {
                // The callback only logs by media type, 1 for photos and 2 for video; the result
                // value is not examined.
                if (mediaType == 2) {
                    Log.e("TAG", "视频记录添加到数据库成功");
                } else if (mediaType == 1) {
                    Log.e("TAG", "照片记录添加到数据库成功");
                }
            }
        });
    }

    private static String createTitle(String xmlLayerName) {
    /*
      名称生成规则，默认：[mzguid]_[timestamp]
      图层有规则的情况下优先按照规则
     */
        String prefix = "[mzguid]_[timestamp]";
        // An empty or unknown layer keeps the default; otherwise the layer's attach-name rule gets
        // _[timestamp] appended. The placeholders stay literal text here.
        if (!TextUtils.isEmpty(xmlLayerName)) {
            TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(xmlLayerName);
            if (null != tableDefinition) {
                prefix = tableDefinition.getTableInfo().getAttachNameRule() + "_[timestamp]";
            }
        }
        return prefix;
    }

    private static String getRelativeFilePath(String names, File file) {
        char separateChar = File.separatorChar;
        String certpath = MapSettings.getInstanceNoContext().getXmlPath();
        File fxml = new File(certpath);
        String parent = fxml.getParent();
        String path = file.getAbsolutePath();
        // Removes '<XML dir>/<names>' and returns the parent of the rest: XML dir /d/proj, names
        // photos and file /d/proj/photos/x/1.jpg give /x/1.jpg, so /x.
        String relativePath = path.replace(parent + separateChar + names, "");
        return new File(relativePath).getParent();
    }

    private static final String formatGpsCoordinate(double coord) {
        int degree, minute;

        // Converts decimal degrees to EXIF rational text degrees/1,minutes/1,seconds times
        // 1000/1000 after dropping the sign; e.g. 30.5 gives 30/1,30/1,0/1000, with a trailing
        // comma.
        coord = Math.abs(coord);
        degree = (int) coord;
        coord = coord * 60 - degree * 60.0;
        minute = (int) coord;
        // 秒值放大1000倍
        coord = coord * 60 - minute * 60.0;

        StringBuilder gpsValue = new StringBuilder(20);
        gpsValue.setLength(0);
        gpsValue.append(degree);
        gpsValue.append("/1,");
        gpsValue.append(minute);
        gpsValue.append("/1,");
        // The cast truncates, so seconds keep three decimals without rounding.
        gpsValue.append((int) (coord * 1000));
        gpsValue.append("/1000,");
        return gpsValue.toString();
    }
}
