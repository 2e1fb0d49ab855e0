/*
 * Copies the app's feature files from the APK assets to external storage at startup, as listed in
 * the JSON file app_filelist.conf. releaseConfig reads that list from assets and picks a parser by
 * the list's format version, 1001 or 1002. Each entry's version is compared with the copy of the
 * list saved under the config directory, and changed entries are copied with copyFile or
 * copyFileWithResult. For format 1002, zip entries then go through executePostEvent, which unpacks
 * them or hands the step to an APPReleaseFilePostListener. Errors go through showDialog with the
 * errorMessage prefix, and the asset list replaces the saved record only when every entry
 * succeeds.
 */
package cn.dradavo.mapzone.config;

import android.content.Context;
import android.text.TextUtils;

import cn.dradavo.mapzone.helper2.DeviceInfo;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.OperationResult;

import com.velreria.update2.UpdatePackageHelper;
import cn.dradavo.mapzone.helper2.ZipUtils;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*APP功能文件释放类*/
public class APPReleaseFileConfig extends APPConfigUtils {
    /**
     * JSON keys. The top-level object holds the filelist array, and each element carries a name, a
     * sub-path under the base directory, a type (0 single file, 1 asset folder), a version string
     * and an optional post-execute type.
     */
    private static final String KEY_FILE_LIST = "filelist";
    private static final String KEY_FILE_NAME = "filename";
    private static final String KEY_FILE_PATH = "filepath";
    private static final String KEY_FILE_TYPE = "filetype";
    private static final String KEY_VERSION = "version";
    private static final String KEY_POST_EXECUTE_TYPE = "postexecutetype";
    /**
     * The same name is used for the list inside assets and for its saved copy, so
     * getLocalVersionByName can read versions back from the saved copy on the next run.
     */
    private static final String APP_FILE_LIST = "app_filelist.conf";
    /**
     * Public, and also reachable through the setter. It is consulted only for post-execute types
     * other than the two handled in executePostEvent.
     */
    public APPReleaseFilePostListener appReleaseFilePostListener;
    /**
     * Prefix put in front of every dialog text in this class. Inside executePostEvent, a local
     * variable shadows it once, which is why that spot writes this.errorMessage.
     */
    private String errorMessage = "程序启动时功能文件释放失败，错误原因：\n";

    /**
     * Callback for custom post-execute types. Its boolean return becomes the entry's success in
     * releaseVersion1002, so returning false makes releaseConfig fail.
     */
    public interface APPReleaseFilePostListener {
        /*
         * @return 要释放操作是否成功，true：成功，false：失败
         * */
        boolean postExecuteType(String fileName, String filePath, String version, int fileType, String postExecuteType);
    }

    /**
     * The context is kept in the inherited field and used for every asset read
     * (FileUtils.copyAsset and getAssets().list).
     */
    public APPReleaseFileConfig(Context context) {
        this.context = context;
    }

    public void setAppReleaseFilePostListener(APPReleaseFilePostListener appReleaseFilePostListener) {
        this.appReleaseFilePostListener = appReleaseFilePostListener;
    }

    public APPReleaseFilePostListener getAppReleaseFilePostListener() {
        return appReleaseFilePostListener;
    }

    /**
     * The saved list lives directly under the directory returned by the inherited getConfigPath.
     */
    public String getFileListPath() {
        return getConfigPath() + "/" + APP_FILE_LIST;
    }

    /**
     * Entry point. It returns true when nothing needed releasing or every entry was released. It
     * returns false after a version or parse error, or after any failed entry.
     */
    public boolean releaseConfig() {
        MzLog.logDebug("APPReleaseFileConfig，执行释放文件的功能");
        String assetsjson = getAssetsJson(APP_FILE_LIST);
        if (TextUtils.isEmpty(assetsjson)) {
            // When there is no list in assets, there is nothing to release, and that counts as
            // success.
            return true;
        }
        // The format version is checked before anything is copied. A value of -1 stops the run
        // with a dialog.
        int jsonVersionAssets = getJsonVersion(assetsjson);//获取版本号
        if (jsonVersionAssets == -1) {
            showDialog(errorMessage + "从assets中读取app_filelist.conf版本号失败");
            return false;
        }
        // The saved list may be absent, for example on a first install. getLocalVersionByName then
        // answers "-1" for every name, so every entry is compared against that sentinel.
        String localjson = getLocalFileJson(getFileListPath());
        boolean isSuccess1 = releaseFile(jsonVersionAssets, assetsjson, localjson);
        if (!isSuccess1) {
            return false;
        }
        // This runs only after full success. If any entry failed, the old saved list stays in
        // place, its versions stay behind, and the next call retries every entry that is still
        // newer.
        copyFileLitToSDCard();
        return true;
    }

