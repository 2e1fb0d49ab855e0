/*
 * Collects photo and video records for a grid view and groups them for display. queryPhotos first
 * reads attachment rows whose MAIN_BODY_GUID starts with a given GUID from the meta provider's
 * FS_DOCUMENT table and turns each into a record through buildPhoto. It then appends files found
 * by scanning a directory, recursively when includeSubfolders is set, that are not already in the
 * list. loadPhotos runs that query in an OperationTask, lets an optional PhotoFilter from
 * EventDispatcher replace the list, and hands the result to the caller's LoadCallback. groupPhotos
 * then splits a list into sections by resolver name or by day, rewriting each record's description
 * and reordering the list it was given.
 */
package main.com.mapzone_utils_camera.photo.activity;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;

import com.lorvetec_utils_camera.R;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.model.PhotoRecord;
import main.com.mapzone_utils_camera.model.VideoRecord;
import main.com.mapzone_utils_camera.download.FileUtils;
import main.com.mapzone_utils_camera.download.PhotoUtil;
import main.com.mapzone_utils_camera.core.EventDispatcher;
import main.com.mapzone_utils_camera.storage.PhotoFilter;
import main.com.mapzone_utils_camera.image.GridCallback;
import main.com.mapzone_utils_camera.image.BitmapMemoryCache.GridConfig;
import main.java.com.mz_map_adjunct.watermark.WatermarkPainter;

/**
 * 照片加载器
 */
public class PhotoLoader {

    /**
     * A global switch read on every directory level of scanFiles; changing it affects every later
     * scan.
     */
    public static boolean includeSubfolders = true;//默认遍历子文件夹

    public interface LoadCallback {
        void onLoaded(ArrayList<MediaRecord> data);
    }

    /**
     * Entries are lowercase and include the leading dot; createMediaItem lowercases the file's
     * extension before looking it up, so matching ignores case.
     */
    private static ArrayList<String> videoExtensions;//视频扩展名

    private static ArrayList<String> imageExtensions;//图片扩展名

    static {
        // Fills both extension lists once when the class loads; calling initExtensions later
        // replaces them with fresh default lists.
        initExtensions();
    }

    /**
     * 初始化视频和图片扩展名.
     */
    public static void initExtensions() {
        videoExtensions = new ArrayList<>();
        videoExtensions.add(".mp4");

        imageExtensions = new ArrayList<>();
        imageExtensions.add(".jpg");
        imageExtensions.add(".png");
        imageExtensions.add(".webp");
    }

    /**
     * 创建网格回调.
     */
    public static GridCallback createGridAdapter(FragmentActivity activity, int numColumn) {

        GridConfig cacheConfig = new GridConfig();
        // The grid's bitmap memory cache is given a quarter of the fraction setting's range (1/4).
        cacheConfig.setMemCacheSizePercent(1f / 4);

        // Each cell is a square of the size computed from the screen width and column count.
        GridCallback adapter = new GridCallback(activity, computeItemSize(activity, numColumn));

        adapter.setLoadingImage(R.drawable.image_grid_empty);
        adapter.decodeMode = 2;

        adapter.addImageCache(activity.getSupportFragmentManager(), cacheConfig);
        return adapter;
    }

    private static int computeItemSize(FragmentActivity activity, int numColumn) {

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        double horizontalPadding = 8 * dm.density;

        double screenWidth = dm.widthPixels;
        // Takes one 8dp padding off the screen width, divides by the columns, then takes off
        // another padding per cell. With density 2, width 1080 and 3 columns: padding 16, (1080 -
        // 16) / 3 - 16 = 338.67, truncated to 338.
        double itemSize = (1f * screenWidth - horizontalPadding) / numColumn - horizontalPadding;

        return (int) itemSize;
    }


