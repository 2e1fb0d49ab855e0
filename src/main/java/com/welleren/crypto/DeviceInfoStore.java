/*
 * Keeps one 3DES-encrypted JSON device profile in five copies: one under the base directory and
 * four under external storage with hashed names. loadDeviceInfo first copies the first non-empty
 * copy over all the others and then decrypts one of them. saveDeviceInfo writes the same
 * ciphertext to all five copies. matchDeviceInfo compares a stored profile with another by serial,
 * then Android ID, then MAC, and re-saves the stored one when it learns a new MAC or Android ID.
 * The authorization day is kept Base64-encoded in its own file, and the other helpers scan the
 * base directory for .lic and .uid files, append to a log, copy files and check connectivity.
 */
package com.welleren.crypto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import cn.dradavo.mapzoneloginmodule.DESedeUtil;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.welleren.device.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 设备信息存储工具类，用于保存、读取和比对设备相关信息以及授权时间
 */
public class DeviceInfoStore {
    // 设备信息文件存放路径
    private static final String infoFilePath = MapSettings.getInstanceNoContext().getBaseDir() + "/" + md5("dataPath_device_info") + ".info";

    /**
     * Each path ends in the middle 16 hex characters of an MD5 hash of a fixed label, from md5
     * below, and is built once when the class loads. appDataPath alone is public and non-final, so
     * code elsewhere may repoint it; load and save pick up the new value because they build their
     * File objects on each call.
     */
    public static String appDataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + md5("appPath_device_info");
    private static final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + md5("rootPath_device_info");
    private static final String documentsPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/documents/" + md5("documents_device_info");
    private static final String androidPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/" + md5("android_device_info");

    /**
     * The authorization date file sits in the same base directory that hasLicenseFile and
     * deleteUidFiles scan.
     */
    private static final File authTimeFile = new File(MapSettings.getInstanceNoContext().getBaseDir() + "/authorization.time");

    /**
     * 加载设备相关信息
     *
     * @param task
     * @return 设备信息，文件缺失或解析失败时返回 null
     */
    public static DeviceInfo loadDeviceInfo(ImmediateTask task) {
        DeviceInfo deviceInfo = null;

        // 如果设备信息文件均不存在，退出
        File infoFile = new File(infoFilePath);
        File appDataFile = new File(appDataPath);
        File rootFile = new File(rootPath);
        File documentsFile = new File(documentsPath);
        File androidFile = new File(androidPath);

        // No copy exists at all, so there is nothing to restore.
        if (!appDataFile.exists() && !rootFile.exists() && !documentsFile.exists() && !androidFile.exists() && !infoFile.exists()) {
            return null;
        }

        // File.length() is 0 both for empty files and for missing ones, so passing this check
        // guarantees at least one existing copy with content, which syncFiles needs to find a
        // source.
        if (appDataFile.length() == 0 && rootFile.length() == 0 && documentsFile.length() == 0 && androidFile.length() == 0 && infoFile.length() == 0) {
            return null;
        }

        try {
            task.setActionInfo("授权生成缺失文件");
            // After syncing, every copy holds the bytes of the first non-empty one in this array
            // order, so reading androidFile below reads that source even when androidFile itself
            // was empty. For example, if only rootFile has content, the other four are deleted and
            // rewritten from it. A copy whose parent directory is missing fails quietly and ends
            // up absent.
            syncFiles(new File[]{appDataFile, rootFile, documentsFile, androidFile, infoFile});

            // 读取文件内容并解密，得到与设备相关的信息
            String deviceInfoStr = DESedeUtil.getDe3DesString(readFileContent(androidFile));
            JSONObject jsonObject = new JSONObject(deviceInfoStr);

            // getString throws when a key is missing, so a profile lacking any of these thirteen
            // keys lands in the catch and yields null.
            String androidId = jsonObject.getString("androidId");
            String serial = jsonObject.getString("serial");
            String mac = jsonObject.getString("mac");

            String board = jsonObject.getString("board");
            String brand = jsonObject.getString("brand");
            String device = jsonObject.getString("device");
            String display = jsonObject.getString("display");
            String hardware = jsonObject.getString("hardware");
            String manufacturer = jsonObject.getString("manufacturer");
            String density = jsonObject.getString("density");
            String densityDpi = jsonObject.getString("densityDpi");
            String processorsCount = jsonObject.getString("processors_count");
            String uuid = jsonObject.getString("uuid");

            deviceInfo = new DeviceInfo(androidId, serial, mac, board, brand, device, display, hardware, manufacturer, density, densityDpi, processorsCount);
            // uuid is not a constructor argument, so it is set separately.
            deviceInfo.setUuid(uuid);

            return deviceInfo;
        } catch (Exception e) {
            // Decryption errors, JSON errors and errors from the task are all reported as null,
            // the same result as missing files, so callers cannot tell these cases apart.
            e.printStackTrace();
            return null;
        }
    }

