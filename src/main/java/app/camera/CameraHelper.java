/*
 * Picks a picture size from a camera's supported list, sizes the preview surface, and stamps
 * captured files with appended metadata, EXIF GPS tags and an attachment database record. Size
 * choice starts in chooseSavedSize, which reuses the width and height stored by saveSize and
 * otherwise falls back to chooseDefaultSize and its area helpers, all driven by CameraConfig
 * values; pickPictureSize, pickSize and pickClosestAspect instead match the display's aspect
 * ratio. applySurfaceLayout relies on computeFitLayout to scale the preview to fit the window.
 * After capture, saveCapturedPhoto or savePhotoWithRecord hash the file, append PhotoMetadata
 * bytes and write EXIF, and the latter also queues an AdjunctRecord through AdjunctManager. I/O,
 * EXIF and database errors in appendBytesToFile, writeGpsExif and addAttachmentRecord are logged
 * and swallowed, so callers get no error signal.
 */
package app.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.camera.config.CameraConfig;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.NumberParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import main.com.mapzone_utils_camera.camera.util.SizeComparator;
import main.com.mapzone_utils_camera.download.PhotoMetadata;
import main.com.mapzone_utils_camera.download.PhotoUtil;

import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraHelper {

    /**
     * 选择尺寸规则：
     * 1. 计算和图斑面积比较相近的尺寸（大于图斑面积）
     * 2. 计算和最像素相近的尺寸
     * 3. 选取最接近手机尺寸的尺寸
     */

    private static SimpleDateFormat timestampFormat = new SimpleDateFormat(
            "yyyyMMddHHmmss");

    private static Camera.Size chooseDefaultSize(List<Camera.Size> sizes,
                                                 int winWidth, int winHeight) {
        // Sorts the caller's list in place with SizeComparator; pickLargestWithinLimit and the
        // sizes.get(0) fallback below depend on that order.
        Collections.sort(sizes, new SizeComparator());

        Camera.Size optimalSize = null;

        // 根据拍摄图斑面积挑选照片尺寸
        if (CameraConfig.rotation > 0) {
            // A positive CameraConfig.rotation is treated as a target pixel area. Zero or less
            // skips to the maxFileSize rule, and so does a target larger than every size, since
            // pickNearestArea then returns null.
            optimalSize = pickNearestArea(sizes);
        }

        if (optimalSize == null) {  // 选取最接近最大像素的尺寸
            optimalSize = pickNearestMaxArea(sizes);

            if (isOverMaxPixels(optimalSize)) {
                // Takes the last list entry whose area fits under maxFileSize; when none fits, the
                // first entry of the sorted list is used whatever its size.
                optimalSize = pickLargestWithinLimit(sizes);
                if (optimalSize == null) {
                    optimalSize = sizes.get(0);
                }
            }
        }
        return optimalSize; // 选取最相近的尺寸
    }

    public static int maxPixels = 24000000; // 最大2400W像素

    /**
     * 选择照片尺寸（选择上次选择的尺寸， 如果上次选择的尺寸不存在则选择默认尺寸）
     *
     * @param sizes     所有尺寸的集合
     */
    public static Camera.Size chooseSavedSize(List<Camera.Size> sizes,
                                              int winWidth, int winHeight) {
        // A null list yields null before any setting is read; an empty list skips the search and
        // goes on to chooseDefaultSize.
        if (sizes == null) {
            return null;
        }

        // 选择上次选择的尺寸
        int width = MapSettings.getInstanceNoContext().getIntSetting(
                "last_camera_size_width", 0);
        int height = MapSettings.getInstanceNoContext().getIntSetting(
                "last_camera_size_height", 0);

        // 上次选择的尺寸不为0，在sizes选择上次选择的尺寸。
        if ((width != 0) || (height != 0)) {
            // Either stored dimension being nonzero triggers the search, which needs an exact
            // width and height match. The pair comes from saveSize, and a size the current camera
            // no longer offers falls through to the default rule.
            Iterator<Camera.Size> it = sizes.iterator();
            Camera.Size sz = null;
            while (it.hasNext()) {
                sz = it.next();
                if (sz.width == width && sz.height == height) {
                    return sz;
                }
            }
        }
        // 未找到上次选择的尺寸， 采用默认的形式
        return chooseDefaultSize(sizes, winWidth, winHeight);
    }

    /**
     * 根据[拍摄图斑<-手机尺寸]算法，拿合适的尺寸
     *
     * @param sizes 照片尺寸
     * @return 合适的(拍摄图斑或者手机尺寸)尺寸
     */
    private static Camera.Size pickNearestArea(List<Camera.Size> sizes) {
        // Only sizes whose area is strictly above CameraConfig.rotation compete, and the smallest
        // excess wins, with the earlier entry kept on ties. Target 5,000,000 with 2592x1944
        // (5,038,848) and 3264x2448 (7,990,272) picks 2592x1944; a target above every area returns
        // null.
        Camera.Size optimalSize = null;
        int abs = Integer.MAX_VALUE;
        int width;
        int height;

        for (Camera.Size size : sizes) {

            width = size.width;
            height = size.height;
            /*
             * 1.排除不满足当前图斑面积的尺寸
			 * 2.取面积差最小的尺寸，如果差小于当前abs,则重置abs
			 */
            if ((width * height) > CameraConfig.rotation) {
                int tempAbs = Math.abs((width * height) - CameraConfig.rotation);

                if (tempAbs < abs) {
                    abs = tempAbs;
                    optimalSize = size;
                }
            }
        }

        return optimalSize;
    }

    /** 按照给定的尺寸，选取一个最佳的尺寸 */
    public static Camera.Size pickPictureSize(List<Camera.Size> sizes, int displayWidth, int displayHeight) {
        // Sorts the caller's list in place; the third pass and the final fallback depend on this
        // order. An empty list returns null.
        Collections.sort(sizes, new SizeComparator());
        // Forces a landscape ratio of at least 1 to compare with width/height of each size: a
        // 1080x1920 display becomes 1920x1080, ratio about 1.778.
        if (displayWidth < displayHeight) {
            int t = displayHeight;
            displayHeight = displayWidth;
            displayWidth = t;
        }

        float aspectRatio = (float) displayWidth / displayHeight;
        Camera.Size optimalSize = null;
        float minDiff = Float.MAX_VALUE;
        float minHeightDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // 和屏幕比例差值要低于0.1
            if (Math.abs(aspectRatio - ((float) size.width / size.height)) > 0.1) {
                continue;
            }
            // 预览高度高于屏幕高度的0.9倍时，选取高度最接近的尺寸
            if (((double) size.height - displayHeight) * 1.0 / displayHeight > -0.1 && Math.abs(displayHeight - size.height) < minHeightDiff) {
                // First pass: among sizes within 0.1 of the ratio, a height above 90% of the
                // display height qualifies, and the height closest to the display wins, first one
                // on ties. For 1920x1080, a 1920x1080 size wins with difference 0, while 1280x720
                // is out because (720-1080)/1080 is about -0.33.
                optimalSize = size;
                minHeightDiff = Math.abs(displayHeight - size.height);
            }
        }
        // Second pass, only when no ratio match qualified: heights from 90% up to 2.5 times the
        // display height are allowed, and the closest ratio wins without the 0.1 limit.
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                // 排除高度低于屏幕高度0.9倍的尺寸
                if (((double) size.height - displayHeight) * 1.0 / displayHeight < -0.1) {
                    continue;
                }
                // 排除高度超过屏幕高度2.5倍的尺寸
                if (size.height * 1.0 / displayHeight > 2.5) {
                    continue;
                }
                if (Math.abs(aspectRatio - ((float) size.width / size.height)) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(aspectRatio - ((float) size.width / size.height));
                }
            }
        }
        // 选取第一个宽高都大于屏幕的尺寸
        if (optimalSize == null) {
            // Third pass takes the first size strictly larger on both axes in sorted order; if
            // that fails too, the last sorted entry is returned.
            for (Camera.Size size : sizes) {
                if (size.height > displayHeight && size.width > displayWidth) {
                    optimalSize = size;
                    break;
                }
            }
        }

        if (optimalSize == null && sizes.size() > 0) {
            optimalSize = sizes.get(sizes.size() - 1);
        }
        return optimalSize;
    }

    /** 给定尺寸大小，选择一个最接近的宽高比的camera 大小 */
    public static Camera.Size pickClosestAspect(List<Camera.Size> sizes, int displayWidth, int displayHeight) {
        // Unlike pickPictureSize, the display dimensions are used as given without swapping, so a
        // portrait width and height yield a ratio below 1.
        double aspectRatio = ((double) displayWidth) / displayHeight;
        // 按面积从小到大排序
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            public int compare(Camera.Size arg0, Camera.Size arg1) {
                // Area by subtraction sorts the caller's list ascending, so on equal ratios below
                // the larger area wins.
                return arg0.width * arg0.height - (arg1.width * arg1.height);
            }
        });
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // 宽高都不得超过屏幕的2倍（整数倍）
            if (size.width / displayWidth > 2) {
                // Integer division skips a size only from three times the display upward: with a
                // display width of 1080, width 3000 gives 2 and stays, 3240 gives 3 and is
                // dropped. A zero display dimension makes these divisions throw
                // ArithmeticException.
                continue;
            }
            if (size.height / displayHeight > 2) {
                continue;
            }
            double difference = ((double) size.width / size.height - aspectRatio);
            // Using <= lets a later, larger-area size replace an equal ratio match.
            if (Math.abs(difference) <= minDiff) {
                minDiff = Math.abs(difference);
                optimalSize = size;
            }
        }
        // Runs only when every size was too large; minDiff is still at its maximum, so this takes
        // the closest ratio over the whole list.
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                double difference = ((double) size.width / size.height - aspectRatio);
                if (Math.abs(difference) <= minDiff) {
                    minDiff = Math.abs(difference);
                    optimalSize = size;
                }
            }
        }
        return optimalSize;
    }

    /** 根据[拍摄图斑>手机尺寸]算法，拿合适的尺寸 */
    private static Camera.Size pickNearestMaxArea(List<Camera.Size> sizes) {

        // Picks the area closest to CameraConfig.maxFileSize from either side, the earlier entry
        // on ties; an empty list returns null. With 8,000,000, 3264x2448 (7,990,272) beats
        // 4000x3000 (12,000,000).
        int abs;
        Camera.Size optimalSize = null;
        int max = Integer.MAX_VALUE;

        for (Camera.Size size : sizes) {
            abs = Math.abs((size.width * size.height)
                    - CameraConfig.maxFileSize);

            if (abs < max) {

                max = abs;
                optimalSize = size;
                continue;
            }
        }

        return optimalSize;
    }

    /**
     * Writes the two keys that chooseSavedSize reads back.
     */
    public static void saveSize(Camera.Size optimalSize) {
        MapSettings.getInstanceNoContext().saveInt("last_camera_size_width", optimalSize.width);
        MapSettings.getInstanceNoContext().saveInt("last_camera_size_height", optimalSize.height);
    }

    /**
     * Walks the list from its end, as left by chooseDefaultSize's sort, and returns the first
     * entry whose area is at most CameraConfig.maxFileSize, or null when every area is larger.
     */
    private static Camera.Size pickLargestWithinLimit(List<Camera.Size> sizes) {

        Camera.Size size;

        for (int i = sizes.size() - 1; i >= 0; i--) {
            size = sizes.get(i);

            if ((size.height * size.width) <= CameraConfig.maxFileSize) {
                return size;
            }

        }

        return null;
    }

    /**
     * Returns the first path segment below the current zdb file's directory. With a zdb at
     * /sd/proj/data.zdb and an attachment at /sd/proj/photos/a/b.jpg, removing /sd/proj/ leaves
     * photos/a/b.jpg and the result is photos.
     */
    private static String getAttachmentDirName(String localAttachmentPath) {

        File datFile = new File(MapSettings.getInstanceNoContext().getCurrentZdbPath());

        String datFilePath = datFile.getParent();

        String tempAttachmentPath = localAttachmentPath.replace("//", "/");

        tempAttachmentPath = tempAttachmentPath.replace(datFilePath + "/", "");

        // A path outside that directory keeps its leading slash, so indexOf gives 0, the segment
        // is empty and the default name is used; a remainder with no slash makes substring throw,
        // which addAttachmentRecord catches.
        String attachmentDirName = tempAttachmentPath.substring(0,
                tempAttachmentPath.indexOf("/"));
        return TextUtils.isEmpty(attachmentDirName) ? "附件" : attachmentDirName;
    }

    /**
     * Tolerates overshoot up to 1,000,000 pixels: with maxFileSize 12,000,000, 4160x3120
     * (12,979,200) is kept, while anything more than a million over is replaced.
     */
    private static boolean isOverMaxPixels(Camera.Size optimalSize) {
        int pixels = optimalSize.height * optimalSize.width;
        return pixels > CameraConfig.maxFileSize
                && pixels - CameraConfig.maxFileSize > 1000000;
    }

    /**
     * x is passed as width and y as height; pickPictureSize swaps them when needed.
     */
    public static Camera.Size pickSize(List<Camera.Size> sizes, Point displaySize) {
        return pickPictureSize(sizes, displaySize.x, displaySize.y);
    }

    /**
     * 照片添加明文信息：GPS信息、供应商信息等
     *
     * @param locationText 照片文件路径
     */
    public static void writeGpsExif(String locationText, Location location) {
        // locationText is the image file path that ExifInterface opens and rewrites in
        // saveAttributes; any failure is only logged, leaving the file without the new tags.
        MzLog.logDebug("拍照 照片写入明文信息");
        double latitude, longitude;
        // Without a location, 0/1,0/1,0/1000 is written as the coordinates. The reference tags
        // give the hemispheres.
        latitude = 0.0;
        longitude = 0.0;
        try {
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
            ExifInterface exifInterface;
            exifInterface = new ExifInterface(locationText);
            // toExifCoordinate writes absolute values, so the sign survives only in the Ref tags:
            // a negative longitude becomes W.
            exifInterface.setAttribute("GPSLongitude",toExifCoordinate(longitude));
            exifInterface.setAttribute("GPSLatitude",toExifCoordinate(latitude));
            exifInterface.setAttribute("GPSLongitudeRef", longitude < 0 ? "W" : "E");
            exifInterface.setAttribute("GPSLatitudeRef", latitude < 0 ? "S" : "N");
            exifInterface.setAttribute("Artist","MAPZONE");
            exifInterface.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
            MzLog.logDebug("拍照 照片写入明文信息出错："+ Log.getStackTraceString(e));
        } catch (Exception e) {
            e.printStackTrace();
            MzLog.logDebug("拍照 照片写入明文信息出错："+ Log.getStackTraceString(e));
        }
    }

    /**
     * Fits the photo inside the window using the window's longer side as the fitting width in both
     * orientations, then applies the result later on the view's message queue through SafeTask.
     */
    public static void applySurfaceLayout(final SurfaceView previewSurfaceView, Point winMetrics, Camera.Size photoSize) {

        ViewGroup.LayoutParams layoutParams = previewSurfaceView.getLayoutParams();
        if (winMetrics.x > winMetrics.y) {
            // 横向
            layoutParams = computeFitLayout(previewSurfaceView, winMetrics.x, winMetrics.y, photoSize.width, photoSize.height);
        } else {// 纵向
            // In portrait the window is passed swapped, so the fit is computed as if landscape;
            // the result is turned back to portrait by swapping width and height when the width
            // came out larger.
            layoutParams = computeFitLayout(previewSurfaceView, winMetrics.y, winMetrics.x, photoSize.width, photoSize.height);

            int t = layoutParams.width;
            int h = layoutParams.height;
            if (t > h) {
                layoutParams.width = h;
                layoutParams.height = t;
            }

        }
        final ViewGroup.LayoutParams finalParams = layoutParams;

        // computeFitLayout has already changed the params object in place; setting it again in the
        // posted task is what makes the view lay out with the new size.
        previewSurfaceView.post(new SafeTask(previewSurfaceView.getContext()) {

            @Override
            public void performTask(Context context) throws Exception {
                previewSurfaceView.setLayoutParams(finalParams);
            }
        });

    }

    /**
     * Casts the view's current params to FrameLayout.LayoutParams, so the view must sit in a
     * FrameLayout, and changes that object; equal photo and window sizes return it untouched.
     */
    public static ViewGroup.LayoutParams computeFitLayout(SurfaceView previewSurfaceView, int winW, int winH, int photoW, int photoH) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewSurfaceView
                .getLayoutParams();
        if (photoW == winW && photoH == winH) {
            return layoutParams;
        }
        // 计算宽高比
        float ratio = Math.max((float) photoH / (float) winH,
                (float) photoW / (float) winW);

        // Dividing by the larger scale factor keeps the aspect ratio and fits both sides inside
        // the window, growing a smaller photo too. A 1920x1080 window and a 4000x3000 photo give
        // ratio max(2.78, 2.08) = 2.78 and about 1440x1080.
        int newWidth = (int) Math.ceil(photoW / ratio);
        int newheight = (int) Math.ceil(photoH / ratio);
        layoutParams.width = newWidth;
        layoutParams.height = newheight;
        return layoutParams;
    }

    /** 保存拍摄的照片，写入照片交检信息 */
    public static void saveCapturedPhoto(String mPhotoFielPath, Location mLocation, String pwd) {
        // The MD5 is taken before anything is appended, so it covers only the captured bytes; the
        // metadata block then goes to the end of the file and the EXIF tags are written last.
        mPhotoFielPath = new File(mPhotoFielPath).getAbsolutePath();

        PhotoMetadata pex = new PhotoMetadata(mLocation, PhotoUtil.fileMd5(new File(mPhotoFielPath)), pwd);
        appendBytesToFile(mPhotoFielPath, pex.toBytes());
        writeGpsExif(mPhotoFielPath, mLocation);
    }

    // 拍摄照片，写入附件记录
    public static void savePhotoWithRecord(String filePath, Location location, String tableName, String geometryId, String mTable) {
        String mLayerName = tableName;
        final String mLocalAttachmentPath = new File(filePath).getAbsolutePath();
        // Same sequence as saveCapturedPhoto, except that mTable fills the PhotoMetadata argument
        // that saveCapturedPhoto fills with pwd, and an attachment record of type 2 is queued
        // afterwards.
        PhotoMetadata pex = new PhotoMetadata(location, PhotoUtil.fileMd5(new File(mLocalAttachmentPath)), mTable);
        appendBytesToFile(mLocalAttachmentPath, pex.toBytes());
        writeGpsExif(mLocalAttachmentPath, location);
        addAttachmentRecord(2, mLocalAttachmentPath, location, mLayerName, geometryId, mTable);
    }

    /**
     * Starts from the given JSON when it parses and from an empty object otherwise. The coordinate
     * keys replace any existing ones: longitude and latitude formatted by
     * NumberParser.formatDouble with CameraConfig.maxRetries, altitude as is, and zeros without a
     * location.
     */
    public static String buildLocationJson(String locationJson, Location mLocation) {
        JSONObject detail = new JSONObject();
        if (!TextUtils.isEmpty(locationJson)) {
            try {
                detail = new JSONObject(locationJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            if (mLocation != null) {
                detail.put("经度：", NumberParser.formatDouble(
                        mLocation.getLongitude(),
                        CameraConfig.maxRetries));
                detail.put("纬度：", NumberParser.formatDouble(
                        mLocation.getLatitude(), CameraConfig.maxRetries));
                detail.put("海拔：", mLocation.getAltitude());
            } else {
                // 无定位时写入0
                detail.put("经度：", 0);
                detail.put("纬度：", 0);
                detail.put("海拔：", 0);
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }
        return detail.toString();
    }

    /**
     * 文件byte数组添加到文件尾部
     *
     * @param filePath 文件绝对路径
     * @param append   要追加的数据
     */
    public static void appendBytesToFile(String filePath, byte[] append) {
        // Append mode creates the file if it is absent. Any failure is only printed, and the
        // finally block closes the stream whether or not the write succeeded.
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(filePath, true);
            outStream.write(append);
            outStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 添加记录到数据库
    // @param:type 照片类型为1，视频类型为2
    private static void addAttachmentRecord(int type, String autoiDatPath,
                                            Location mLocation, String tableName, String geometryId, String mTable) {
        // Builds at most one AdjunctRecord; when the file is missing, the empty list is still
        // handed to saveAdjunctsAsync. Exceptions, including those from getAttachmentDirName and
        // AdjunctManager, are logged and dropped.
        try {
            // 保存照片记录到数据库
            // 获取本地附件路径
            String mLocalAttachmentPath = autoiDatPath;
            MzLog.logDebug("拍照 开始写入附件数据库："+ mLocalAttachmentPath);
            ArrayList<AdjunctRecord> mAdjunctRecords = new ArrayList<>();
            File fl = new File(mLocalAttachmentPath);
            if (fl.exists()) {
                // 获取附件路径的上级目录的名称
                String attachmentDirName = getAttachmentDirName(autoiDatPath);
                String path = fl.getAbsolutePath();
                // Removes the zdb directory plus the attachment folder name and then takes the
                // parent, leaving the folder inside it: /sd/proj/photos/a/b.jpg becomes /a/b.jpg
                // and then /a.
                path = path.replace(new File(MapSettings.getInstanceNoContext().getCurrentZdbPath())
                        .getParent() + File.separator + attachmentDirName, "");
                // 获取相对路径
                String localAttachmentPath = new File(path).getParent();
                // 获取附件名称

                String name = buildAttachmentName(tableName);

                // timestampFormat is one static instance shared by every call; it yields a
                // 14-digit year-to-second string in the default time zone.
                String lastModifyTime = timestampFormat.format(new Date());
                // 照片记录的指向是图斑，所以附件的x，y坐标不是图斑的中心点坐标，用当前设备位置代替
                // 获取照片当前位置的x，y坐标
                double x = 0, y = 0;
                if (mLocation != null) {
                    x = mLocation.getLongitude();
                    y = mLocation.getLatitude();
                }
                // An empty user name is stored when nobody is logged in.
                String userName = LoginSet.userLogin.isLogin() ? LoginSet.userLogin.getLoginInfo().getUserName() : "";
                AdjunctRecord adjunctRecord = new AdjunctRecord(type, MapSettings.getInstanceNoContext().getProject(), tableName, geometryId, localAttachmentPath, name, fl.getName(), x, y,
                        lastModifyTime, mTable, userName);
                mAdjunctRecords.add(adjunctRecord);
            }
            AdjunctManager.getInstance().saveAdjunctsAsync(mAdjunctRecords, new AdjunctManager.WriteCallback() {

                @Override
                public void onWritten(int rowAffected) {
                    // type comes from the enclosing call; values other than 1 or 2 log nothing.
                    if (type == 2) {
                        Log.e("TAG", "视频记录添加到数据库成功");
                        MzLog.logDebug("拍照 视频记录添加到数据库成功");
                    } else if(type == 1){
                        Log.e("TAG", "照片记录添加到数据库成功");
                        MzLog.logDebug("拍照 照片记录添加到数据库成功");
                    }
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
            MzLog.logDebug("拍照 写入附件数据库出错："+ Log.getStackTraceString(e1));
        }

    }

    /**
     * Returns a naming rule, not a final name: the default [mzguid]_[timestamp] pattern, or the
     * table's attach-name rule with _[timestamp] added when the table is found, with placeholders
     * returned unexpanded.
     */
    private static String buildAttachmentName(String tableName) {

        String name = "[mzguid]_[timestamp]";
        if (!TextUtils.isEmpty(tableName)) {
            TableDefinition tableInfo = DataManager.getInstance()
                    .getLayerByName(tableName);
            if (tableInfo != null) {
                name = tableInfo.getTableInfo().getAttachNameRule() + "_[timestamp]";
            }
        }
        return name;
    }

    // 转为EXIF的度/分/秒有理数格式
    private static final String toExifCoordinate(double coordinate) {
        // Truncates rather than rounds at each step and gives seconds in thousandths. For 31.5 the
        // degrees are 31, the minutes 30 and the milliseconds 0, giving 31/1,30/1,0/1000, as the
        // string.
        StringBuilder builder = new StringBuilder(20);
        double absValue = Math.abs(coordinate);
        int degrees = (int) absValue;
        double degreesValue = degrees;
        double minutesValue = absValue * 60.0D - degreesValue * 60.0D;
        int minutes = (int) minutesValue;
        double minutesWhole = minutes;
        int milliSeconds = (int) ((minutesValue * 60.0D - minutesWhole * 60.0D) * 1000.0D);
        builder.setLength(0);
        return builder.append(degrees).append("/1,").append(minutes).append("/1,").append(milliSeconds)
                .append("/1000,").toString();
    }
}