    //扫描文件
    private static ArrayList<MediaRecord> scanFiles(String dirPath) {


        File dir = new File(dirPath);
        ArrayList<MediaRecord> arrayList = new ArrayList<>();
        // A missing or unreadable path gives an empty list, never null, so recursive callers can
        // add its result directly.
        if (!dir.exists() || !dir.canRead()) {
            return arrayList;
        }

        // A path that names a single file yields at most one record, provided its extension is a
        // known image or video type.
        if (dir.isFile()) {

            //照片
            MediaRecord photoRecord = PhotoLoader.createMediaItem(dir);
            if (photoRecord != null) {
                arrayList.add(photoRecord);
            }

        } else if (dir.isDirectory()) {

            // listFiles returns null on an I/O error; nothing from this directory is added then.
            File[] files = dir.listFiles();
            if (files == null) {
                return arrayList;
            }
            for (File f : files) {

                // Subfolders are skipped entirely when includeSubfolders is false; they are not
                // passed to createMediaItem either.
                if (f.isDirectory() && includeSubfolders) {

                    ArrayList<MediaRecord> arrayList1 = scanFiles(f.getAbsolutePath());
                    if (arrayList1 != null) {
                        arrayList.addAll(arrayList1);
                    }
                } else {

                    MediaRecord photoRecord = PhotoLoader.createMediaItem(f);
                    if (photoRecord != null) {
                        arrayList.add(photoRecord);
                    }
                }
            }
        }

        return arrayList;
    }

    /**
     * 加载照片.
     */
    public static void loadPhotos(final Context context, final String dirPath, final String tableName, final String mzguid, final LoadCallback callback) {

        // An empty directory path returns without starting the task, so the callback is never
        // called, even when tableName and mzguid could have found database rows.
        if (TextUtils.isEmpty(dirPath)) {
            return;
        }

        new OperationTask(context, R.string.loaddata, false, new OperationCallback() {

            @Override
            public Object doingOperate() {

                ArrayList<MediaRecord> arrayList = queryPhotos(dirPath, tableName, mzguid);

                return arrayList;
            }

            @Override
            public boolean resultOperate(Context context, Object data) {

                // A null result also means the callback is never invoked.
                if (data == null) {
                    return false;
                }

                ArrayList<MediaRecord> arrayList = (ArrayList<MediaRecord>) data;

                PhotoFilter photoListener = EventDispatcher.getInstance().getPhotoListener();
                if (photoListener != null) {

                    // The filter may replace or reorder the whole list; a null from it is turned
                    // into an empty list so the callback always gets a non-null list.
                    arrayList = photoListener.queryPhotos(context, tableName, mzguid, arrayList);
                    if (arrayList == null) {
                        arrayList = new ArrayList<>();
                    }
                }

                callback.onLoaded(arrayList);
                return false;
            }

            @Override
            public void resultCancel(Context context) {
            }
        }).execute();
    }

    public static ArrayList<MediaRecord> queryPhotos(String dirPath, String tableName, String mzguid) {

        //保存查询结果(数据库)
        ArrayList<MediaRecord> fromDBList = new ArrayList<>();

        //优先从数据库加载
        if (!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(mzguid)) {

            DataProvider metaProvider = DataManager.getInstance().getMetaProvider();

            // Without a meta provider the method returns at once with an empty list and the
            // directory scan below is skipped as well.
            if (metaProvider == null) {
                MzLog.logDebug("浏览图片出错：DataManager.getInstance().getZDBDataProvider() 返回为NULL,  其他信息： tableName = " + tableName + " , mzguid = " + mzguid);
                return fromDBList;
            }

            // Matches every row whose MAIN_BODY_GUID begins with mzguid, through LIKE with a
            // trailing %; single quotes in mzguid are doubled so the value stays inside the SQL
            // string literal.
            DataRowSet files = metaProvider.queryTableInfo("SELECT ADJUNCT_TYPE,ADJUNCT_PATH,ADJUNCT_NAME,ADJUNCT_LON,ADJUNCT_LAT,ADJUNCT_TIME,ADJUNCT_AUTH,ADJUNCT_INFO FROM FS_DOCUMENT WHERE MAIN_BODY_GUID  like  \'" + mzguid.replace("'", "''") + "%\'");
            if (files.getRowCount() > 0) {
                for (DataRow row : files.getRows()) {

                    MediaRecord photoRecord = buildPhoto(row, tableName, mzguid);
                    if (photoRecord != null) {
                        fromDBList.add(photoRecord);
                    }
                }
            }
        }

        //从目录扫描文件
        if (!TextUtils.isEmpty(dirPath)) {
            // Directory records are appended after the database ones and skipped when
            // MediaRecord.equals already finds them in the list. Collapsing "//" runs once, so
            // "a///b" becomes "a//b".
            ArrayList<MediaRecord> scanFiles = scanFiles(dirPath.replace("//", "/"));
            for (MediaRecord fromDirRecord : scanFiles) {

                // This contains check walks the whole growing list for each scanned file.
                if (!fromDBList.contains(fromDirRecord)) {
                    fromDBList.add(fromDirRecord);
                }
            }
        }

        return fromDBList;
    }