    public static boolean hasLicenseFile() {
        boolean bHasProject = false;
        // listFiles returns null when the base directory is missing or unreadable, which counts as
        // no license.
        File[] files = new File(MapSettings.getInstanceNoContext().getBaseDir()).listFiles();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                // The extension is the text after the last dot, compared case-insensitively. With
                // no dot, lastIndexOf gives -1, so the whole name is used: "a.b.LIC" gives "LIC",
                // and a file named just "lic" also counts.
                String strType = fileName.substring(fileName.lastIndexOf(".") + 1);

                if (strType.equalsIgnoreCase("lic")) {
                    bHasProject = true;
                    break;
                }
            }
        }

        return bHasProject;
    }

    /**
     * 从授权时间文件中读取授权时间
     *
     * @return 文件不存在时返回 null，读取失败时返回 "0"
     */
    public static String readAuthTime() {
        // A missing file yields null, which differs from the "0" returned when reading or decoding
        // fails.
        if (!authTimeFile.exists()) {
            return null;
        }

        StringBuilder authTimeContent = new StringBuilder("");
        try {
            FileInputStream fis = new FileInputStream(authTimeFile);
            byte[] buffer = new byte[1024];

            int length = fis.read(buffer);
            // read returns -1 at end of stream, which ends the loop; each chunk is turned into
            // text with the platform default charset.
            while (length > 0) {
                authTimeContent.append(new String(buffer, 0, length));
                length = fis.read(buffer);
            }

            // 关闭输入流
            fis.close();

            // Base64 解码
            byte[] base64Decode = Base64.decode(authTimeContent.toString(), Base64.DEFAULT);
            // The decoded bytes are the yyyyMMdd day text written by saveAuthTime, turned back
            // into a String with the default charset.
            String dateStr = new String(base64Decode);

            return dateStr;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns "0", including malformed Base64, which makes Base64.decode throw
            // IllegalArgumentException.
            return "0";
        }
    }

    /**
     * 写入 log 信息
     *
     * @param log
     */
    public static void writeLog(String log) {

        FileOutputStream fos = null;
        // Each entry is prefixed with the local time to the second, as dash-separated year, month,
        // day, hour, minute and second.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(System.currentTimeMillis()));

        // The log file is resolved once, on the first call, from the log directory at that moment,
        // and is reused afterwards through the static logFile field.
        if (logFile == null) {
            logFile = new File(MapSettings.getInstanceNoContext().getLogDir() + File.separator + "MZdiviceInfo.log");
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String content = timeStamp + "  " + log + "\n";
        try {
            // The true flag opens the file in append mode, so entries build up across calls and
            // runs; text is encoded with the default charset.
            fos = new FileOutputStream(logFile, true);
            fos.write(content.getBytes());
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Cached log file, null until the first writeLog call.
     */
    private static File logFile = null;

    /**
     * 同步多个文件，将第一个存在且非空的文件复制到其他所有文件中
     *
     * @param files
     */
    private static void syncFiles(File[] files) {
        // 查找第一个存在且非空的文件
        File firstFile = null;
        // Precondition: at least one file in the array exists with a length above zero; otherwise
        // firstFile stays null and the name comparison below throws. loadDeviceInfo checks this
        // before calling.
        for (File file : files) {
            if (!file.exists() || file.length() <= 0) {
                continue;
            }

            firstFile = file;
            break;
        }

        // 复制该文件到其他所有文件中
        for (File file : files) {
            // The source is recognised by file name rather than full path, so only a file with the
            // same name is skipped.
            if (file.getName().equals(firstFile.getName())) {
                continue;
            }

            // Each target is deleted and recreated before copying, so it is replaced even if
            // copyFile then returns false, which leaves it empty.
            file.delete();
            try {
                file.createNewFile();
                copyFile(firstFile.getAbsolutePath(), file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存设备相关信息
     *
     * @param deviceInfo
     */
    public static void saveDeviceInfo(DeviceInfo deviceInfo) {
        // 对设备相关信息进行加密，转化为字符串，然后保存到各个设备信息文件中
        String encryptContent = DESedeUtil.get3DesString(deviceInfo.toJson().toString());
        // All five copies get identical ciphertext, in this order. An IOException from any
        // createNewFile skips every later copy, while the copies already written stay.
        File infoFile = new File(infoFilePath);
        File appDataFile = new File(appDataPath);
        File rootFile = new File(rootPath);
        File documentsFile = new File(documentsPath);
        File androidFile = new File(androidPath);

        try {
            if (!infoFile.exists()) {
                infoFile.createNewFile();
            }
            writeFile(infoFile, encryptContent);

            if (!appDataFile.exists()) {
                appDataFile.createNewFile();
            }
            writeFile(appDataFile, encryptContent);

            if (!rootFile.exists()) {
                rootFile.createNewFile();
            }
            writeFile(rootFile, encryptContent);

            if (!documentsFile.exists()) {
                // Only the documents copy gets its parent directories created; the other copies
                // can be created only if their parent directories already exist.
                File file = documentsFile.getParentFile();
                if (!file.exists()) {
                    file.mkdirs();
                }
                documentsFile.createNewFile();
            }
            writeFile(documentsFile, encryptContent);

            if (!androidFile.exists()) {
                androidFile.createNewFile();
            }
            writeFile(androidFile, encryptContent);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取文件内容，去掉每行首尾空白并忽略空行
     *
     * @param file
     * @return
     */
    private static String readFileContent(File file) {
        // Lines are trimmed, blank ones are dropped and the rest are joined with no separator, so
        // text wrapped over several lines comes back as one string.
        StringBuilder content = new StringBuilder("");

        FileInputStream inStream = null;
        BufferedReader reader = null;
        try {
            inStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    String lineTemp = line.trim();
                    if (TextUtils.isEmpty(lineTemp)) {
                        continue;
                    }
                    content.append(lineTemp);
                } catch (Exception e) {
                }
            }
        } catch (FileNotFoundException e) {
            // Read errors are only printed, so the caller gets whatever was read so far, possibly
            // an empty string.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The raw stream and then the reader are closed, both over the same underlying stream;
            // each close failure is only printed.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return content.toString();
    }

    /**
     * 复制单个文件
     *
     * @param oldPath String 原文件路径
     * @param newPath String 复制后路径
     * @return boolean
     */
    public static boolean copyFile(String oldPath, String newPath) {
        try {
            int byteread = 0; // 读取的字节数
            InputStream inStream = null;
            FileOutputStream fs = null;
            File oldfile = new File(oldPath);
            // A missing, non-regular or unreadable source returns false without touching newPath.
            if (!oldfile.exists()) {
                return false;
            }
            if (!oldfile.isFile()) {
                return false;
            }
            if (!oldfile.canRead()) {
                return false;
            }

            inStream = new FileInputStream(oldPath); // 读入原文件
            // FileOutputStream truncates an existing destination before the copy, which runs in 1
            // KB chunks.
            fs = new FileOutputStream(newPath);

            byte[] buffer = new byte[1024];
            while ((byteread = inStream.read(buffer)) != -1) {
                fs.write(buffer, 0, byteread);
            }

            inStream.close();
            fs.flush();
            fs.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any I/O error during the copy returns false, and the destination may then hold a
            // partial copy.
            return false;
        }
    }

    /**
     * 写入文件内容
     *
     * @param file
     * @param content
     * @return 是否写入成功
     */
    public static boolean writeFile(File file, String content) {
        FileOutputStream fos;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening without append truncates the file, so content replaces whatever it held; any
            // error while creating or opening it returns false.
            fos = new FileOutputStream(file);
        } catch (Exception e) {
            return false;
        }
        try {
            // Content is written as UTF-8, which matches readFileContent decoding it as UTF-8.
            fos.write(content.getBytes("UTF-8"));
            fos.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 判断两个设备信息是否对应于同一个设备
     *
     * @param source
     * @param destination
     * @return
     */
    public static boolean matchDeviceInfo(DeviceInfo source, DeviceInfo destination) {
        // The stored profile's MAC and Android ID fields may hold several values joined by ";",
        // while the other profile's values are compared whole. Both arrays are split before any
        // append below.
        String[] macArray = source.getMac().split(";");
        String[] androidIdArray = source.getAndroidId().split(";");

        // 首先通过设备序列号比对，如果能够对应上
        if (!TextUtils.isEmpty(source.getSerial()) && !TextUtils.isEmpty(destination.getSerial())) {
            // This log line runs whenever both serials are non-empty, before the serials are
            // compared.
            MzLog.logDebug("Serial匹配成功");

            // Equal serials match regardless of Android ID and MAC; differing serials fall through
            // to the Android ID check.
            if (source.getSerial().equals(destination.getSerial())) {
                if (!inArray(macArray, destination.getMac())) {
                    MzLog.logDebug("mac地址进行追加" + destination.getMac());
                    // Example: stored MAC "aa;bb" and other MAC "cc" give "aa;bb;cc", which
                    // saveDeviceInfo writes to all five copies. The stored list therefore grows
                    // with each newly seen MAC.
                    source.setMac(source.getMac() + ";" + destination.getMac());
                    saveDeviceInfo(source);
                }

                return true;
            }
        }

        // 再通过设备AndroidId比对，如果能够对应上
        if (inArray(androidIdArray, destination.getAndroidId())) {
            // A matching Android ID likewise appends an unseen MAC and re-saves the stored
            // profile.
            MzLog.logDebug("androidId匹配成功");
            if (!inArray(macArray, destination.getMac())) {
                MzLog.logDebug("mac地址进行追加" + destination.getMac());
                source.setMac(source.getMac() + ";" + destination.getMac());
                saveDeviceInfo(source);
            }

            return true;
        }

        // 再通过mac地址进行比对，匹配成功时追加新的androidId
        if (inArray(macArray, destination.getMac())) {
            // MAC is checked last; a match here appends the unseen Android ID instead, then saves.
            MzLog.logDebug("mac地址匹配成功");
            if (!inArray(androidIdArray, destination.getAndroidId())) {
                source.setAndroidId(source.getAndroidId() + ";" + destination.getAndroidId());
                saveDeviceInfo(source);
            }

            return true;
        }

        // No identifier matched, so source is left unchanged and nothing is saved.
        return false;
    }

    private static boolean inArray(String[] strArray, String value) {
        for (String str : strArray) {
            // Matching is exact and case-sensitive, so "AA" does not match "aa".
            if (str.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存授权的时间到文件中
     *
     * @param timeInMillions
     */
    public static void saveAuthTime(long timeInMillions) {
        // The old file is deleted and recreated so the new date fully replaces it.
        if (authTimeFile.exists()) {
            authTimeFile.delete();
        }

        try {
            authTimeFile.createNewFile();

            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");// 格式成yyyyMMdd
            format.setLenient(false);

            Date date = new Date(timeInMillions);
            // Only the calendar day in the device's default time zone is kept, so any two times on
            // the same local day write the same content.
            String dateStr = format.format(date);

            // Base64.DEFAULT output ends with a line terminator; readAuthTime reverses this
            // encoding.
            String encodeContent = Base64.encodeToString(dateStr.getBytes("utf-8"), Base64.DEFAULT);

            FileOutputStream fos = new FileOutputStream(authTimeFile);
            fos.write(encodeContent.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断网络是否是在连接状态
     *
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected means an active network that both reports isConnected and has state CONNECTED.
        // A missing ConnectivityManager or no active network gives false.
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 删除目录下的所有uid文件
     */
    public static void deleteUidFiles() {
        File dir = new File(MapSettings.getInstanceNoContext().getBaseDir());
        // listFiles returns null when the base directory is missing or unreadable, and then
        // nothing is deleted.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String fileName = file.getName();
            // This uses the same extension rule as hasLicenseFile, so matching ignores case and a
            // file named just "uid" is deleted too; delete results are not checked.
            String strType = fileName.substring(fileName.lastIndexOf(".") + 1);

            if (strType.equalsIgnoreCase("uid")) {
                file.delete();
            }
        }
    }

    /**
     * 计算字符串的MD5值，返回32位十六进制结果的中间16位
     */
    public static String md5(String string) {
        String m5d = null;

        try {
            // 生成一个MD5计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算md5函数
            md.update(string.getBytes());
            // The MD5 digest is 16 bytes; the string's bytes are taken with the default charset.
            byte[] md5Bytes = md.digest();
            StringBuffer hexValue = new StringBuffer("");
            for (int i = 0; i < md5Bytes.length; i++) {
                int val = ((int) md5Bytes[i]) & 0xff;
                // Zero-padding keeps two hex digits per byte, so byte value 10 becomes "0a" rather
                // than "a" and the full string is always 32 characters.
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            m5d = hexValue.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Characters 8 through 23 are returned, 16 in all, the middle half of the digest. The same
        // label always gives the same name, which keeps the storage paths stable across runs.
        return m5d.substring(8, 24);
    }
}
