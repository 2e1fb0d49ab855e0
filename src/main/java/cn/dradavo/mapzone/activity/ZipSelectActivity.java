/*
 * Browses external storage from its root to pick a data package zip, then imports it. Each
 * loadDirectory call rebuilds fileItems, the header, the return button and parentPath, and lists
 * only directories and .zip files sorted by name. Tapping a directory loads it. Tapping a zip runs
 * AduDataExporter.importPackage under an OperationTask. An empty result shows
 * AduDataExporter.errorMessage in a dialog; otherwise the parent directory of the returned path
 * goes to ProjectSwitcher.verifyProject. The return button's text doubles as the flag for being
 * below the root, and both it and the back key use it to step up.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.FileListAdapter;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;

import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import com.tornelor.utils.AduDataExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ZipSelectActivity extends MzTitleBarActivity {
    private View pathLine;
    private TextView return_btn, path_view;
    private FileListAdapter mAdapter;
    private ListView lv_fileList;

    /**
     * 父路径
     */
    private String parentPath = null;

    /**
     * Each entry maps "icon" to a drawable id, "name" to the file name and "path" to the absolute
     * path. The same list is given to the adapter, so a ListView position indexes it directly.
     */
    private ArrayList<Map<String, Object>> fileItems = null;

    private ItemClickListener mItemClickListener = new ItemClickListener() {

        @Override
        public void onItemClickTry(AdapterView<?> parent, View view, int position,
                                   long id) {
            // The icon id is the only type marker: the directory icon means navigate, the zip icon
            // means import, and other ids are ignored.
            int drawable = (int) fileItems.get(position).get("icon");

            if (drawable == R.drawable.icon_dir) {
                String path = (String) fileItems.get(position).get("path");
                loadDirectory(path);
            } else if (drawable == R.drawable.icon_xml_map) {

                new OperationTask(ZipSelectActivity.this, "正在解析数据包",
                        new OperationCallback() {

                            @Override
                            public void resultCancel(Context _context) {

                            }

                            @Override
                            public boolean resultOperate(Context _context, Object _object) {
                                String projPath = (String) _object;

                                // A null or empty path means the import failed, and the reason is
                                // read from the exporter's static errorMessage.
                                if (TextUtils.isEmpty(projPath)) {
                                    MzLog.logDebug(AduDataExporter.errorMessage);
                                    DialogUtils.getInstance();
                                    DialogUtils.showSingleButtonDialog(ZipSelectActivity.this, getResources()
                                            .getString(R.string.app_name),
                                            AduDataExporter.errorMessage);
                                } else {
                                    MzLog.logDebug("");
                                    openDataPackage(_context, projPath);
                                }

                                return false;
                            }

                            @Override
                            public Object doingOperate() {
                                // Imports the zip at the tapped position, read from fileItems when
                                // this runs.
                                return AduDataExporter
                                        .importPackage(((String) fileItems.get(position).get("path")));
                            }
                        }).execute();
            }
        }
    };

    private void initView() {

        path_view = ((TextView) findViewById(R.id.file_path));
        pathLine = findViewById(R.id.file_path_line);
        return_btn = ((TextView) findViewById(R.id.file_return));
        lv_fileList = ((ListView) findViewById(R.id.file_list));
        lv_fileList.setOnItemClickListener(mItemClickListener);

        return_btn.setOnClickListener(new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                // At the root the text is cleared, so clicks there do nothing.
                if (return_btn.getText().toString().equals("返回上一级"))
                    // 返回父目录
                    loadDirectory(parentPath);
            }
        });

        loadDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    @Override
    protected boolean keycodeBack() {

        // Below the root, back goes up one level and is consumed. At the root it returns false.
        if (return_btn.getText().toString().equals("返回上一级")) {
            loadDirectory(parentPath);
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.openzdb_list);

        initView();

        setTitle("选择数据包(*.zip)");
        setActionInfo("执行选择数据包");
        MzLog.logDebug("ZipSelectActivity，" + "执行选择数据包");

    }

    private void loadDirectory(String path) {
        File file = new File(path);

        File[] files = file.listFiles();

        fileItems = new ArrayList<Map<String, Object>>();

        Map<String, Object> map = new HashMap<String, Object>();

        // The root is found by exact string match, e.g. from "/storage/emulated/0/Maps" getParent
        // gives "/storage/emulated/0", which matches and restores the root header.
        if (path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_dir);

            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            path_view.setCompoundDrawablePadding(10);
            path_view.setCompoundDrawables(drawable, null, null, null);

            path_view.setText("根目录列表");
            return_btn.setText("");
            return_btn.setVisibility(View.GONE);
            pathLine.setVisibility(View.GONE);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_dir);

            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            return_btn.setCompoundDrawables(drawable, null, null, null);

            return_btn.setText("返回上一级");
            // parentPath is updated only below the root, and it is what the return button and back
            // key load next.
            parentPath = file.getParent();
            path_view.setVisibility(View.VISIBLE);
            return_btn.setVisibility(View.VISIBLE);
            pathLine.setVisibility(View.VISIBLE);
            path_view.setText(file.getPath());
        }

        try {
            // If listFiles returned null, the loop throws, the catch swallows it, and an empty
            // list is still sorted and shown.
            for (int i = 0; i < files.length; i++) {
                map = new HashMap<String, Object>();

                File fi = files[i];

                if (fi.isDirectory()) {
                    map.put("icon", R.drawable.icon_dir);
                    map.put("name", fi.getName());
                    map.put("path", fi.getAbsolutePath());

                    fileItems.add(map);
                } else {
                    String extension = FileUtils.getFileExtension(fi.getName());

                    // Comparing the lower-cased extension lists "DATA.ZIP" as well as "data.zip";
                    // other files are skipped.
                    if (extension.toLowerCase().equals(".zip")) {
                        map.put("icon", R.drawable.icon_xml_map);
                        map.put("name", fi.getName());
                        map.put("path", fi.getAbsolutePath());

                        fileItems.add(map);
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Names are sorted with case-sensitive String.compareTo, with directories and zips mixed,
        // so "B.zip" comes before "a".
        Comparator comparator = new Comparator<Map<String, Object>>() {

            @Override
            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                return ((String) lhs.get("name")).compareTo((String) rhs.get("name"));
            }

            @Override
            public boolean equals(Object object) {
                return false;
            }
        };
        Collections.sort(fileItems, comparator);

        // A fresh adapter is built on every load so the list shows the new fileItems.
        mAdapter = new FileListAdapter(this);
        mAdapter.setData(fileItems);
        lv_fileList.setAdapter(mAdapter);
    }

    private void openDataPackage(Context context, String projPath) {
        // For a returned path P/name, the directory P is passed on as the project.
        String projectName = new File(projPath).getParent();
        ProjectSwitcher.verifyProject(context, projectName);
    }
}
