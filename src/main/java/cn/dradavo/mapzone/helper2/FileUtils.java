/*
 * Static helpers for on-disk map projects, text and JSON files, storage space and lenient number
 * parsing. Project discovery runs loadProjects, then scanProjects on each root's direct
 * subfolders, then loadProjectBean per folder. loadProjectBean sorts files by extension, reads the
 * config file through parseProgrammeFile, then calls linkMzmapPath, fillProjectName and
 * isCurrentProject in that order. The only shared state is the static nameProvider, read by
 * resolveProjectName. Most methods catch their own exceptions, print the stack trace and return a
 * fallback such as -1, "", null, false or a partly filled result.
 */
package cn.dradavo.mapzone.helper2;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.bean.TileOffsetBean;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.OperationResult;

import com.draderio.layer.config.DataManager;
import com.draderio.screen.SqliteFileUtil;
import com.calvira.dradavo.util.DateUtil;
import com.calvira.dradavo.util.MapSettings;
import com.tornelor.utils.DataConstants;
import app.dataset.geometry.PointGeometry;
import app.log.Logger;
import app.map.geometry.GeometryUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
    /**
     * Optional resolver for the prefix of a project's display name. While it is null,
     * resolveProjectName returns "" and fillProjectName uses the bare folder name.
     */
    private static NameProvider nameProvider;

    /**
     * Picks the largest unit (B, K, M, G, in steps of 1024) that keeps the value below 1024, then
     * prints it with two decimals. Example: 1536 is below 1024*1024, so 1536/1024 = 1.5 prints as
     * "1.50K". Values below 1024 are printed unscaled, so 500 gives "500.00B".
     */
    public static String formatSize(long size) {
        DecimalFormat format = new DecimalFormat("#.00");
        if (size < 1024) {
            return format.format(size) + "B";
        } else if (size < 1024 * 1024) {
            double kbsize = size;
            return format.format(kbsize / 1024) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            double kbsize = size;
            return format.format(kbsize / 1024 / 1024) + "M";
        } else {
            double kbsize = size;
            return format.format(kbsize / 1024 / 1024 / 1024) + "G";
        }
    }

    /**
     * Empty or null text gives 0. Any other non-numeric text still throws NumberFormatException,
     * unlike parseIntOrDefault.
     */
    public static int parseIntOrZero(String rule) {
        if (TextUtils.isEmpty(rule)) return 0;
        return Integer.parseInt(rule);
    }

    /**
     * Returns -1 for null or missing input. For a directory it sums the recursive sizes of all
     * entries. For a file it uses the stream's available() count, and an open or read error leaves
     * 0 for that file.
     */
    public static long calculateSize(File file) {
        if (file == null || !file.exists()) {
            return -1;
        }
        long len = 0;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // A missing child cannot occur here, so -1 is not added into the sum for listed
            // entries, except when a child disappears between listing and the recursive call.
            for (File temp : files) {
                len += calculateSize(temp);
            }
        } else if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                len = fis.available();
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return len;
    }

    /**
     * Removes the folder and everything below it through deleteRecursive. A path that does not
     * exist or is a plain file is left untouched.
     */
    public static void deleteFolder(String folderPath) {
        File folder = new File(folderPath);
        deleteRecursive(folder);
    }

    /**
     * Only regular files are deleted. Directories and missing paths return false without any
     * change.
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            return file.delete();
        }

        return false;
    }

    /**
     * Reads the project config file as JSON into a new bean. Lines are trimmed and joined with no
     * separator, so the JSON must not rely on whitespace inside string values across lines. "下载模式"
     * and "project_id" are read with getString, which throws when either is absent. In that case
     * the exception is caught, later keys are skipped and a partly filled bean is still returned.
     * All other keys are optional.
     */
    public static ProgrammeFileBean parseProgrammeFile(File dir) {
        ProgrammeFileBean bean = new ProgrammeFileBean();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(dir.getAbsoluteFile());
            StringBuilder sb = new StringBuilder();
            BufferedReader br;
            try {
                br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                String line = "";
                while ((line = br.readLine()) != null) {
                    try {
                        line = line.trim();
                        if (TextUtils.isEmpty(line)) {
                            continue;
                        }
                        sb.append(line);
                    } catch (Exception e) {
                    }
                }
                // The whole file is parsed as one JSON object. An array or malformed text throws
                // JSONException, which is caught below.
                JSONObject jsonObject = new JSONObject(sb.toString());
                bean.setDownLoadType(jsonObject.getString("下载模式"));
                bean.setProjectId(jsonObject.getString("project_id"));
                if (jsonObject.has("mission_id")) {
                    bean.setMissionID(jsonObject.getString("mission_id"));
                }
                if (jsonObject.has("scheme_id")) {
                    bean.setSchemeID(jsonObject.getString("scheme_id"));
                }
                if (jsonObject.has("scheme_name")) {
                    bean.setSchemeName(jsonObject.getString("scheme_name"));
                }
                if (jsonObject.has("mission_name")) {
                    bean.setMissionName(jsonObject.getString("mission_name"));
                }
                if (jsonObject.has("create_time")) {
                    bean.setCreateTime(jsonObject.getString("create_time"));
                }
                if (jsonObject.has("create_user")) {
                    bean.setCreateUserID(jsonObject.getString("create_user"));
                }
                if (jsonObject.has("is_upload")) {
                    bean.setEnableUpload(jsonObject.getInt("is_upload"));
                }
                if (jsonObject.has("is_download")) {
                    bean.setEnableDownload(jsonObject.getInt("is_download"));
                }
                if (jsonObject.has("scope_json")) {
                    bean.setScopeJson(jsonObject.getString("scope_json"));
                }
                if (jsonObject.has("scope_message")) {
                    bean.setScopeMessage(jsonObject.getString("scope_message"));
                }
                // The key is spelled "projcet_name" and must match the file exactly.
                if (jsonObject.has("projcet_name")) {
                    bean.setProjcetName(jsonObject.getString("projcet_name"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bean;
    }

    /**
     * Returns only the direct subdirectories of rootFile, without descending further. The "." and
     * ".." names are filtered defensively.
     */
    public static ArrayList<File> listSubDirectories(String rootFile) {
        ArrayList<File> files = new ArrayList<>();
        File root = new File(rootFile);
        File[] rootFiles = root.listFiles();
        for (File file : rootFiles) {
            if (file != null && file.isDirectory() && !".".equals(file.getName()) && !"..".equals(file.getName())) {
                files.add(file);
            }
        }
        return files;
    }


    /**
     * Returns the text from the last dot onward, dot included, so "data/map.zdb" gives ".zdb". A
     * path with no dot gives "", and a null path gives null.
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return null;
        }
        int length = path.lastIndexOf(".");
        if (length >= 0) {
            return path.substring(length);
        } else return "";
    }

    /**
     * An empty path gives -1 directly. Otherwise the result matches calculateSize, which is also
     * -1 for a missing file.
     */
    public static long getFileLength(String filePath) {
        if (TextUtils.isEmpty(filePath)) return -1;
        File file = new File(filePath);
        return calculateSize(file);
    }


    /**
     * Delegates to nameProvider. Returns "" when no provider is set.
     */
    public static String resolveProjectName(String zdbPath) {
        if (nameProvider == null) {
            return "";
        }

        return nameProvider.resolve(zdbPath);
    }

    /**
     * Requires free external space to exceed twice the file's length. A 100 MB file needs more
     * than 200 MB free. File.length() is 0 for a missing path, so any positive free space then
     * passes.
     */
    public static boolean isSpaceEnough(String path) {
        File file = new File(path);
        long length = file.length();
        // getExternalAvailableSpace returns "0" when storage is not mounted, so the answer is then
        // false.
        long freeSize = Long.parseLong(FileUtils.getExternalAvailableSpace());
        return freeSize > length * 2;
    }

    /**
     * Empty text and the literal string "null" both give 0. Other text that is not a number throws
     * NumberFormatException.
     */
    public static double parseDoubleSafe(String length) {
        if (TextUtils.isEmpty(length) || length.equals("null")) return 0;
        return Double.parseDouble(length);
    }

    public static float parseFloatSafe(String text) {
        if (TextUtils.isEmpty(text)) return 0;
        return Float.parseFloat(text);
    }

    /**
     * Never throws: bad input is logged by parseIntOrDefault and 0 is returned.
     */
    public static int parseIntSafe(String text) {
        return parseIntOrDefault(text, 0);
    }

    /**
     * Reads the file as UTF-8, one list entry per line, without line terminators. On any error,
     * including a missing file, it returns the lines read so far, possibly none.
     */
    public static List<String> readLines(File file) {
        List<String> lines = new ArrayList<String>();
        BufferedReader bufferedReader = null;
        try {
            // 文件流
            FileInputStream inputStream = new FileInputStream(file);
            // 动态读取与读入缓冲区
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            String line = "";
            while ((line = bufferedReader.readLine()) != null) lines.add(line);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lines;
    }

    /**
     * 文件的全部行，以换行连接；文件不存在或读取失败时为空串
     */
    public static String readFile(File file) {
        return TextUtils.join("\n", readLines(file));
    }

    /**
     * 读取 JSON 数组文件，读取或解析失败时返回 null
     */
    public static JSONArray readJsonArray(File file) {
        try {
            // readFileToString returns "" for an unreadable file, and parsing "" as a JSONArray
            // throws JSONException. That is how a read failure also ends in null here.
            return new JSONArray(readFileToString(file));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 逐行写入文件(覆盖)
     */
    public static void writeLines(String path, List<String> lines) throws IOException {
        // Each line, including the last, gets a trailing "\n". An empty list writes an empty file.
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append("\n");
        }
        if (!writeString(sb.toString(), new File(path), false)) {
            throw new IOException("写入失败：" + path);
        }
    }

    /**
     * Joins all lines with no separator, so line breaks are dropped. This suits JSON but not
     * line-oriented text. It uses FileReader and therefore the platform default charset, unlike
     * readLines, which names UTF-8. Errors are printed and whatever was read so far is returned.
     */
    public static String readFileToString(File file) {
        //BufferedReader是可以按行读取文件
        StringBuilder result = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            String str = null;
            bufferedReader = new BufferedReader(new FileReader(file));
            while ((str = bufferedReader.readLine()) != null) result.append(str);
            bufferedReader.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }

    /**
     * 读取tileoffset文件中的层偏移数据
     *
     * @param file tileoffset文件
     * @return 层偏移数据 [ 层 : 偏移X : 偏移Y ]
     */

    public static List<TileOffsetBean> readTileOffsets(File file) {
        List<TileOffsetBean> tileOffsetBeanList = new ArrayList<>();
        if (file.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                // The reader uses the platform default charset, not an explicit UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder string = new StringBuilder();
                String tempString = null;
                while ((tempString = reader.readLine()) != null) string.append(tempString);
                reader.close();
                inputStream.close();

                JSONObject obj = new JSONObject(string.toString());
                JSONArray jsonArray = obj.getJSONArray("影像");  //获取json数组对象
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    TileOffsetBean tileOffsetBean = new TileOffsetBean();

                    tileOffsetBean.setLayerName(jsonObject.getString("影像名"));
                    double offsetX = Double.parseDouble(jsonObject.getString("偏移X"));
                    double offsetY = Double.parseDouble(jsonObject.getString("偏移Y"));
                    tileOffsetBean.setOffsetX(offsetX);
                    tileOffsetBean.setOffsetY(offsetY);
                    tileOffsetBeanList.add(tileOffsetBean);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return tileOffsetBeanList;
    }

    /**
     * Same as parseFloatSafe: empty gives 0, and non-numeric text throws.
     */
    public static float parseFloat(String p) {
        return parseFloatSafe(p);
    }

    /**
     * 格式化数字
     *
     * @param value                     要格式化的数字
     * @param fractionDigits            小数点后几位
     * @param isUseThousandthPartSpliit 是否要千分符
     */
    public static String formatNumber(double value, int fractionDigits,
                                      boolean isUseThousandthPartSpliit) {
        // US symbols keep '.' as the decimal separator in every locale. A fractionDigits of 0
        // skips the setter and leaves the formatter's default maximum. All commas are stripped
        // before returning, so the output never contains grouping separators whatever the flag is.
        // Example: 1234.5678 with 2 digits gives "1234.57".
        DecimalFormat formatter = new DecimalFormat();
        formatter.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
        if (fractionDigits != 0) {
            // 设置最大小数个数
            formatter.setMaximumFractionDigits(fractionDigits);
        }
        // 设置是否使用千分位
        formatter.setGroupingUsed(isUseThousandthPartSpliit);
        // 返回格式化后的数字
        return formatter.format(value).replaceAll(",", "");
    }

    /**
     * Builds a project bean from one folder, or returns null for a missing path, a plain file, or
     * a folder the bean reports as empty. The config file marks the project as downloaded and
     * fills its programme data. The .mzmap path is chosen afterwards, and the name and open state
     * are filled last, because isCurrentProject compares against both stored paths.
     */
    public static MapProjectBean loadProjectBean(String dataFilePath) {

        File dirFile = new File(dataFilePath);

        if (!dirFile.exists()) {
            return null;
        }

        if (dirFile.isFile()) {
            return null;
        }

        File[] projectFiles = dirFile.listFiles();

        List<File> mzmapFiles = new ArrayList<File>();

        MapProjectBean mapProjectBean = new MapProjectBean();

        List<File> dbFiles = new ArrayList<File>();

        for (File workFile : projectFiles) {

            String childFileName = workFile.getName().toLowerCase();

            // When several .zdb files exist, the last-modified time comes from whichever one the
            // listing returns last. listFiles gives no guaranteed order.
            if (childFileName.endsWith(".zdb")) {
                long lastUpdateTime = workFile.lastModified();

                mapProjectBean.setLastModified(DateUtil.formatDate(new Date(
                        lastUpdateTime), "yyyy-MM-dd HH:mm:ss"));

                dbFiles.add(workFile);
            } else if (childFileName.endsWith(".mzmap")) {

                // With several .mzmap files this keeps the last one listed. linkMzmapPath may
                // replace it with the one matching the .zdb name.
                mapProjectBean.setProjectMzmapPath(workFile.getAbsolutePath());

                mzmapFiles.add(workFile);
            } else if (childFileName.equals(DataConstants.PROJECT_CONFIG_FILE_NAME)) {

                mapProjectBean.setDownload(true);

                mapProjectBean.setProgrammeFileBean(parseProgrammeFile(workFile));
            }
        }

        // The stored .zdb path comes from SqliteFileUtil, not from the files collected in the loop
        // above.
        mapProjectBean.setProjectZdbPath(SqliteFileUtil.findZdbFileInDir(dirFile));

        if (mapProjectBean.isEmpty()) {
            return null;
        }

        linkMzmapPath(mzmapFiles, mapProjectBean, dirFile);

        mapProjectBean.setParentPath(dirFile.getAbsolutePath());

        fillProjectName(dirFile, mapProjectBean);

        mapProjectBean.isOpen = isCurrentProject(mapProjectBean);

        return mapProjectBean;
    }


    /**
     * Runs only with two or more .mzmap files. It picks the one whose name matches the project
     * .zdb base name, ignoring case: for "Survey.zdb" it picks "survey.mzmap". If none matches,
     * the path set during the scan stays.
     */
    private static void linkMzmapPath(List<File> mzmapFiles, MapProjectBean mapProjectBean, File dirFile) {

        if (mzmapFiles.size() <= 1) {
            return;
        }

        // Takes the text up to the last dot of the .zdb file name, so the project .zdb path must
        // contain a dot in its file name.
        String sameDbName = new File(mapProjectBean.getProjectZdbPath()).getName();

        sameDbName = sameDbName.substring(0, sameDbName.lastIndexOf(".")) + ".mzmap";

        for (File f : mzmapFiles) {

            if (!sameDbName.equalsIgnoreCase(f.getName())) {
                continue;
            }

            mapProjectBean.setProjectMzmapPath(f.getAbsolutePath());
        }
    }

    /**
     * Copies an asset in 20 KB chunks and overwrites any existing target. It returns true only
     * after the whole stream has been written and flushed. A missing asset or an unwritable target
     * gives false.
     */
    public static boolean copyAsset(Context context, String from, String to) {
        int bufferSize = 20 * 1024;
        BufferedInputStream bufferedInputStream = null;
        FileOutputStream fos = null;
        boolean result = false;
        try {
            File file = new File(to);
            // The parent directories are made first, so the target can be created in a new folder.
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) parentFile.mkdirs();
            if (!file.exists()) file.createNewFile();
            bufferedInputStream = new BufferedInputStream(context.getAssets().open(from));
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[bufferSize];
            int len;
            // 将assets文件写入手机中
            while ((len = bufferedInputStream.read(buffer, 0, bufferSize)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            result = true;
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (bufferedInputStream != null) bufferedInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the parsed value, or the given default for empty or non-numeric text. Example: "12a"
     * with default 5 gives 5, after the stack trace is printed.
     */
    public static int parseIntOrDefault(String text, int value) {
        if (!TextUtils.isEmpty(text)) {
            try {
                value = Integer.parseInt(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }


    /**
     * Same copy as copyAsset, but it reports failure by storing the IOException message in the
     * result. On success the result is returned without any field set here.
     */
    public static OperationResult<String> copyAssetWithResult(Context context, String from, String to) {
        OperationResult<String> result = new OperationResult<>();
        int bufferSize = 20 * 1024;
        BufferedInputStream bufferedInputStream = null;
        FileOutputStream fos = null;
        try {
            File file = new File(to);
            // The parent directories are made first, so the target can be created in a new folder.
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) parentFile.mkdirs();
            if (!file.exists()) file.createNewFile();
            bufferedInputStream = new BufferedInputStream(context.getAssets().open(from));
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[bufferSize];
            int len;
            // 将assets文件写入手机中
            while ((len = bufferedInputStream.read(buffer, 0, bufferSize)) != -1) fos.write(buffer, 0, len);
            fos.flush();
        } catch (IOException e1) {
            e1.printStackTrace();
            result.setMessage(e1.getMessage());
        } finally {
            try {
                if (bufferedInputStream != null) bufferedInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Formats the current local time as 14 digits, year down to second. Text order of the results
     * follows time order.
     */
    public static String currentTimestamp() {
        long l = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(l);
        String time = format.format(date);
        return time;
    }

    /**
     * True only when DataManager has an open file that still exists on disk. Its path must end in
     * .zdb and equal the bean's .zdb path, or end in .mzmap and equal the bean's .mzmap path. Case
     * is ignored in every comparison.
     */
    public static boolean isCurrentProject(MapProjectBean mapProjectBean) {
        if (!DataManager.getInstance().isOpen()) {
            return false;
        }

        File currentDb = new File(DataManager.getInstance().getFilePath());

        if (!currentDb.exists()) return false;

        String currentDbPath = currentDb.getAbsolutePath().toLowerCase();

        boolean isProjectDb = (currentDbPath.endsWith(".zdb") && currentDbPath.equalsIgnoreCase(mapProjectBean.getProjectZdbPath())) || (currentDbPath.endsWith(".mzmap") && currentDbPath.equalsIgnoreCase(mapProjectBean.getProjectMzmapPath()));

        return isProjectDb;

    }

    /**
     * Copies in 20 KB chunks and overwrites destFile. A missing source returns false before the
     * destination is opened. Any failure, such as a missing destination folder, is logged and
     * gives false.
     */
    public static boolean copyFile(String srcFile, String destFile) {
        InputStream no = null;
        FileOutputStream fos = null;
        boolean result = false;
        try {
            File srcFileTemp = new File(srcFile);
            if (!srcFileTemp.exists()) return false;
            no = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);
            byte[] buffer = new byte[20 * 1024];
            int len;
            while ((len = no.read(buffer)) != -1) fos.write(buffer, 0, len);
            fos.flush();
            result = true;
        } catch (Exception e) {
            Logger.logMessage("", "复制单个文件操作出错");
            e.printStackTrace();
        } finally {
            try {
                if (no != null) no.close();
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Get the available space of the file system that contains the given path.
     *
     * @return the available bytes as a string
     */
    public static String getAvailableStorage(String filePath) {
        StatFs statFs = new StatFs(filePath);
        statFs.restat(filePath);
        long availableBlocks = statFs.getAvailableBlocks();
        long blockSize = statFs.getBlockSize();
        return String.valueOf(availableBlocks * blockSize);
    }


    /**
     * 获取高级设置文件配置
     *
     * @return 配置文件路径
     */
    public static String getAdvancedSettingsPath() {
        File file = new File(MapSettings.getInstance().getCurrentZdbPath());
        String parent = file.getParent();
        File advanced_settings = new File(parent, "advanced_settings.cus");
        if (!advanced_settings.exists()) {
            String bpName = file.getName().toLowerCase().replace(".zdb", ".cus");
            advanced_settings = new File(parent, bpName);
            if (advanced_settings.exists()) {
                return advanced_settings.getAbsolutePath();
            }else {
                advanced_settings = new File(parent, "advanced_settings.cus");
                if (advanced_settings.exists()) {
                    return advanced_settings.getAbsolutePath();
                }
            }
        }
        return advanced_settings.getAbsolutePath();
    }

    /**
     * Collects projects from every root in order. Roots that are missing or are plain files add
     * nothing, and the order of projects within a root follows the directory listing.
     */
    public static List<MapProjectBean> loadProjects(List<String> paths) {

        List<MapProjectBean> mapProjectBeans = new ArrayList<>();

        for (String path : paths) {

            scanProjects(path, mapProjectBeans);
        }


        return mapProjectBeans;
    }

    /**
     * Looks one level down only: each direct subfolder is tried as a project, and a null bean
     * skips it. Plain files in the root are ignored.
     */
    private static void scanProjects(String path, List<MapProjectBean> mapProjectBeans) {

        File file = new File(path);

        if (!file.exists()) return;

        if (file.isFile()) return;

        File[] files = file.listFiles();

        for (File subFile : files) {

            if (!subFile.isDirectory()) continue;

            String dataFilePath = subFile.getAbsolutePath();

            MapProjectBean mapProjectBean = FileUtils.loadProjectBean(dataFilePath);

            if (mapProjectBean == null) continue;

            mapProjectBeans.add(mapProjectBean);
        }
    }

    /**
     * Queries the primary external storage volume and returns its free bytes as text.
     */
    public static String getExternalAvailableSpace() {

        String state = Environment.getExternalStorageState();
        // Only a mounted volume is queried; otherwise there is no space, "0".
        if (state.equals(Environment.MEDIA_MOUNTED)) {

            File path = Environment.getExternalStorageDirectory();

            return getAvailableStorage(path.toString());
        }
        return "0";
    }

    /**
     * Finds "project.config" in the project's parent folder, ignoring case, and reads only its
     * "scheme_id". A missing file, missing key or unparsable JSON leaves "". The search stops at
     * the first matching name.
     */
    public static String readSchemeId(MapProjectBean projectBean) {

        String propertiesPath = projectBean.getParentPath();
        File file = new File(propertiesPath);
        final File[] listFiles = file.listFiles();
        String scheme_id = "";
        for (File file0 : listFiles) {
            String name = file0.getName().toLowerCase(Locale.ROOT);
            if ("project.config".equals(name)) {
                String fileJson = FileUtils.readFileToString(file0);
                try {
                    JSONObject jsonObject = new JSONObject(fileJson);
                    if (jsonObject.has("scheme_id")) {
                        scheme_id = jsonObject.getString("scheme_id");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return scheme_id;
    }


    /**
     * The display name is "<prefix>-<folder>" when the provider gives a non-empty prefix. Example:
     * prefix "A" and folder "plots" give "A-plots". Otherwise the name is just the folder name.
     */
    public static void fillProjectName(File dirFile, MapProjectBean mapProjectBean) {
        String province = FileUtils.resolveProjectName(mapProjectBean.getProjectZdbPath());
        if (TextUtils.isEmpty(province)) {
            mapProjectBean.setProjectName(dirFile.getName());
        } else {
            mapProjectBean.setProjectName(province + "-" + dirFile.getName());
        }
    }

    /**
     * Children are removed before the folder itself, because File.delete fails on a non-empty
     * directory. Failed deletes are ignored, so parts of the tree can remain.
     */
    private static void deleteRecursive(File folder) {
        if ((folder != null) && folder.exists() && folder.isDirectory()) {
            for (File file : folder.listFiles()) {
                if (file.isFile()) file.delete();
                else if (file.isDirectory()) deleteRecursive(file);
            }
            folder.delete();
        }
    }

    /**
     * Writes the text as UTF-8, appending or overwriting according to append. It returns false for
     * a null file or when the file cannot be created or opened, for example when its parent folder
     * is missing.
     */
    public static boolean writeString(String JsonContext, File path, boolean append) {
        if (path == null) return false;
        FileOutputStream fos = null; //定义一个FileOutputStream类型的对象：fos
        try {
            if (!path.exists()) path.createNewFile();
            fos = new FileOutputStream(path, append);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // If write throws, the stream is not closed here and false is returned.
        try {
            //利用字符串的getBytes()方法得到byte数组，然后利用输出流的write直接输出byte数组
            fos.write(JsonContext.getBytes("UTF-8"));
            fos.close();  //关闭输出流
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Always overwrites the named file inside folder path with UTF-8 text. Failure to create or
     * open is logged under the "FileUtils" tag, and write errors just return false.
     */
    public static boolean writeTextFile(String JsonContext, File path, String name) {
        if (path == null) return false;
        File file = new File(path, name);
        FileOutputStream fos = null;
        try {
            if (!file.exists()) file.createNewFile();
            fos = new FileOutputStream(file, false);
        } catch (Exception e) {
            Log.e("FileUtils", "Exception:" + e.getMessage());
            return false;
        }
        try {
            fos.write(JsonContext.getBytes("UTF-8"));
            fos.close();  //关闭输出流
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes obj's compact toString form through a PrintStream, overwriting the named file in
     * folder path. PrintStream records write errors instead of throwing them, so true is returned
     * once the file has been opened.
     */
    public static boolean writeJson(JSONObject obj, File path, String name) {
        if (path == null) return false;
        File file = new File(path, name);
        FileOutputStream fos = null;
        try {
            if (!file.exists()) file.createNewFile();
            fos = new FileOutputStream(file);
        } catch (Exception e) {
            Log.e("FileUtils", "Exception:" + e.getMessage());
            return false;
        }
        try {
            PrintStream printStream = new PrintStream(fos);
            printStream.print(obj);
            printStream.close();
            fos.close();  //关闭输出流
            return true;
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Copies regular files flat into path1 and recurses into subfolders, joining names with "/".
     * Files copied before a failure stay at the target, since the exception stops the walk
     * partway.
     */
    public static void copyDirectory(String path, String path1) throws IOException {
        // The destination tree is created before copying; a file that fails to copy throws.
        if (!new File(path1).exists()) {
            new File(path1).mkdirs();  // 如果文件夹不存在 则建立新文件夹
        }
        File[] files = new File(path).listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                File sourceFile = files[i];
                File targetFile =
                        new File(new File(path1).getAbsolutePath() + File.separator + files[i].getName());
                if (!copyFile(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath())) {
                    throw new IOException("复制文件失败: " + sourceFile.getAbsolutePath());
                }
            }
            if (files[i].isDirectory()) {
                String dir1 = path + "/" + files[i].getName();
                String dir2 = path1 + "/" + files[i].getName();
                copyDirectory(dir1, dir2);
            }
        }
    }

    /**
     * Maps a project .zdb path to a name prefix. Null or "" means no prefix.
     */
    public interface NameProvider {
        String resolve(String zdbPath);
    }

    /**
     * 获取可用的sdcard路径
     * 手机默认SD卡:false
     * 外置SD卡:true
     *
     * @return String
     */
    public static String getStoragePath(Context context, boolean mRemovable) {
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> storageVolumeClazz = null;
            storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Object result2 = getVolumeList.invoke(mStorageManager);
            final int length = Array.getLength(result2);
            for (int i = 0; i < length; ++i) {
                final Object storageVolumeElement = Array.get(result2, i);
                final String path = (String) getPath.invoke(storageVolumeElement);
                final boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                if (mRemovable == removable) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 仅能列出SD路径，不能区分卡和USB存储设备
     *
     * @param context
     * @return
     */
    public static List<String> listStoragePaths(Context context) {
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<String> pathList = new ArrayList<>();
        try {
            Class<?> storageVolumeClazz = null;
            storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            // 获取是否是可移动设备
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Object result2 = getVolumeList.invoke(mStorageManager);
            final int length = Array.getLength(result2);
            for (int i = 0; i < length; ++i) {
                final Object storageVolumeElement = Array.get(result2, i);
                final String path = (String) getPath.invoke(storageVolumeElement);
                pathList.add(path);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return pathList;
    }

    /**
     * 计算两点之间的距离
     */
    public static double calculateDistance(PointGeometry stPnt, PointGeometry endPt) {
        if (stPnt == null || endPt == null) return 0;
        stPnt = GeometryUtils.copyPoint(stPnt);
        endPt = GeometryUtils.copyPoint(endPt);
        return GeometryUtils.greatCircleDistance(stPnt, endPt);
    }
}
