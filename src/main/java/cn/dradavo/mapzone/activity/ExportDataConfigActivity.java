/*
 * Builds a data-configuration export package for the current project. On creation, initView
 * derives a default package name and a project export directory from the folder that holds the
 * settings XML. It then lists five export items, each flagged by whether its source exists as a
 * file, folder or meta-database table. The "导出" menu item checks the name, version and selection,
 * then runs UpdatePackager in an OperationTask and shows a toast for its result code. initView
 * must run before the button is clicked, because the click path reads exportAdapter and exportDir.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ExportConfigAdapter;
import cn.dradavo.mapzone.bean.ExportDataConfigBean;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowSet;
import com.velreria.update.UpdatePackager;
import com.velreria.update2.FileUtils;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.util.CoordinateFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据配置导出
 */
public class ExportDataConfigActivity extends MzTitleBarActivity {
    /**
     * Set to the activity itself in the constructor; used for the toasts and as the OperationTask
     * context.
     */
    private Context context;
    // 导出包名
    private EditText packageNameEdit;
    // 导出版本
    private EditText versionEdit;
    // 导出路径
    private TextView pathText;
    /**
     * Project export directory built in initView, always ending with "/"; passed as the first
     * argument of createPackage.
     */
    private String exportDir;
    /**
     * Name of the folder that holds the settings XML, reused in the package name and the export
     * path.
     */
    private String baseName;
    // 导出内容ListView
    private ListView contentList;
    /**
     * Null until initView runs; the click handler dereferences it without a null check.
     */
    private ExportConfigAdapter exportAdapter = null;