    public static MediaRecord buildPhoto(DataRow row, String tablename, String mzguid) {
        MediaRecord record = null;
        try {
            int type = row.getInt("ADJUNCT_TYPE");

            //项目目录
            String projectDir = MapSettings.getInstanceNoContext().getProjectDir() + File.separator + MapSettings.getInstanceNoContext().getAttachmentFolderName() + File.separator;
            String path = row.getString("ADJUNCT_PATH");
            String name = row.getString("ADJUNCT_NAME");

            //边界情况，数据库记录以"/"或"\"开头
            if (!TextUtils.isEmpty(path)) {
                if (path.startsWith("\\") || path.startsWith("/")) {
                    projectDir += path.substring(1);
                } else {
                    projectDir += path;
                }
            }

            if (!projectDir.endsWith("\\") && !projectDir.endsWith("/")) {
                projectDir += File.separator;
            }

            projectDir += name;

            // Type 2 gives a video record; every other value, including unknown ones, gives a
            // photo record.
            record = (type == 2) ? new VideoRecord() : new PhotoRecord();
            // The raw relative path from the row goes into path, while title holds the resolved
            // absolute path.
            record.setPath(path);
            record.setName(name);
            record.setTitle(projectDir);

            record.setLongitude(row.getDouble("ADJUNCT_LON"));
            record.setLatitude(row.getDouble("ADJUNCT_LAT"));
            String timestamp = row.getString("ADJUNCT_TIME");
            if (!TextUtils.isEmpty(timestamp)) {
                // parseTimestamp returns epoch milliseconds for yyyyMMddHHmmss text and the input
                // unchanged otherwise, so an already numeric value still parses. Any other text
                // throws here, and the catch returns the record with the remaining fields unset.
                record.setTimestamp(Long.parseLong(parseTimestamp(timestamp)));
            }
            record.setAddress(row.getString("ADJUNCT_AUTH"));
            record.setExtras(WatermarkPainter.parseJsonToMap(row.getString("ADJUNCT_INFO")));
            record.setMemo(row.getString("MZGUID"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return record;
    }

    /**
     * 解析时间戳.
     */
    public static String parseTimestamp(String timestamp) {

        try {

            // Parses with the device's default locale and time zone, so the same stored text maps
            // to different epoch values in different zones.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = simpleDateFormat.parse(timestamp);

            return String.valueOf(date.getTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return timestamp;
    }

    public static MediaRecord createMediaItem(File file) {

        MediaRecord photoRecord = null;
        // Files with any other extension return null, so scanFiles drops them.
        String fileExt = FileUtils.getExtension(file.getPath()).toLowerCase();

        if (imageExtensions.contains(fileExt.toLowerCase())) {//图像文件
            photoRecord = new PhotoRecord();
            photoRecord.setName(file.getName());
            photoRecord.setTitle(file.getPath());
            // Both branches differ only in the record type; the remaining fields are filled from
            // the file by PhotoUtil.
            PhotoUtil.fillRecordFromExif(photoRecord);

        } else if (videoExtensions.contains(fileExt.toLowerCase())) {//视频文件
            photoRecord = new VideoRecord();
            photoRecord.setName(file.getName());
            photoRecord.setTitle(file.getPath());
            PhotoUtil.fillRecordFromExif(photoRecord);

        }

        return photoRecord;
    }

    private static Comparator<MediaRecord> dateComparator = new Comparator<MediaRecord>() {

        public int compare(MediaRecord photoRecord1, MediaRecord photoRecord2) {
            // Sorts newest first. The method returns only the sign of the long difference, because
            // casting a long difference to int could flip or lose it.
            long result = photoRecord2.getTimestamp() - photoRecord1.getTimestamp();
            return result > 0 ? 1 : (result < 0 ? -1 : 0);
        }
    };

    public static List<ArrayList<MediaRecord>> groupPhotos(ArrayList<MediaRecord> photoRecords, boolean mDisplayGroup) {
        List<ArrayList<MediaRecord>> lists;
        if (mDisplayGroup) {
            // Groups by name only when grouping is requested and MPhotoGridActivity's static
            // nameResolver is set; otherwise it falls back to day groups.
            MPhotoGridActivity.NameResolver resolver = MPhotoGridActivity.nameResolver;
            if (resolver != null) {
                //按名称分组(如图层分组)
                lists = groupByKey(photoRecords, resolver);
            } else {
                //按日期分组
                lists = groupByDate(photoRecords);
            }
        } else {
            //按日期分组
            lists = groupByDate(photoRecords);
        }

        return lists;
    }


    /**
     * 分组.
     */
    private static List<ArrayList<MediaRecord>> groupByKey(ArrayList<MediaRecord> photoRecords, MPhotoGridActivity.NameResolver resolver) {
        List<ArrayList<MediaRecord>> lists = new ArrayList<>();
        if (photoRecords == null) {
            return lists;
        }

        //统计名称
        HashMap<String, ArrayList<MediaRecord>> groups = new HashMap<>();
        for (MediaRecord record : photoRecords) {

            // The resolved name becomes each record's description, which acts as the section
            // label; a null name is allowed and forms its own group.
            String name = resolver.resolveName(record);
            record.setDescription(name);

            ArrayList<MediaRecord> list = groups.get(name);
            if (list == null) {
                list = new ArrayList<>();
                groups.put(name, list);
            }

            list.add(record);
        }

        //按分组顺序重排原列表
        lists.addAll(groups.values());
        // The caller's list is cleared and refilled in group order so that its flat order matches
        // the returned sections.
        photoRecords.clear();

        for (int i = 0; i < lists.size(); i++) {

            ArrayList<MediaRecord> arrayList = lists.get(i);
            for (int j = 0; j < arrayList.size(); j++) {

                photoRecords.add(arrayList.get(j));
            }
        }

        return lists;
    }

    /**
     * 分组.
     */
    private static List<ArrayList<MediaRecord>> groupByDate(ArrayList<MediaRecord> photoRecords) {

        List<ArrayList<MediaRecord>> lists = new ArrayList<>();
        if (photoRecords == null) {
            return lists;
        }

        //先按日期排序
        Collections.sort(photoRecords, dateComparator);

        //当前日期
        String dateText = null;
        //日期分组
        ArrayList<MediaRecord> group = new ArrayList<>();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());

        for (MediaRecord record : photoRecords) {

            String name;
            // A timestamp of zero or less is labelled unknown date; after the descending sort
            // these records sit at the end and form one final group.
            if (record.getTimestamp() > 0) {

                try {
                    name = simpleDateFormat.format(new Date(record.getTimestamp()));
                } catch (Exception e) {
                    e.printStackTrace();
                    name = "未知日期";
                }

            } else {
                name = "未知日期";
            }

            record.setDescription(name);

            // A new group starts only when the day label changes; dateText is null for the first
            // record, which prevents an empty leading group.
            if (dateText != null && !name.equals(dateText)) {

                lists.add(group);
                group = new ArrayList<>();
            }

            group.add(record);
            dateText = name;
        }
        // Adds the last open group; for an empty input nothing is added and an empty list is
        // returned.
        if (!group.isEmpty()) {

            lists.add(group);
        }

        return lists;
    }

}