    /**
     * 将Assets中的app_filelist.conf文件复制到SDCard中，便于升级时，比较版本
     */
    private void copyFileLitToSDCard() {
        String filelistPath = getFileListPath();
        // The old copy is removed before copying, so the saved list never mixes old and new
        // content.
        FileUtils.deleteFile(filelistPath);
        File flieList = new File(filelistPath);
        // The config directory may not exist yet on first run, and copyAsset needs the parent
        // directory in place.
        if (!flieList.getParentFile().exists()) {
            flieList.getParentFile().mkdirs();
        }
        FileUtils.copyAsset(context, APP_FILE_LIST, filelistPath);
    }

    //从本地app_filelist.conf中获取指定文件的版本号，获取不到时返回"-1"
    private String getLocalVersionByName(String fileName, String localjson) {
        if (TextUtils.isEmpty(localjson)) {
            return "-1";
        }
        try {
            // The saved list is parsed again for every lookup, because each entry of the asset
            // list calls this method once.
            JSONArray jsonArray = new JSONObject(localjson).getJSONArray(KEY_FILE_LIST);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject childjsonObject = (JSONObject) jsonArray.get(i);
                // Names are compared exactly. If a name appears twice, the first match's version
                // is returned.
                if (((String) childjsonObject.get(KEY_FILE_NAME)).equals(fileName)) {
                    // Versions are stored as JSON strings, and the callers convert them with
                    // FileUtils.parseIntSafe.
                    return (String) childjsonObject.get(KEY_VERSION);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Because this runs once per asset entry, a broken saved list shows this dialog once
            // per entry. Each lookup still falls back to "-1".
            showDialog(errorMessage + "程序安装目录的app_filelist.conf文件解析失败");
        }
        return "-1";
    }

    private boolean releaseFile(int jsonVersion, String assetsjson, String localjson) {
        boolean isSuccess = false;
        // Dispatches on the list's format version. Any other number shows a dialog and leaves
        // isSuccess false.
        switch (jsonVersion) {
            case 1001:
                isSuccess = releaseVersion1001(assetsjson, localjson);
                break;
            case 1002:
                // Version 1002 also recopies when the target is missing or empty (except zip
                // entries with a post-execute step, which rely on the version alone), and runs the
                // post-execute step for zip entries.
                isSuccess = releaseVersion1002(assetsjson, localjson);
                break;
            default:
                String error = errorMessage + "解析app_filelist.conf文件出错，没有对应" + jsonVersion + "版本号的解析！";
                showDialog(error);
                break;
        }
        return isSuccess;
    }

    //app_filelist.conf，功能标识文件释放方法
    private boolean releaseVersion1001(String assetsjson, String localjson) {
        // Format 1001 decides by version alone. An entry is copied only when its saved version is
        // lower, for example saved "3" against asset "4", and a missing or deleted target file is
        // not recopied.
        boolean isSuccess;
        try {
            JSONObject jsonObject = new JSONObject(assetsjson);
            Object filelist = jsonObject.get(KEY_FILE_LIST);
            JSONArray jsonArray = null;
            // A filelist given as a string, or as any other non-array value, makes the run fail
            // without a dialog.
            if (filelist instanceof String) {
                return false;
            } else if (filelist instanceof JSONArray) {
                jsonArray = (JSONArray) filelist;
            }
            if (jsonArray == null) {
                return false;
            }
            int size = jsonArray.length();
            int totalCount = 0;
            // The loop does not stop at a failed entry. Later entries are still attempted, and
            // totalCount only records how many failed.
            for (int i = 0; i < size; i++) {
                JSONObject childjsonObject = (JSONObject) jsonArray.get(i);
                String fileName = (String) childjsonObject.get(KEY_FILE_NAME);
                String version = (String) childjsonObject.get(KEY_VERSION);
                String localFileVersion = getLocalVersionByName(fileName, localjson);
                int intNewVersion = FileUtils.parseIntSafe(version);
                int intOldVersion = FileUtils.parseIntSafe(localFileVersion);
                if (intOldVersion < intNewVersion) {
                    String filePath = (String) childjsonObject.get(KEY_FILE_PATH);
                    int fileType = (Integer) childjsonObject.get(KEY_FILE_TYPE);
                    // For fileType 1, the WithResult variant reports a failed asset listing
                    // through the result message instead of a dialog, so this loop decides alone
                    // whether to show one.
                    OperationResult<String> copyResult = copyFileWithResult(fileName, filePath, fileType);
                    // Success is judged by an empty message. A type other than 0 or 1 returns the
                    // freshly created result untouched.
                    if (copyResult != null && !TextUtils.isEmpty(copyResult.getMessage())) {
                        showDialog(errorMessage + "app_filelist.conf中的" + fileName + "文件释放失败,失败原因：" + copyResult.getMessage());
                        totalCount++;
                    }
                }
            }
            if (totalCount == 0) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
            return isSuccess;
        } catch (JSONException e) {
            e.printStackTrace();
            showDialog(errorMessage + "app_filelist.conf文件解析失败");
            isSuccess = false;
        }
        return isSuccess;
    }

    //app_filelist.conf，功能标识文件释放方法
    private boolean releaseVersion1002(String assetsjson, String localjson) {
        // Format 1002. Unlike 1001, it also runs post-execute steps for zip entries.
        boolean isSuccess;
        try {
            JSONObject jsonObject = new JSONObject(assetsjson);
            Object filelist = jsonObject.get(KEY_FILE_LIST);
            JSONArray jsonArray = null;
            if (filelist instanceof String) {
                return false;
            } else if (filelist instanceof JSONArray) {
                jsonArray = (JSONArray) filelist;
            }
            if (jsonArray == null) {
                return false;
            }
            int size = jsonArray.length();
            int totalCount = 0;
            for (int i = 0; i < size; i++) {
                JSONObject childjsonObject = (JSONObject) jsonArray.get(i);
                String fileName = (String) childjsonObject.get(KEY_FILE_NAME);
                String version = (String) childjsonObject.get(KEY_VERSION);

                String localFileVersion = getLocalVersionByName(fileName, localjson);
                //新的版本号
                int intNewVersion = FileUtils.parseIntSafe(version);
                //本地记录的版本号
                int intOldVersion = FileUtils.parseIntSafe(localFileVersion);

                String filePath = (String) childjsonObject.get(KEY_FILE_PATH);
                // The target path is rebuilt here the same way copyFile builds it, so the
                // existence and size checks look at the file that copyFile would write.
                String baseDir = MapSettings.getInstanceNoContext().getBaseDir();
                if (!TextUtils.isEmpty(filePath)) {
                    baseDir = baseDir + File.separator + filePath;
                    new File(baseDir).mkdirs();
                }
                String fileSDPath = baseDir + File.separator + fileName;
                File file = new File(fileSDPath);
                // Only names ending in "zip" can get a post-execute step. hasPost also needs a
                // non-empty postexecutetype, so a zip without one behaves like a plain file.
                boolean bool = fileName.endsWith("zip");
                boolean hasPost = bool && !TextUtils.isEmpty(childjsonObject.optString(KEY_POST_EXECUTE_TYPE));
                //判断需要执行后续操作的条件，版本号发生改变；没有后续操作时，文件不存在或者大小为0也重新释放
                //版本低（或无后续操作时文件不存在、大小为0），就重新释放，并在释放后，执行后续操作
                if (bool && (intOldVersion < intNewVersion || (!hasPost && (!file.exists() || file.length() == 0)))) {
                    // When only the version triggers this branch, for example saved 2 against
                    // asset 3 for "data.zip" with "unZipFile", the type is read with get. Any
                    // JSONException is caught below and fails the whole run.
                    String postExecuteType = (String) childjsonObject.get(KEY_POST_EXECUTE_TYPE);
                    int fileType = (Integer) childjsonObject.get(KEY_FILE_TYPE);
                    boolean isSuccessful = copyFile(fileName, filePath, fileType);
                    if (!isSuccessful) {
                        showDialog(errorMessage + "app_filelist.conf中的" + fileName + "文件释放失败");
                    } else {
                        // The post step runs only after a successful copy, and its result replaces
                        // the copy result. Either failure counts the entry once.
                        isSuccessful = executePostEvent(fileName, filePath, version, fileType, postExecuteType);
                    }
                    if (!isSuccessful) {
                        totalCount++;
                    }
                } else {//需要时直接覆盖，不执行后续操作
                    // Non-zip entries, and zip entries whose condition is false, reach this
                    // branch. The recheck stops unchanged files from being copied again.
                    if (intOldVersion < intNewVersion || (!hasPost && (!file.exists() || file.length() == 0))) {
                        int fileType = (Integer) childjsonObject.get(KEY_FILE_TYPE);
                        boolean isSuccessful = copyFile(fileName, filePath, fileType);
                        if (!isSuccessful) {
                            showDialog(errorMessage + "app_filelist.conf中的" + fileName + "文件释放失败");
                            totalCount++;
                        }
                    }
                }
            }
            // Any single failure, for example 1 of 5 entries, makes releaseConfig return false,
            // and the saved list is then not refreshed.
            if (totalCount == 0) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
            return isSuccess;
        } catch (JSONException e) {
            e.printStackTrace();
            showDialog(errorMessage + "app_filelist.conf文件解析失败");
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Builds baseDir, then the optional sub-path, then the name, and creates the sub-path's
     * directories first. Type 0 copies one asset file, type 1 copies an asset folder tree, and any
     * other type returns false.
     */
    private boolean copyFile(String stringName, String strPath, int iType) {
        String baseDir = MapSettings.getInstanceNoContext().getBaseDir();
        if (!TextUtils.isEmpty(strPath)) {
            baseDir = baseDir + File.separator + strPath;
            new File(baseDir).mkdirs();
        }
        String fileSDPath = baseDir + File.separator + stringName;
        boolean bool = false;
        switch (iType) {
            case 0:
                bool = FileUtils.copyAsset(context, stringName, fileSDPath);
                break;
            case 1:
                bool = copyAssetsFilesToSdCard(stringName, fileSDPath);
                break;
            default:
                break;
        }
        return bool;
    }

    /**
     * Same path rules and type switch as copyFile, but it returns an OperationResult whose message
     * carries the failure text.
     */
    private OperationResult<String> copyFileWithResult(String stringName, String strPath, int iType) {
        String baseDir = MapSettings.getInstanceNoContext().getBaseDir();
        if (!TextUtils.isEmpty(strPath)) {
            baseDir = baseDir + File.separator + strPath;
            new File(baseDir).mkdirs();
        }
        String fileSDPath = baseDir + File.separator + stringName;
        OperationResult<String> result = new OperationResult<String>();
        switch (iType) {
            case 0:
                result = FileUtils.copyAssetWithResult(context, stringName, fileSDPath);
                break;
            case 1:
                result = copyAssetsFilesToSdCardWithResult(stringName, fileSDPath);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 递归遍历assets下的所有文件，将项目使用的文件直接复制到指定路径
     *
     * @param fromPath 原始文件名
     * @param toPath   目标文件名
     * @return 始终返回true
     */
    public boolean copyAssetsFilesToSdCard(String fromPath, String toPath) {
        // toPath is created as a directory before listing, so an empty asset folder still yields
        // an empty directory.
        try {
            //目标文件夹不存在就创建
            if (!new File(toPath).exists()) {
                new File(toPath).mkdirs();
            }
            // Names are relative to fromPath, and each one is joined back with
            // DeviceInfo.fileSeparator before recursing or copying.
            String[] fileNames = context.getAssets().list(fromPath);
            //如果文件夹内还有文件或文件夹
            if (fileNames.length > 0) {
                for (String fileName : fileNames) {
                    String newFromPath = fromPath + DeviceInfo.fileSeparator + fileName;
                    String newToPath = toPath + DeviceInfo.fileSeparator + fileName;
                    // A name containing a dot counts as a file and is copied. Any other name
                    // counts as a folder and is walked recursively.
                    if (isFileByName(fileName)) {
                        FileUtils.copyAsset(context, newFromPath, newToPath);
                    } else {
                        copyAssetsFilesToSdCard(newFromPath, newToPath);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            showDialog(errorMessage + "app_filelist.conf释放文件时，从assets中读取" + fromPath + " 失败，失败原因：" + e.getMessage());
        }
        return true;
    }

    /**
     * 递归遍历assets下的所有文件，将项目使用的文件直接复制到指定路径
     *
     * @param fromPath 原始文件名
     * @param toPath   目标文件名
     * @return 释放结果，读取assets失败时带有错误信息
     */
    public OperationResult<String> copyAssetsFilesToSdCardWithResult(String fromPath, String toPath) {
        // Only an IOException from this level's listing or directory creation ends up in the
        // message. Nested folders are handled by copyAssetsFilesToSdCard, which reports through
        // dialogs.
        OperationResult<String> result = new OperationResult<String>();
        try {
            //目标文件夹不存在就创建
            if (!new File(toPath).exists()) {
                new File(toPath).mkdirs();
            }
            String[] fileNames = context.getAssets().list(fromPath);
            //如果文件夹内还有文件或文件夹
            if (fileNames.length > 0) {
                for (String fileName : fileNames) {
                    String newFromPath = fromPath + DeviceInfo.fileSeparator + fileName;
                    String newToPath = toPath + DeviceInfo.fileSeparator + fileName;
                    if (isFileByName(fileName)) {
                        FileUtils.copyAsset(context, newFromPath, newToPath);
                    } else {
                        copyAssetsFilesToSdCard(newFromPath, newToPath);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * Classifies an asset by its name alone. For example, "style.xml" is a file and "icons" is a
     * folder, so a folder name that contains a dot would be treated as a file.
     */
    private boolean isFileByName(String fileName) {
        if (fileName.contains(".")) {
            return true;
        }
        return false;
    }

    /**
     * 执行文件复制后，app_filelist.conf中的对应关系
     *
     * @param fileName           文件名
     * @param filepath           文件路径
     * @param version            对应版本
     * @param fileType           文件类型（0为文件，1为文件夹）
     * @param postExecuteType    执行动作类型（unZipFile为解压缩，updateDataConfig为数据升级操作）
     * @return 后续操作是否成功
     */
    public boolean executePostEvent(String fileName, String filepath, String version, int fileType, String postExecuteType) {
        //判断后续操作是否存在，不存在，直接返回true，不进行任何后续操作
        if (TextUtils.isEmpty(postExecuteType)) {
            // Entries without a post step count as succeeded.
            return true;
        }
        //判断postExcuteType类型，当类型为updateDataConfig时
        if (postExecuteType.equalsIgnoreCase("updateDataConfig")) {
            // Assumes the copy sits at baseDir/filepath/fileName, the same layout copyFile writes
            // for a non-empty sub-path.
            String baseDir = MapSettings.getInstanceNoContext().getBaseDir();
            String zipPath = baseDir + File.separator + filepath + File.separator + fileName;
            File file = new File(zipPath);
            if (!file.isFile()) {
                showDialog(errorMessage + "app_filelist.conf释放文件时，数据配置升级文件解压失败," + fileName + "不是zip压缩包文件！");
                return false;
            }
            // Update packages are unpacked into a fixed folder under the base directory, whatever
            // the entry's own sub-path is.
            String toPath = baseDir + "/数据更新";
            try {
                // The archive is unpacked with the GB18030 charset for entry names, and the
                // archive is deleted afterwards.
                ZipUtils.unzipWithCharset(file, toPath, "GB18030");
                file.delete();
                //遍历目录，找到后缀为zip的文件
                File updateZip = null;
                File zipFiles = new File(toPath);
                if (zipFiles.isDirectory()) {
                    File[] listFiles = zipFiles.listFiles();
                    // Only the top level of the unpacked folder is searched. If several names end
                    // in .zip, the last one in listFiles order is used.
                    for (int i = 0; i < listFiles.length; i++) {
                        File listFile = listFiles[i];
                        if (listFile.getName().endsWith(".zip")) {
                            updateZip = listFile;
                        }
                    }
                }
                if (updateZip == null) {
                    showDialog(errorMessage + "app_filelist.conf释放文件时，数据配置升级文件解压失败," + fileName + "中没有找到zip升级包！");
                    return false;
                }
                //解析数据更新配置文件
                int errCode = UpdatePackageHelper.unpackUpdate(toPath, updateZip.getPath(), true);
                if (errCode != 0) {
                    String errorMessage = getErrorMessageByUpdateDataConfig(errCode);
                    showDialog(this.errorMessage + "app_filelist.conf释放文件时，数据配置升级文件解压失败," + fileName + errorMessage);
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                showDialog(errorMessage + "app_filelist.conf释放文件时，数据配置升级文件解压失败," + fileName + "，失败原因：" + e.getMessage());
                return false;
            }
        } else if (postExecuteType.equalsIgnoreCase("unZipFile")) {
            // Unlike the data update case, the contents land in the entry's own sub-folder, next
            // to the archive.
            String baseDir = MapSettings.getInstanceNoContext().getBaseDir() + File.separator + filepath;
            File file = new File(baseDir + File.separator + fileName);
            if (file.isFile()) {
                try {
                    // The zip is unpacked beside itself under the same sub-path and then deleted.
                    // This leaves the file missing, so version 1002 recopies and unpacks it only
                    // when its version changes.
                    ZipUtils.unzipWithCharset(file, baseDir, "UTF-8");
                    file.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                    showDialog(errorMessage + "app_filelist.conf释放文件时，" + fileName + "解压失败，失败原因：" + e.getMessage());
                    return false;
                }
            } else {
                showDialog(errorMessage + "app_filelist.conf释放文件时，" + fileName + "文件不存在！");
                return false;
            }
        } else {
            // Types that are neither updateDataConfig nor unZipFile go to the listener. With no
            // listener set, the step is skipped and counts as success.
            if (appReleaseFilePostListener != null) {
                return appReleaseFilePostListener.postExecuteType(fileName, filepath, version, fileType, postExecuteType);
            }
        }
        return true;
    }

    /**
     * Maps the non-zero codes checked after UpdatePackageHelper.unpackUpdate to Chinese messages.
     * Codes -11 and 1 share one text, as do -8 and -5, and 0 or any unlisted code gives null.
     */
    public static String getErrorMessageByUpdateDataConfig(int errcode) {
        String errmsg = null;
        switch (errcode) {
            case -13:
                errmsg = "解压升级包失败";
                break;
            case -12:
                errmsg = "数据库解压失败";
                break;
            case -11:
            case 1:
                errmsg = "没有更新配置文件";
                break;
            case -10:
                errmsg = "数据库升级失败";
                break;
            case -9:
                errmsg = "拷贝升级文件时失败";
                break;
            case -8:
            case -5:
                errmsg = "拷贝或恢复本地文件失败";
                break;
            case -7:
                errmsg = "没有找到配置文件中的升级文件";
                break;
            case -6:
                errmsg = "数据库类型错误";
                break;
            case -4:
                errmsg = "数据库升级包格式不正确，找不到配置文件";
                break;
            case -3:
                errmsg = "升级包格式不正确，找不到配置文件";
                break;
            case -2:
                errmsg = "解析配置文件失败";
                break;
            case -1:
                errmsg = "更新失败";
                break;
            case 2:
                errmsg = "没有比数据版本高的更新包";
        }
        return errmsg;
    }
}
