/*
 * Manages a record's attachments: it loads them from the FS_DOCUMENT table and a local photo
 * folder, caches each loaded list per classification, and deletes them along with their local
 * files. loadFiles runs on AsyncTask's thread pool and stores each sorted list in the cache map
 * under the classification name. removeFromCache edits those same lists in place, so the map
 * returned by getFileMap reflects deletions. verifyFiles checks the configured delete permission
 * and passes the files to the host's confirmFilesAdded. verifyFilesAsync removes the files and
 * then calls the host's onFilesAdded.
 */
package cn.dradavo.mapzone.common.adjunct;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.common.binding.FormHost;
import com.lorvetec.common.model.MediaItem;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctGroup;
import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.common.OperationResult;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import main.com.mapzone_utils_camera.download.CameraParams;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.photo.activity.PhotoLoader;
import main.java.com.mz_map_adjunct.AdjunctOption;
import main.java.com.mz_map_adjunct.AdjunctQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdjunctManager implements AdjunctModel {

    /**
     * May be null. Both deletion paths then skip the host call, and verifyFiles answers false.
     */
    private FormHost delegate;

    public AdjunctManager(FormHost host) {
        delegate = host;
    }

    /**
     * Keyed by AdjunctItem name. Each value is the list loadFiles last produced for that
     * classification.
     */
    private Map<String, List<AdjunctFileInfo>> cache = new HashMap<>();

    /**
     * 删除附件：删除本地文件和缓存并发送广播，然后通知宿主
     */
    @Override
    public void verifyFilesAsync(Context context, RecordStore store, List<AdjunctFileInfo> toDeleteFiles, ResultCallback<Boolean> listener) {
        // A null or empty list skips deletion and the host call, but the listener is still
        // answered with true.
        if (!ListUtils.isEmpty(toDeleteFiles)) {
            for (AdjunctFileInfo info : toDeleteFiles) {
                // The attachment store entry is matched by both the file's type code and its name.
                AdjunctQuery.AdjunctQueryBuilder builder = new AdjunctQuery.AdjunctQueryBuilder();
                builder.withType(info.getType().getCode());
                builder.withName(info.getName());

                AdjunctQuery query = builder.build();
                main.java.com.mz_map_adjunct.AdjunctManager.getInstance().deleteAdjuncts(query);

                // 進行本地文件刪除
                File file = new File(info.getPath());
                // A file already gone from disk is simply skipped.
                if (file.exists()) {
                    file.delete();
                }
                // 移除缓存并发送广播
                removeFromCache(info);
                // Receivers of the "groupListen" action get the video request code as the action
                // code, plus the removed attachment's id and path.
                Intent intent = new Intent("groupListen");
                intent.putExtra(CameraParams.actionCodeKey, CameraParams.videoRequestCode);
                intent.putExtra(CameraParams.removeAdjunctIdKey, info.getId());
                intent.putExtra(CameraParams.removeAdjunctNameKey, info.getPath());
                context.sendBroadcast(intent);
            }

            // 本地处理完毕后通知宿主
            if (null != delegate) {
                // The host is called once with the whole list, after every file has been
                // processed.
                delegate.onFilesAdded(context, store, toDeleteFiles);
            }
        }
        // 提示刪除完畢
        listener.dispatch(0, "", true);
    }

    /**
     * 异步加载指定分类的附件
     *
     * @param store
     * @param type
     * @param listener
     */
    @Override
    public void loadFiles(final RecordStore store, AdjunctGroup.AdjunctItem type, ResultCallback<List<AdjunctFileInfo>> listener) {
        // Final copies let the anonymous Runnable capture the listener and item.
        final ResultCallback callback = listener;
        final AdjunctGroup.AdjunctItem item = type;

        // The query and folder scan run on the shared pool, so callback.dispatch is invoked from a
        // pool thread, not the caller's thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {

                String tableId = store.getTableId();
                String recordId = store.getId();

                MapSettings mapSettings = MapSettings.getInstanceNoContext();
                String folderPath = mapSettings.getPhotoDir(recordId, tableId);

                List<AdjunctFileInfo> result = queryAdjuncts(folderPath, tableId, recordId, item);

                if (!ListUtils.isEmpty(result)) {
                    for (AdjunctFileInfo file : result) {
                        // Tagging each file with its classification lets removeFromCache find the
                        // matching cache list later.
                        file.setClassifyItem(item);
                    }
                }
                sortByTimeDesc(result);
                // This replaces any earlier list stored under the same classification name.
                cache.put(item.getName(), result);

                // 返回查询的数据集
                callback.dispatch(0, "", result);
            }
        });
    }


    private void sortByTimeDesc(List<AdjunctFileInfo> allLoadedFiles) {
        if (ListUtils.isEmpty(allLoadedFiles)) {
            return;
        }
        Collections.sort(allLoadedFiles, new Comparator<AdjunctFileInfo>() {
            @Override
            public int compare(AdjunctFileInfo o1, AdjunctFileInfo o2) {
                // The swapped arguments give descending order: timestamps 100 and 300 sort as 300,
                // 100, newest first.
                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
            }
        });
    }

    /**
     * 校验删除权限后交由宿主删除附件
     *
     * @param context
     * @param datas
     * @param listener
     */
    @Override
    public void verifyFiles(Context context, RecordStore store, final List<AdjunctFileInfo> datas,
                            final ResultCallback<Boolean> listener) {

        // On refusal a dialog has already been shown. The listener then gets (0, "", true) and the
        // host is not consulted.
        if (!checkDeletePermission(context, datas)) {
            listener.dispatch(0, "", true);
            return;
        }

        if (null != delegate) {
            delegate.confirmFilesAdded(context, store, datas, new ResultCallback<Boolean>() {
                @Override
                protected void onResult(int code, String message, Boolean result) throws Exception {
                    // The host's code, message and result are forwarded unchanged.
                    listener.dispatch(code, message, result);
                }
            });
        } else {
            listener.dispatch(0, "", false);
        }
    }

    /**
     * 校验删除权限：1 表示只允许删除自己的附件、2 表示不许删除、空表示任意删除
     *
     * @param context
     * @param files
     * @return
     */
    private boolean checkDeletePermission(Context context, List<AdjunctFileInfo> files) {
        // CameraParams.extraString is a static setting read on every check.
        if (TextUtils.isEmpty(CameraParams.extraString)) {
            return true;
        }

        if (CameraParams.extraString.equalsIgnoreCase("2")) {
            DialogUtils.showMessageDialog(context, "该程序配置为不允许删除附件。");
            return false;
        } else if (CameraParams.extraString.equalsIgnoreCase("1")) {

            // Mode "1" requires a logged-in user before any author comparison.
            if (!LoginSet.userLogin.isLogin()) {
                DialogUtils.showMessageDialog(context, "需要登录后才可以执行删除操作，已经配置仅附件的作者才有权限删除附件。");
                return false;
            }

            // 登录判断，个人只允许删除个人拍摄的照片
            String userName = LoginSet.userLogin.getLoginInfo().getUserName();

            for (AdjunctFileInfo file : files) {
                // The file's mime type field holds the author name compared here.
                String author = file.getMimeType();
                if (TextUtils.isEmpty(author)) {
                    // 无作者的附件删除不做限制
                    continue;
                }

                // One file by another author refuses the whole batch. Logged-in user "u" deleting
                // files by "u", "" and "v" is refused at "v".
                if (!userName.equals(author)) {
                    DialogUtils.showMessageDialog(context, "登录人员非附件作者，没有权限删除该附件。");
                    return false;
                }
            }
            return true;
        }
        // Any value other than "1" or "2" allows deletion.
        return true;
    }

    /**
     * 获取附件服务器地址
     *
     * @return
     */
    private static String buildBaseUrl() {
        AdjunctOption options = main.java.com.mz_map_adjunct.AdjunctManager.getInstance().getOptions();
        if (options == null) {
            return "";
        }
        // The option's text is the host and its value is the path appended after it.
        String host = options.getText().trim();
        String item = options.getValue().trim();

        String netWorkProtocol = MapSettings.getInstanceNoContext()
                .getStringOrDefault("USER_SERVICE_TRANSPORT_PROTOCOL", "http");

        // The check ignores case and also matches "https". Other hosts get the
        // USER_SERVICE_TRANSPORT_PROTOCOL setting (default http) and "://" prefixed.
        if (!host.toLowerCase().startsWith("http")) { // http开头
            host = netWorkProtocol + "://" + host;
        }
        if (!(host.endsWith("/") || host.endsWith("\\"))) {
            // 斜杠补齐
            host += File.separator;
        }
        // 去掉开头的分隔符
        if (!TextUtils.isEmpty(item)) {
            // All leading slashes and backslashes are stripped so the join does not double the
            // separator.
            while (item.startsWith("/") || item.startsWith("\\")) {
                item = item.substring(1);
            }

            if (!(item.endsWith("/") || item.endsWith("\\"))) {
                item += File.separator;
            }

            host = host + item;
        }
        return host;
    }

    /**
     * 删除指定附件的緩存
     *
     * @param file
     */
    private void removeFromCache(AdjunctFileInfo file) {
        String classifyItem;

        if (file.getClassifyItem() != null) {
            classifyItem = file.getClassifyItem().getName();
        } else {
            // Files without a classification look up the key "". If that key is absent, every
            // group is searched.
            classifyItem = "";
        }
        if (cache.containsKey(classifyItem)) {
            List<AdjunctFileInfo> temp = cache.get(classifyItem);
            if (!ListUtils.isEmpty(temp)) {
                // List.remove matches by equals, so an equal but distinct instance is also
                // removed.
                temp.remove(file);
            }
        } else {
            // 所有分组
            Set<String> keys = cache.keySet();
            for (String key : keys) {
                List<AdjunctFileInfo> temp = cache.get(key);
                if (ListUtils.isEmpty(temp)) {
                    continue;
                }
                for (AdjunctFileInfo loadedFile : temp) {
                    if (loadedFile.equals(file)) {
                        temp.remove(loadedFile);
                        // Breaking right after remove is required: advancing the for-each iterator
                        // after the list changed would throw ConcurrentModificationException.
                        break;
                    }
                }
            }
        }
    }

    @Override
    public OperationResult<Boolean> checkItem(RecordStore store, AdjunctGroup.AdjunctItem adjunctItem, AdjunctFileInfo data) {
        return null;
    }

    @Override
    public Map<String, List<AdjunctFileInfo>> getFileMap() {
        return cache;
    }

    @Override
    public boolean checkFiles(Context context, RecordStore store, List<AdjunctFileInfo> datas) {
        return false;
    }

    public List<AdjunctFileInfo> queryAdjuncts(String folderPath, String tableName, String mzGuid, AdjunctGroup.AdjunctItem item) {
        List<AdjunctFileInfo> result = new ArrayList<>();
        // Computed once per query and attached to every returned item.
        String baseUrl = AdjunctManager.buildBaseUrl();

        /*分类数据指定图层图片查询*/
        if (!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(mzGuid)) {

            DataProvider dp = DataManager.getInstance().getZDBDataProvider();
            if (dp == null) {
                MzLog.logDebug("浏览图片出错：DataManager.getInstance().getZDBDataProvider() 返回为NULL,  其他信息： tableName = " + tableName
                        + " , mzguid = " + mzGuid);
                // Returning here also skips the local folder scan.
                return result;
            }

            // 按照多分类进行附件搜索
            String documentGuid = mzGuid;
            // A non-default classification is stored under MAIN_BODY_GUID mzGuid + "_" + name.
            // Guid "g1" with item "A" queries "g1_A". A default or unnamed item uses the bare
            // guid.
            if (item != null && !TextUtils.isEmpty(item.getName()) && !AdjunctGroup.defaultClassifyId.equals(item.getName())) {
                documentGuid = mzGuid + "_" + item.getName();
            }
            DataRowSet rowSet = dp.queryTableInfo("SELECT MZGUID,ADJUNCT_TYPE,ADJUNCT_PATH,ADJUNCT_NAME,"
                    + "ADJUNCT_LON,ADJUNCT_LAT,ADJUNCT_TIME,ADJUNCT_AUTH,ADJUNCT_INFO FROM FS_DOCUMENT "
                    + "WHERE MAIN_BODY_GUID='" + documentGuid.replace("'", "''") + "'");
            if (rowSet.getRowCount() > 0) {
                for (DataRow documentRow : rowSet.getRows()) {
                    MediaRecord record = PhotoLoader.buildPhoto(documentRow, tableName, mzGuid);
                    // Rows that buildPhoto cannot turn into a record are skipped.
                    if (record != null) {
                        result.add(wrapAdjunct(record, baseUrl));
                    }
                }
            }
        }

        /*扫描指定目录加载图片*/
        if (!TextUtils.isEmpty(folderPath)) {
            String fileName = "";
            if (item != null && !TextUtils.isEmpty(item.getName()) && !AdjunctGroup.defaultClassifyId.equals(item.getName())) {
                // A non-default classification keeps only names containing the item code. The
                // default keeps "", which every name contains.
                fileName = item.getCode();
            }
            // Doubled slashes are collapsed before scanning.
            ArrayList<MediaRecord> localFiles = AdjunctManager.scanFiles(folderPath.replace("//", "/"), fileName);
            for (MediaRecord localRecord : localFiles) {
                AdjunctFileInfo array = wrapAdjunct(localRecord, baseUrl);
                // contains uses equals, so a local file equal to a database entry is not listed
                // twice. Database entries come first in the list.
                if (!result.contains(array)) {
                    result.add(array);
                }
            }
        }
        return result;
    }

    /**
     * 包装为附件元素
     *
     * @param source
     * @param dirPath
     * @return
     */
    private AdjunctFileInfo wrapAdjunct(MediaRecord source, String dirPath) {
        MediaItem array = new MediaItem(source);
        // The base URL from buildBaseUrl is stored as the item's dir path.
        array.setDirPath(dirPath);
        return array;
    }

    /**
     * Recursively collects files under path whose names contain filter. A missing, unreadable or
     * unlistable directory yields an empty list.
     */
    private static ArrayList<MediaRecord> scanFiles(String path, String filter) {
        File file = new File(path);
        ArrayList<MediaRecord> result = new ArrayList<>();
        if (file.exists() && file.canRead()) {
            File[] files = file.listFiles();

            if (files == null) {
                return result;
            }

            // 扫描文件
            for (File child : files) {
                if (child.isDirectory()) {
                    // 文件夹类型，则递归解析
                    result.addAll(scanFiles(child.getPath(), filter));
                    continue;
                }
                if (child.getName().contains(filter)) {
                    MediaRecord record = PhotoLoader.createMediaItem(child);
                    if (record != null) {
                        result.add(record);
                    }
                }
            }
        }
        return result;
    }
}