    public ExportDataConfigActivity() {
        context = this;
    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    /**
     * 初始化界面控件
     */
    private void initView() {
        MzLog.logDebug("");
        // 导出包名
        packageNameEdit = findViewById(R.id.export_config_package_name);
        //导出版本
        versionEdit = findViewById(R.id.export_config_version);
        // 导出路径
        pathText = findViewById(R.id.export_config_path_tv);
        // 导出内容 列表
        contentList = findViewById(R.id.export_config_content_listview);

        // Base directory from settings; it becomes the parent of the per-project export folder.
        String exportParent = MapSettings.getInstanceNoContext().getBaseDir();

        //获取工程文件所在路径
        String parentPath = getParentPath();
        //获取工程名称
        baseName = new File(parentPath).getName();
        //初始包名
        String currentPackageName = baseName + "_" + CoordinateFormat.format(5);
        packageNameEdit.setText(currentPackageName);
        //光标移动到末尾
        packageNameEdit.setSelection(packageNameEdit.length());
        //导出路径：基础目录/数据配置导出/工程名称/
        exportDir = exportParent + "/数据配置导出/" + baseName + "/";
        // Example: if the XML is /data/ProjA/a.xml, baseName is "ProjA" and exportDir is base +
        // "/数据配置导出/ProjA/".
        pathText.setText(exportDir);

        //获取各导出项
        ArrayList<ExportDataConfigBean> listData = buildExportItems();
        // The adapter gets each item's availability flag and later reports the user's choice
        // through getSelectedItems.
        exportAdapter = new ExportConfigAdapter(this, listData);
        contentList.setAdapter(exportAdapter);
    }

    /**
     * 获取文件所在路径的上级路径
     */
    private String getParentPath() {
        // Reads the XML path from settings on every call, so hasExportFiles searches the current
        // project folder; File.getParent returns null when the path has no parent.
        MzLog.logDebug("");
        //获取xml完整路径
        String absolutePath = MapSettings.getInstanceNoContext().getXmlPath();
        //获取xml所在目录
        return new File(absolutePath).getParent();
    }

    /**
     * 各导出项
     */
    private ArrayList<ExportDataConfigBean> buildExportItems() {
        // Always returns five items in a fixed order (map document, dictionary, QC, forms,
        // advanced settings); the boolean marks whether the source was found.
        ArrayList<ExportDataConfigBean> dataList = new ArrayList<ExportDataConfigBean>();
        ExportDataConfigBean configBean = null;
        //是否存在.mzmap文件
        if (hasExportFiles(".mzmap", true)) {
            configBean = new ExportDataConfigBean("地图文档", true);
        } else {
            configBean = new ExportDataConfigBean("地图文档", false);
        }
        dataList.add(configBean);

        //是否存在字典表
        if (tableExists("FL_SYS_BACKUPDICTS")) {
            configBean = new ExportDataConfigBean("字典", true);
        } else {
            configBean = new ExportDataConfigBean("字典", false);
        }
        dataList.add(configBean);

        //是否存在质检表
        if (tableExists("FS_DATACHECK_ITEM")) {
            configBean = new ExportDataConfigBean("质检", true);
        } else {
            configBean = new ExportDataConfigBean("质检", false);
        }
        dataList.add(configBean);

        //是否存在表单文件夹
        if (hasExportFiles("表单", false)) {
            configBean = new ExportDataConfigBean("表单", true);
        } else {
            configBean = new ExportDataConfigBean("表单", false);
        }
        dataList.add(configBean);

        //是否存在.cus文件
        if (hasExportFiles(".cus", true)) {
            configBean = new ExportDataConfigBean("高级设置", true);
        } else {
            configBean = new ExportDataConfigBean("高级设置", false);
        }
        dataList.add(configBean);
        return dataList;
    }

    /**
     * 设置导出按钮
     */
    private void setupExportButton() {
        // Adds a text button to the title bar; the validations below return early with a toast, so
        // exportData only runs with a non-empty name, version and selection.
        this.addTextMenuItem("导出", new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                setActionInfo("导出");
                // 包名（必填）
                String packageName = packageNameEdit.getText().toString();
                // TextUtils.isEmpty rejects only null or "", so a name made only of spaces still
                // passes.
                if (TextUtils.isEmpty(packageName)) {
                    DialogUtils.getInstance();
                    DialogUtils.showShortToast(context, "导出包名必填");
                    return;
                }

                // 版本（必填）
                String version = versionEdit.getText().toString();
                if (TextUtils.isEmpty(version)) {
                    DialogUtils.getInstance();
                    DialogUtils.showShortToast(context, "导出版本必填");
                    return;
                }

                ArrayList<ExportDataConfigBean> listData = exportAdapter.getSelectedItems();
                // A null or empty selection both stop the export.
                if (listData == null || listData.size() == 0) {
                    DialogUtils.getInstance();
                    DialogUtils.showShortToast(context, "请选择要导出的内容");
                    return;
                }

                // Only the display names are handed on, in the order the adapter returns them.
                List<String> exportNames = new ArrayList<String>();
                for (ExportDataConfigBean item : listData) {
                    exportNames.add(item.getExportName());
                }
                exportData(packageName, version, exportNames);
            }
        });
    }

    @Override
    protected void onCreate_try(Bundle arg0) {
        super.onCreate_try(arg0);
        setContentView(R.layout.activity_export_data_config);
        this.setActionInfo("数据配置导出");
        this.setTitle("数据配置导出");
        // initView must come before setupExportButton so the adapter and exportDir exist before
        // any click.
        initView();
        setupExportButton();
    }

    /**
     * 判断某个表是否存在
     */
    private boolean tableExists(String tableName) {
        MzLog.logDebug("");
        // The table name is inserted directly into the query against sqlite_master, which matches
        // only an exact table name.
        String sql = "SELECT * FROM sqlite_master where type='table' and name='" + tableName + "'";
        DataRowSet data = DataManager.getInstance().getMetaDb().queryTableInfo(sql);
        // A null result set and zero rows are both treated as "table absent".
        if (data != null && data.getRowCount() > 0)
            return true;
        else
            return false;
    }

    /**
     * 导出数据
     *
     * @param pkgName     导出包名
     * @param versions    导出版本
     * @param exportNames 导出内容名称
     */
    private void exportData(final String pkgName, final String versions, final List<String> exportNames) {
        MzLog.logDebug("");
        //提示导出中
        String message = "请稍等，正在导出...";
        // resultOperate casts the value returned by doingOperate to Integer, so createPackage's
        // result must be an Integer.
        OperationTask operationTask = new OperationTask(context, message, new OperationCallback() {
            @Override
            public Object doingOperate() {
                setActionInfo("正在导出数据");
                String exportRoot = MapSettings.getInstanceNoContext().getExportDir();
                UpdatePackager package1 = new UpdatePackager();

                // Passes the project export directory, the settings export directory, the package
                // name, the version and the chosen item names.
                return package1.createPackage(exportDir, exportRoot, pkgName, versions, exportNames);
            }

            @Override
            public boolean resultOperate(Context ctx, Object result) {
                int resultCode = (Integer) result;
                // -1 means the version number was already exported and 0 means success; any other
                // code shows no message.
                if (resultCode == -1) {
                    // 当前版本已被使用
                    DialogUtils.getInstance();
                    DialogUtils.showShortToast(ctx, "版本号" + versions + "已被使用，请输入一个未导出过的版本号！");
                } else if (resultCode == 0) {
                    DialogUtils.getInstance();
                    DialogUtils.showShortToast(ctx, "导出成功");
                }
                return false;
            }

            @Override
            public void resultCancel(Context context1) {
            }
        });
        // Starts the task; the export and the toast both happen after this method returns.
        operationTask.execute();
    }

    /**
     * 判断工程路径中是否包含有某种后缀的文件/文件夹
     *
     * @param subfix：后缀名称
     * @param bool：true=文件，false=文件夹
     * @return true=包含，false=不包含
     */
    private boolean hasExportFiles(String subfix, boolean bool) {
        MzLog.logDebug("");
        // Searches the XML's folder with the suffix and the file/folder flag; a null or empty
        // result counts as not found.
        File[] files = FileUtils.findFiles(getParentPath(), subfix, bool);
        if (files != null && files.length != 0)
            return true;
        else
            return false;
    }
}
