/*
 * Lets the user browse external storage folder by folder and import a folder that holds both a
 * .zdb and a .mzmap file into the app's data folder, then open it as a project. Each call to
 * loadDirectory rebuilds the shared items list and a new adapter, and records parentPath, which
 * the return button and the back key use to go up one level. A click on a row either opens a plain
 * folder or, for a map folder, asks for confirmation. The import then checks free space, copies
 * the folder inside an OperationTask and passes the target path to ProjectSwitcher.verifyProject.
 * If the target already exists, a second dialog asks whether to delete it and copy again.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.FileListAdapter;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;

import app.log.Logger;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class OpenOtherMapActivity extends MzTitleBarActivity {
    private TextView pathLabel;//需要显示的路径
    private View pathDivider;//路径label的下线段
    private TextView returnButton; //返回按钮

    private ListView listView;//列表视图

    /**
     * Set only when a non-root path is loaded. At the root it keeps its old value, but the return
     * button is hidden and its text cleared, so nothing reads it there.
     */
    private String parentPath = null;//父路径

    /**
     * Rows for the folder on screen, each a map with "icon" (a drawable id), "name" and "path".
     * The click handlers look rows up by list position, so this must be the same list the current
     * adapter holds.
     */
    ArrayList<Map<String, Object>> items = null;

    private FileListAdapter listAdapter;//ListView使用的adapter

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);

        // The layout must be set before initView, because findViewById returns views only from the
        // inflated layout.
        setContentView(R.layout.openzdb_list);
        initView();

        setTitle("导入数据");
        setActionInfo("导入数据");
        MzLog.logDebug("OpenOtherMapActivity，执行导入数据");
    }

    private void initView() {
        pathLabel = (TextView) findViewById(R.id.file_path);
        pathDivider = findViewById(R.id.file_path_line);
        returnButton = (TextView) findViewById(R.id.file_return);
        listView = (ListView) findViewById(R.id.file_list);
        listView.setOnItemClickListener(itemClickListener);

        returnButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // The button text acts as the "not at root" flag: loadDirectory sets it to 返回上一级
                // only for non-root paths and clears it at the root.
                if (returnButton.getText().toString().equals("返回上一级")) {
                    loadDirectory(parentPath);
                }
            }
        });

        // Browsing starts at the external storage root, which loadDirectory shows as the root list
        // with no way up.
        loadDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());//加载根路径
    }

    @Override
    protected boolean keycodeBack() {
        // Returns true to consume the back press while below the root. At the root it returns
        // false, so the press is not handled here.
        if (returnButton.getText().toString().equals("返回上一级")) {
            loadDirectory(parentPath);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs inside an ImmediateTask. It rebuilds the header, parentPath, items and the adapter for
     * the given path, so every navigation step goes through here.
     */
    final void loadDirectory(final String path) {

        new ImmediateTask(this) {
            @Override
            public void performTask(Context context) throws Exception {
                setActionInfo("");

                //定义一个用File类型，这样容易获得目录下的文件列表
                File file = new File(path);

                File[] files = file.listFiles();//取得目录下的所有第一级文件
                if (files == null) {
                    files = new File[0];
                }

                items = new ArrayList<Map<String, Object>>();
                Map<String, Object> map = new HashMap<String, Object>();
                // The root is detected by exact string match. Going up from
                // /storage/emulated/0/Download gives getParent() /storage/emulated/0, which equals
                // the root string and shows the root header again.
                if (path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    Drawable drawable = getResources().getDrawable(R.drawable.icon_dir); //获取图标
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    pathLabel.setCompoundDrawablePadding(10);
                    pathLabel.setCompoundDrawables(drawable, null, null, null);
                    pathLabel.setText("根目录列表");
                    returnButton.setText("");
                    returnButton.setVisibility(View.GONE);
                    pathDivider.setVisibility(View.GONE);
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.icon_dir); //获取图标
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    returnButton.setCompoundDrawables(drawable, null, null, null);
                    returnButton.setText("返回上一级");
                    // For example, /storage/emulated/0/Download/maps stores
                    // /storage/emulated/0/Download, which the next "up" step loads.
                    parentPath = file.getParent();//给目前文件路径赋父路径
                    pathLabel.setVisibility(View.VISIBLE);
                    returnButton.setVisibility(View.VISIBLE);
                    pathDivider.setVisibility(View.VISIBLE);
                    pathLabel.setText(file.getPath());
                }

                // listFiles returns null when the path is unreadable or not a directory, which is
                // shown as an empty list; files are skipped and only folders become
                // rows.
                for (int i = 0; i < files.length; i++) {
                    map = new HashMap<String, Object>();
                    File file2 = files[i];
                    if (file2.isDirectory()) {//添加类型为文件夹
                        // A folder gets the map icon only if its first level holds both a .zdb and
                        // a .mzmap file; that icon later decides whether a click imports the
                        // folder or opens it.
                        if (hasMapFiles(file2)) {//文件夹内含有zdb和mzmap文件
                            map.put("icon", R.drawable.icon_xml_map);
                            map.put("name", file2.getName());
                            map.put("path", file2.getAbsolutePath());
                        } else {
                            map.put("icon", R.drawable.icon_dir);
                            map.put("name", file2.getName());
                            map.put("path", file2.getAbsolutePath());
                        }
                        items.add(map);
                    }
                }
                // 对数据进行排序，按名称升序
                Comparator<Map<String, Object>> sortByName = new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> obj1, Map<String, Object> obj2) {
                        String name1 = (String) obj1.get("name");
                        String name2 = (String) obj2.get("name");
                        return name1.compareTo(name2);
                    }

                    @Override
                    public boolean equals(Object o) {
                        return false;
                    }
                };
                Collections.sort(items, sortByName); // 调用Collections的sort()方法进行排序
                // A new adapter is made on every load, so the list always shows the items built
                // just above.
                listAdapter = new FileListAdapter(OpenOtherMapActivity.this);
                listAdapter.setData(items);
                listView.setAdapter(listAdapter);
            }
        };
    }

    class ItemClickListener extends com.calvira.dradavo.listener.ItemClickListener {

        @Override
        public void onItemClickTry(AdapterView<?> parent, final View view, final int position, long rowid) {
            // The stored icon id picks the action: icon_dir opens the folder, icon_xml_map offers
            // the import. Rows with any other icon do nothing.
            int iconId = (Integer) (items.get(position).get("icon"));
            if (iconId == R.drawable.icon_dir) {
                String findPath = (String) items.get(position).get("path");
                loadDirectory(findPath);
            } else if (iconId == R.drawable.icon_xml_map) {
                String name = (String) (items.get(position).get("name"));
                String msg = "是否把" + name + "导入到当前数据目录下";

                DialogUtils.getInstance();
                DialogUtils.showMessageDialogOptional(OpenOtherMapActivity.this, MapSourceConfig.appName, msg, false, new ImportDialogListener(position));
            }
        }

        class ImportDialogListener extends DialogUtils.ClickHandler {
            /**
             * Position of the chosen row in items. It is read again when the dialog button is
             * clicked.
             */
            final int index;

            ImportDialogListener(int index) {
                this.index = index;
            }

            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                dialog.dismiss();
                // The dialog is dismissed first on both buttons. Only a view other than
                // dialog_cancel goes on to import.
                if (v.getId() == R.id.dialog_cancel) {
                    return;
                }
                String originPath = (String) (items.get(index).get("path"));//原路径
                String fileName = (String) (items.get(index).get("name"));
                // Target is the data folder plus the source folder's name; importing
                // …/Download/cityA copies into <dataFolder>/cityA.
                final File targetFolder = new File(MapSettings.getInstanceNoContext().getDataFolderPath() + "/" + fileName);

                // If the chosen folder already is that target path, copying would be onto itself,
                // so the import stops with a notice.
                if (originPath.equals(targetFolder.getAbsolutePath())) {
                    Toast.makeText(OpenOtherMapActivity.this.context, "导入数据已存在", Toast.LENGTH_LONG).show();
                    return;
                }
                String msg;
                File originFile = new File(originPath);
                // The extension is the text after the last dot, compared in lower case, so
                // "Road.ZDB" is accepted. A name with no dot compares as a whole, so a file named
                // "zdb" also passes.
                File[] originFiles = originFile.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        String ext = filename.substring(filename.lastIndexOf(".") + 1);
                        if (ext.toLowerCase().equals("zdb")) {
                            return true;
                        } else if (ext.toLowerCase().equals("mzmap")) {
                            return true;
                        }
                        return false;
                    }
                });
                // Only the .zdb and .mzmap files are counted. Other files in the folder are copied
                // too but are not part of this size check.
                long length = 0;
                for (File ff : originFiles) {
                    length += ff.length();
                }
                // The free space comes back as a string; a value that is not a plain integer makes
                // parseLong throw.
                String availableSpace = FileUtils.getExternalAvailableSpace();
                long aspace = Long.parseLong(availableSpace);
                // The free space must be strictly greater than the counted bytes. An equal value
                // is reported as not enough space.
                if (aspace > length) {// 存储空间足够才导入
                    if (!targetFolder.exists()) {//判断目标文件是否已存在
                        //复制整个文件夹内容
                        targetFolder.mkdirs();
                        OperationTask operationTask = new OperationTask(OpenOtherMapActivity.this, R.string.loading, false, new CopyTask(originPath, targetFolder));
                        operationTask.execute();
                    } else {
                        msg = items.get(index).get("name") + "在数据目录已存在，是否覆盖";
                        DialogUtils.getInstance();
                        DialogUtils.showMessageDialogOptional(OpenOtherMapActivity.this.context, MapSourceConfig.appName, msg, false, new OverwriteDialogListener(targetFolder, originPath));
                    }
                } else {
                    Toast.makeText(OpenOtherMapActivity.this, "存储空间不足", Toast.LENGTH_LONG).show();
                }
            }

            /**
             * Callback for OperationTask: doingOperate does the copy and returns its result, and
             * resultOperate acts on it.
             */
            class CopyTask implements OperationCallback {

                final String sourcePath;
                final File targetDir;

                CopyTask(String sourcePath, File targetDir) {
                    this.sourcePath = sourcePath;
                    this.targetDir = targetDir;
                }

                @Override
                public Object doingOperate() {
                    // The copy result is passed on so resultOperate opens the project only after
                    // a successful copy.
                    return Boolean.valueOf(copyFolder(sourcePath, targetDir.getAbsolutePath()));
                }

                @Override
                public boolean resultOperate(Context context, Object obj) {
                    // A null or non-Boolean result counts as failure, like false, and shows the
                    // failure toast instead of opening a project.
                    if (!Boolean.TRUE.equals(obj)) {
                        Toast.makeText(context, "导入数据失败", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    String newname = targetDir.getAbsolutePath();
                    MzLog.logDebug("导入数据，打开工程");
                    // The project is opened from the copied target, not from the source folder.
                    // Both branches return false.
                    ProjectSwitcher.verifyProject(context, newname);
                    return false;
                }

                @Override
                public void resultCancel(Context context) {
                }
            }

            /**
             * Used when the target folder already exists. It holds the same target and source as
             * the first dialog.
             */
            class OverwriteDialogListener extends DialogUtils.ClickHandler {

                final File targetFolder;
                final String originPath;

                OverwriteDialogListener(File targetFolder, String originPath) {
                    this.targetFolder = targetFolder;
                    this.originPath = originPath;
                }

                @Override
                public void onClickListener_try(View v, Dialog dialog) {
                    dialog.dismiss();
                    if (v.getId() == R.id.dialog_cancel) {
                        return;
                    }
                    // The old target is deleted and created again empty, so files left from an
                    // earlier import do not mix with the new copy.
                    FileUtils.deleteFolder(targetFolder.getAbsolutePath());
                    targetFolder.mkdirs();
                    OperationTask operationTask = new OperationTask(OpenOtherMapActivity.this, R.string.loading, false, new OverwriteCopyTask());
                    operationTask.execute();
                }

                /**
                 * Same flow as CopyTask, but it reads the target and source from the enclosing
                 * listener.
                 */
                class OverwriteCopyTask implements OperationCallback {
                    @Override
                    public Object doingOperate() {
                        return Boolean.valueOf(copyFolder(originPath, targetFolder.getAbsolutePath()));
                    }

                    @Override
                    public boolean resultOperate(Context context, Object obj) {
                        if (!Boolean.TRUE.equals(obj)) {
                            Toast.makeText(context, "导入数据失败", Toast.LENGTH_LONG).show();
                            return false;
                        }
                        String newname = targetFolder.getAbsolutePath();
                        MzLog.logDebug("导入数据覆盖，打开工程");
                        ProjectSwitcher.verifyProject(context, newname);
                        return false;
                    }

                    @Override
                    public void resultCancel(Context context) {
                    }
                }
            }
        }
    }


    /**
     * Failures are logged and printed, and the result tells callers whether the copy succeeded.
     */
    final boolean copyFolder(String filePath, String targetFolder) {
        try {
            FileUtils.copyDirectory(filePath, targetFolder);
            return true;
        } catch (Exception e) {
            Logger.logMessage("", "复制整个文件夹内容操作出错");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Initialized with the field declaration. Instance initializers run during construction,
     * before onCreate_try, so it is set when initView attaches it to the list.
     */
    private ItemClickListener itemClickListener = new ItemClickListener();


    /**
     * 判断目录下是否同时含有zdb和mzmap文件
     */
    private boolean hasMapFiles(File file) {
        boolean isZdb = false;
        boolean isMzmap = false;
        File[] files = file.listFiles();//取得目录下的所有第一级文件
        if (files == null) {
            return false;
        }
        String ext;
        for (File temp : files) {
            // With no dot, lastIndexOf gives -1 and the substring starts at 0, so the whole name
            // is taken as the extension.
            ext = temp.getName().substring(temp.getName().lastIndexOf(".") + 1);
            if (ext.toLowerCase().equals("zdb")) {
                isZdb = true;
                continue;
            } else if (ext.toLowerCase().equals("mzmap")) {
                isMzmap = true;
                continue;
            }
        }
        return isZdb && isMzmap;
    }

}
