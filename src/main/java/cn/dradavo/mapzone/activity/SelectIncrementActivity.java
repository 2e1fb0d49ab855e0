/*
 * Lists the changed records of the tables named in the launching intent, one expandable group per
 * table with a checkbox per record, and on the commit button either packages the checked records
 * as an increment or uploads them. onCreate_try reads the intent extras, initView wires the button
 * to the chosen action, and a background OperationTask runs initData, which fills titleBeans from
 * each table's "_M" change table and the FS_DELETE_RECORD store. The adapter is built from
 * titleBeans afterwards and every group is expanded. On commit, getUploadFileLists turns the
 * checked records into per-table mzguid lists, following link rules into related layers through
 * collectUploadIds.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.IncrementExpandableAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.bean.SelectIncrementBean;
import cn.dradavo.mapzone.bean.SelectIncrementTitleBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ServiceConfig;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.LinkRule;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.handler.ActionHandler;
import com.calvira.dradavo.handler.HandlerRegistry;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;
import com.tornelor.IncrementalPackager;
import com.tornelor.utils.DataConstants;
import app.upload.model.UploadFileList;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectIncrementActivity extends MzTitleBarActivity {
    /**
     * Groups filled by initData on the background task, one per requested table that ends up with
     * at least one record; the same list is handed to the adapter.
     */
    private List<SelectIncrementTitleBean> titleBeans = new ArrayList<>();
    /**
     * Stays null until the loading task's resultCancel callback creates it; both commit actions
     * read the checked state through getData().
     */
    private IncrementExpandableAdapter adapter;
    /**
     * Taken from the "tables" intent extra; each name is looked up as a layer, and a companion
     * "<name>_M" table is queried for its change log.
     */
    private String[] tableNames;
    /**
     * Metadata database from DataManager.getMetaDb(), used for the "_M" change-log queries and the
     * FS_DELETE_RECORD lookups.
     */
    private DataProvider dataProvider;
    private ExpandableListView expandList;
    private TextView commitView;
    /**
     * 1 for portrait and 2 for any other orientation, set in initView and passed to the adapter.
     */
    private int orientation;
    /**
     * "type" intent extra with default 0; 1 selects increment generation and 2 selects upload,
     * while any other value leaves the button text as laid out and makes its click do nothing.
     */
    private int type;


    /**
     * 生成增量
     */
    private void generateIncrement() {
        // Nothing is packaged unless at least one record in any group is checked; the break leaves
        // only the current group's loop, but result already stays true.
        boolean result = false;
        List<SelectIncrementTitleBean> increment = adapter.getData();
        for (SelectIncrementTitleBean selectIncrementTitleBean : increment) {
            List<SelectIncrementBean> selectIncrementBean = selectIncrementTitleBean.getSelectIncrementBean();
            for (SelectIncrementBean incrementBean : selectIncrementBean) {
                if (incrementBean.isCheck()) {
                    result = true;
                    break;
                }
            }
        }
        if (!result) {
            DialogUtils.getInstance().showMessageDialog(context, "请选择需要生成增量的数据");
            return;
        }
        // Packaging runs inside an OperationTask with a progress message; isNormal records whether
        // a registered handler took over, so handleResult knows to skip the result dialog.
        new OperationTask(this, "生成增量中...") {
            boolean isNormal = false;
            @Override
            protected Object runOperation() {
                // The id lists are built before the handler check, so they are computed even when
                // the handler path returns early.
                List<UploadFileList> uploadFileLists = getUploadFileLists();

                String folderName = "";
                isNormal = false;
                // A handler registered under "生成增量" whose canExecute accepts this activity
                // replaces the packaging entirely; the task then returns null with isNormal set.
                ActionHandler actionHandler = HandlerRegistry.getInstance().getHandler("生成增量");
                if (null != actionHandler && actionHandler.canExecute(SelectIncrementActivity.this, "生成增量", null)) {
                    isNormal = true;
                    return null;
                }

                IncrementalPackager incrementalPackager = new IncrementalPackager(
                        MapSettings.getInstanceNoContext().getBaseDir());
                String dbPath = DataManager.getInstance().getDbPath();
                // An empty project database path is reported as -10, which showResult maps to the
                // path-failure message.
                if (TextUtils.isEmpty(dbPath)) {
                    return -10;
                }
                // generate receives an empty folder name, the database path, null, the configured
                // service type and the collected id lists, and returns an integer status code.
                int result = incrementalPackager.generate(folderName, dbPath, null,
                        ServiceConfig.serviceType, uploadFileLists);
                // Reached when no handler exists or its canExecute returned false; in the latter
                // case the handler's execute still runs after packaging has finished.
                if (null != actionHandler) {
                    actionHandler.execute(SelectIncrementActivity.this, "生成增量", null);
                }
                return result;
            }

            @Override
            protected boolean handleResult(Context context, Object result) {
                if (isNormal) {
                    return false;
                }
                // Only Integer results produce a dialog.
                if (null != result && result instanceof Integer) {
                    showResult((Integer) result);
                }
                return false;
            }

            // Maps the status code to text: 0 is success, -1 to -4 and -6 use DataConstants
            // messages, and -10 is the path failure. Any other code, such as -5, leaves msg empty,
            // but the dialog is still shown.
            private void showResult(final int result) {
                String msg = "";
                if (result == 0) {
                    msg = "增量生成成功!";
                } else if (result == -1) {
                    msg = DataConstants.ERR_DB_NOT_FOUND_MSG;
                } else if (result == -2) {
                    msg = DataConstants.ERR_DB_CONNECT_ALT;
                } else if (result == -3) {
                    msg = DataConstants.MSG_NO_CHANGES_ALT;
                } else if (result == -4) {
                    msg = DataConstants.ERR_INCREMENT_INFO_ALT;
                } else if (result == -6) {
                    msg = DataConstants.ERR_NO_INCREMENT_SUPPORT;
                } else if (result == -10) {
                    msg = "获取工程路径失败。";
                }
                DialogUtils.getInstance().showMessageDialogOptional(SelectIncrementActivity.this,
                        MapSourceConfig.appName, msg, true, new DialogUtils.ClickHandler() {
                            @Override
                            public void onClickListener_try(View view, Dialog dialog) {
                                dialog.dismiss();
                                // Only a successful generation closes the activity once the dialog
                                // is dismissed; after an error the user stays on the list.
                                if (result == 0) {
                                    SelectIncrementActivity.this.finish();
                                }
                            }
                        });
            }
        }.execute();

    }

    /**
     * 获取要生成增量的数据 或  删除的数据
     */
    private List<UploadFileList> getUploadFileLists() {
        // Builds one UploadFileList per group, named after its table and holding the mzguid of
        // each checked record. Groups with no checked records are dropped. Related-layer lists are
        // appended by collectUploadIds during the loop, so they land ahead of their parent table's
        // entry, and one table can appear in several entries.
        List<SelectIncrementTitleBean> increment = adapter.getData();
        List<UploadFileList> uploadFileLists = new ArrayList<>();
        for (SelectIncrementTitleBean selectIncrementTitleBean : increment) {
            UploadFileList uploadFileList = new UploadFileList(selectIncrementTitleBean.getTable().getName());
            List<SelectIncrementBean> selectIncrementBean = selectIncrementTitleBean.getSelectIncrementBean();
            for (SelectIncrementBean incrementBean : selectIncrementBean) {
                if (incrementBean.isCheck()) {
                    // mzguid is available for inserted, updated and deleted entries alike, because
                    // the deleted ones keep it even without a stored snapshot.
                    uploadFileList.getFiles().add(incrementBean.getMzguid());
                    //获取关联图层中的UploadFileList
                    collectUploadIds(uploadFileLists, selectIncrementTitleBean.getTable(), incrementBean.getDataRow());
                }
            }
            if (uploadFileList.getFiles().size() > 0) {
                uploadFileLists.add(uploadFileList);
            }
        }
        return uploadFileLists;
    }

    /**
     * 上传数据验证
     */
    private void uploadData() {
        //判断是否选中需要上传的数据
        boolean result = false;
        // Same selection check as generateIncrement; with nothing checked, only a message dialog
        // is shown.
        List<SelectIncrementTitleBean> increment = adapter.getData();
        for (SelectIncrementTitleBean selectIncrementTitleBean : increment) {
            List<SelectIncrementBean> selectIncrementBean = selectIncrementTitleBean.getSelectIncrementBean();
            for (SelectIncrementBean incrementBean : selectIncrementBean) {
                if (incrementBean.isCheck()) {
                    result = true;
                    break;
                }
            }
        }
        if (!result) {
            DialogUtils.getInstance().showMessageDialog(context, "请选择需要上传的数据");
            return;
        }
        // Uses the same id lists as increment generation.
        List<UploadFileList> uploadFileLists = getUploadFileLists();
        File dbFile = new File(DataManager.getInstance().getDbPath());
        // The project config file is expected in the parent folder of the export directory; for an
        // export dir "/a/proj/export" this gives "/a/proj/" plus
        // DataConstants.PROJECT_CONFIG_FILE_NAME.
        String pmsPath = new File(MapSettings.getInstanceNoContext().getExportDir()).getParent() + "/";
        File xmlFile = new File(pmsPath + DataConstants.PROJECT_CONFIG_FILE_NAME);
        ProgrammeFileBean fileConfig = FileUtils.parseProgrammeFile(xmlFile);
        // The upload itself is delegated to the application's db helper, which gets the absolute
        // database path, this activity, the parsed programme config and the id lists.
        MapzoneApplication.getInstance().getDbHelper().checkAndUpload(
                dbFile.getAbsolutePath(), SelectIncrementActivity.this, fileConfig, uploadFileLists);
    }


    @Override
    protected boolean keycodeBack() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * 数据初始化
     */
    public void initData() {
        // For each requested table, builds the group, classifies every change-log row, and then
        // adds parent records of changed related-layer rows.
        for (String tableName : tableNames) {
            TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
            SelectIncrementTitleBean selectIncrementTitleBean = createTitleBean(table);
            // Each "_M" row names one changed record by mzguid, with ModifyType "1", "2" or "3".
            DataRowSet rows = dataProvider.queryTableInfo("select ModifyType,mzguid from " + tableName + "_M");
            for (DataRow row : rows.getRows()) {
                String modifyType = row.getString("ModifyType");
                String mzguid = row.getString("mzguid");
                // ModifyType "1", "2" and "3" become codes 0, 1 and 2; any other value keeps -1
                // and the row is ignored. A null ModifyType makes the String switch throw a
                // NullPointerException.
                int modifyCode = -1;
                switch (modifyType) {
                    case "1":
                        modifyCode = 0;
                        break;
                    case "2":
                        modifyCode = 1;
                        break;
                    case "3":
                        modifyCode = 2;
                        break;
                }
                // Code 0 adds an entry of kind 1, code 1 adds kind 2 (or kind 3 if the row is
                // gone), and code 2 adds kind 3.
                switch (modifyCode) {
                    case 0:
                        addModifiedRecord(mzguid, table, selectIncrementTitleBean);
                        break;
                    case 1:
                        addUpdatedRecord(mzguid, table, selectIncrementTitleBean);
                        break;
                    case 2:
                        addDeletedRecord(mzguid, table, selectIncrementTitleBean);
                        break;
                }
            }
            // This must run after the table's own changes are added, so that containsRecord can
            // skip parent rows already listed; the parents it adds get kind 4.
            addRelatedRecords(table, selectIncrementTitleBean);
            // Tables with no changed or linked records get no group.
            if (selectIncrementTitleBean.getSelectIncrementBean().size() > 0) {
                titleBeans.add(selectIncrementTitleBean);
            }
            Log.i("cry","111");
        }
    }

    /**
     * 页面初始化
     */
    public void initView() {
        // Orientation is captured once here and then used only for the adapter.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = 1;
        } else {
            orientation = 2;
        }
        expandList = findViewById(R.id.expand_list);
        commitView = findViewById(R.id.tv_commit);
        switch (type) {
            case 1:
                commitView.setText(" 生成增量  ");
                break;
            case 2:
                commitView.setText(" 上传数据  ");
                break;
        }
        // The click handler switches on the same type as the label, so the button text and the
        // action always agree.
        commitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case 1:
                        generateIncrement();
                        break;
                    case 2:
                        uploadData();
                        break;
                }
            }
        });
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_select_increment);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // initData iterates this array, so the intent has to supply "tables".
        tableNames = intent.getStringArrayExtra("tables");
        type = intent.getIntExtra("type", 0);
        setTitle(title);
        setActionInfo(title);
        // The view is wired before the data loads, and the list stays empty until the loading
        // task's callback sets the adapter.
        initView();
        dataProvider = DataManager.getInstance().getMetaDb();
        // initData runs through the OperationCallback with a "请稍等" message; resultOperate returns
        // false and the adapter is built in resultCancel.
        new OperationTask(this, "请稍等", new OperationCallback() {
            @Override
            public Object doingOperate() {
                initData();
                return null;
            }

            @Override
            public boolean resultOperate(Context context, Object result) {
                return false;
            }
            @Override
            public void resultCancel(Context context) {
                adapter = new IncrementExpandableAdapter(titleBeans, SelectIncrementActivity.this,orientation);
                expandList.setAdapter(adapter);
                // Every group is expanded so all records are visible without tapping the table
                // headers.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    expandList.expandGroup(i);
                }
            }
        }).execute();
    }


    @Override
    protected void onDestroy_try() throws Exception {
        super.onDestroy_try();
    }

    /**
     * 添加新增的数据到显示列表
     */
    private void addModifiedRecord(String mzguid, TableDefinition table, SelectIncrementTitleBean selectIncrementTitleBean) {
        // Looks up the current row by mzguid; if the row no longer exists, nothing is added. A
        // found row becomes a kind 1 entry.
        DataRowSet rowSets = table.queryWhere("*", "mzguid='" + mzguid + "'");
        if (null != rowSets && rowSets.getRows().size() != 0) {
            SelectIncrementBean selectIncrementBean = new SelectIncrementBean(false,
                    selectIncrementTitleBean.getShowFields(),
                    rowSets.getRow(0), mzguid, 1);
            selectIncrementTitleBean.getSelectIncrementBean().add(selectIncrementBean);
        }
    }

    /**
     * 添加更新的数据
     */
    private void addUpdatedRecord(String mzguid, TableDefinition table, SelectIncrementTitleBean selectIncrementTitleBean) {
        SelectIncrementBean selectIncrementBean;
        // If the updated row still exists, it is listed as kind 2 with its current values.
        // Otherwise it is treated like a deletion: its snapshot is read from FS_DELETE_RECORD and
        // the entry gets kind 3.
        DataRowSet rowSets = table.queryWhere("*", "mzguid='" + mzguid + "'");
        if (null != rowSets && rowSets.getRows().size() != 0) {
            selectIncrementBean = new SelectIncrementBean(false,
                    selectIncrementTitleBean.getShowFields(),
                    rowSets.getRow(0), mzguid, 2);
        } else {
            DataRowSet rows = dataProvider.queryTableInfo("SELECT DELETE_RECORD_VALUE " +
                    "FROM FS_DELETE_RECORD where DELETE_RECORD_MZGUID='"
                    + mzguid + "' and DELETE_RECORD_TABLENAME='" + table.getName() + "';");
            JSONObject jsonObject = new JSONObject();
            try {
                // Without a stored snapshot, the entry holds a JSON with only mzguid. If parsing
                // throws, the exception is swallowed and the empty object made above is used.
                if (null != rows && rows.getRows().size() != 0) {
                    jsonObject = new JSONObject(rows.getRow(0).getString("DELETE_RECORD_VALUE"));
                } else {
                    jsonObject = new JSONObject();
                    jsonObject.put("mzguid", mzguid);
                }
            } catch (Exception e) {
            }
            selectIncrementBean = new SelectIncrementBean(false,
                    selectIncrementTitleBean.getShowFields(),
                    jsonObject, mzguid, 3);
        }

        selectIncrementTitleBean.getSelectIncrementBean().add(selectIncrementBean);
    }

    /**
     * 创建父项
     */
    private SelectIncrementTitleBean createTitleBean(TableDefinition table) {
        // The layer config supplies the display fields and the horizontal and vertical column
        // counts stored on the group; groups for related layers in addRelatedRecords use empty
        // fields and zero counts instead.
        LayerConfig layerConfig = table.getTableInfo();
        List<String> showFields = layerConfig.getNodeDisplayFields();
        int horizontalColumns = layerConfig.getHorizontalColumns();
        int verticalColumns = layerConfig.getVerticalColumns();
        return new SelectIncrementTitleBean(table, showFields, horizontalColumns, verticalColumns);
    }

    /**
     * 添加关联图层的表集合
     */
    private void addRelatedRecords(TableDefinition table, SelectIncrementTitleBean titleBean) {
        // For each layer linked to table, an empty scratch group is created and filled by
        // recursion with that layer's rows that are parents of deeper changes. addMatchedRecords
        // then lifts those rows to titleBean, so a change several links down surfaces at every
        // ancestor.
        List<TableDefinition> relatedLayers = DataManager.getInstance().getRelatedLayers(table.getTableName());
        for (TableDefinition relatedTable : relatedLayers) {
            SelectIncrementTitleBean selectIncrementTitleBean = new SelectIncrementTitleBean(relatedTable,
                    new ArrayList<>(), 0, 0);
            addRelatedRecords(relatedTable, selectIncrementTitleBean);
            addMatchedRecords(titleBean, selectIncrementTitleBean);

            // Relations are keyed "<parent table>-<related table>"; each search below uses the
            // rule's left columns on the parent side.
            LinkRule rule = DataManager.getInstance().getRelation(table.getTableName() + "-" + relatedTable.getTableName());
            //相关表++
            DataRowSet rowSets = relatedTable.queryWhere("*", "mzguid in (SELECT mzguid FROM " + relatedTable.getName() + "_M where ModifyType='1' or ModifyType='2')");
            for (DataRow row : rowSets.getRows()) {
                // rightValues gives the row's link values joined by commas, paired by position
                // with the parent's left columns; left "A,B" with values "7,9" gives "A='7' and
                // B='9'".
                String rightValues = rule.rightValues(row);
                String[] leftColumns = rule.leftColumns().split(",");
                String[] rightColumns = rightValues.split(",");
                String selection = "";
                for (int i = 0; i < leftColumns.length; i++) {
                    if (i == leftColumns.length - 1) {
                        selection = selection + leftColumns[i] + "='" + rightColumns[i] + "'";
                    } else {
                        selection = selection + leftColumns[i] + "='" + rightColumns[i] + "' and ";
                    }
                }
                // Only the first matching parent row is taken; it is added as kind 4 unless
                // containsRecord already finds it.
                rowSets = table.queryWhere("*", selection);
                if (null != rowSets && rowSets.getRowCount() != 0) {
                    DataRow row1 = rowSets.getRow(0);
                    if (!containsRecord(titleBean, row1)) {
                        SelectIncrementBean selectIncrementBean = new SelectIncrementBean(false,
                                titleBean.getShowFields(),
                                row1, row1.getString("mzguid"), 4);
                        titleBean.getSelectIncrementBean().add(selectIncrementBean);
                    }
                }
            }
            //delete  相关表--
            DataRowSet rows = dataProvider.queryTableInfo("SELECT DELETE_RECORD_VALUE FROM FS_DELETE_RECORD where  DELETE_RECORD_TABLENAME='" +
                    relatedTable.getName() + "'" + " and DELETE_RECORD_MZGUID in (SELECT mzguid FROM " + relatedTable.getName() + "_M where ModifyType='3');");
            for (DataRow row : rows.getRows()) {
                String s = row.getString("DELETE_RECORD_VALUE");
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String[] leftColumns = rule.leftColumns().split(",");
                    String[] rightColumns = rule.rightColumns().split(",");
                    String selection = "";
                    for (int i = 0; i < leftColumns.length; i++) {
                        if (i == leftColumns.length - 1) {
                            // Snapshot keys are read with upper-cased column names, so a right
                            // column "pid" is looked up as "PID".
                            selection = selection + leftColumns[i] + "='" + jsonObject.getString(rightColumns[i].toUpperCase()) + "'";
                        } else {
                            selection = selection + leftColumns[i] + "='" + jsonObject.getString(rightColumns[i].toUpperCase()) + "' and ";
                        }
                    }
                    rowSets = table.queryWhere("*", selection);
                    if (null != rowSets && rowSets.getRowCount() != 0) {
                        DataRow row1 = rowSets.getRow(0);
                        if (!containsRecord(titleBean, row1)) {
                            SelectIncrementBean selectIncrementBean = new SelectIncrementBean(false,
                                    titleBean.getShowFields(),
                                    row1, row1.getString("mzguid"), 4);
                            titleBean.getSelectIncrementBean().add(selectIncrementBean);
                        }
                    }
                } catch (JSONException e) {
                    // A snapshot that fails to parse, or lacks a key, is skipped with a stack
                    // trace and the loop continues.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 添加关联数据
     */
    private void addMatchedRecords(SelectIncrementTitleBean titleBean1, SelectIncrementTitleBean titleBean2) {
        // titleBean1 is the parent group and titleBean2 the child group; each child record is
        // matched to the first parent row through the "parent-child" link rule and added to the
        // parent as kind 4 unless already present.
        TableDefinition table1 = titleBean1.getTable();
        TableDefinition table2 = titleBean2.getTable();

        LinkRule rule = DataManager.getInstance().getRelation(table1.getTableName() + "-" + table2.getTableName());
        List<SelectIncrementBean> selectIncrementBean = titleBean2.getSelectIncrementBean();
        for (SelectIncrementBean bean : selectIncrementBean) {
            String rightValues = rule.rightValues(bean.getDataRow());
            String[] leftColumns = rule.leftColumns().split(",");
            String[] rightColumns = rightValues.split(",");
            String selection = "";
            for (int i = 0; i < leftColumns.length; i++) {
                if (i == leftColumns.length - 1) {
                    selection = selection + leftColumns[i] + "='" + rightColumns[i] + "'";
                } else {
                    selection = selection + leftColumns[i] + "='" + rightColumns[i] + "' and ";
                }
            }
            DataRowSet rowSets = table1.queryWhere("*", selection);
            if (null != rowSets && rowSets.getRowCount() != 0) {
                DataRow row = rowSets.getRow(0);
                if (!containsRecord(titleBean1, row)) {
                    SelectIncrementBean selectIncrementBean1 = new SelectIncrementBean(false,
                            titleBean1.getShowFields(),
                            row,
                            row.getString("mzguid"), 4);
                    titleBean1.getSelectIncrementBean().add(selectIncrementBean1);
                }
            }
        }
    }

    /**
     * 判断数据是否包含 row 数据
     */
    private boolean containsRecord(SelectIncrementTitleBean titleBean1, DataRow row) {
        // Whether a record counts as present is decided entirely by SelectIncrementBean.equals
        // when given a DataRow.
        List<SelectIncrementBean> selectIncrementBean = titleBean1.getSelectIncrementBean();
        for (SelectIncrementBean bean : selectIncrementBean) {
            if (bean.equals(row)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 添加删除数据列表
     */
    private void addDeletedRecord(String mzguid, TableDefinition table, SelectIncrementTitleBean titleBean1) {
        // A deleted record is shown from its FS_DELETE_RECORD snapshot, looked up by mzguid and
        // table name. If no snapshot exists, the entry holds only mzguid, and a parse failure
        // leaves the empty object. Each call adds exactly one kind 3 entry.
        DataRowSet rows = dataProvider.queryTableInfo("SELECT DELETE_RECORD_VALUE " +
                "FROM FS_DELETE_RECORD where DELETE_RECORD_MZGUID='"
                + mzguid + "' and DELETE_RECORD_TABLENAME='" + table.getName() + "';");
        JSONObject jsonObject = new JSONObject();
        try {
            if (null != rows && rows.getRows().size() != 0) {
                jsonObject = new JSONObject(rows.getRow(0).getString("DELETE_RECORD_VALUE"));
            } else {
                jsonObject = new JSONObject();
                jsonObject.put("mzguid", mzguid);
            }
        } catch (Exception e) {
        }

        SelectIncrementBean selectIncrementBean = new SelectIncrementBean(false,
                titleBean1.getShowFields(),
                jsonObject, mzguid, 3);
        titleBean1.getSelectIncrementBean().add(selectIncrementBean);
    }

    /**
     * Works in the opposite direction to addRelatedRecords: it starts from a checked parent row
     * and collects every child row in each related layer, not only the first, so that dependent
     * records go along with the parent.
     */
    private void collectUploadIds(List<UploadFileList> ids,
                                  TableDefinition table,
                                  DataRow row) {
        List<TableDefinition> relatedLayers = DataManager.getInstance().getRelatedLayers(table
                .getTableName());

        //关联图层
        for (TableDefinition relatedTable : relatedLayers) {
            LinkRule rule = DataManager.getInstance().getRelation(table.getTableName() + "-" +
                    relatedTable.getTableName
                            ());
            // leftValues gives the parent row's link values; leftColumns here holds the rule's
            // right columns, so a child matches when its right columns equal those values, for
            // example "pid='7'".
            String rightValues = rule.leftValues(row);
            String[] leftColumns = rule.rightColumns().split(",");
            String[] rightColumns = rightValues.split(",");
            String selection = "";
            for (int i = 0; i < leftColumns.length; i++) {
                if (i == leftColumns.length - 1) {
                    selection = selection + leftColumns[i] + "='" + rightColumns[i] + "'";
                } else {
                    selection = selection + leftColumns[i] + "='" + rightColumns[i] + "' and ";
                }
            }
            DataRowSet rowSets = relatedTable.queryWhere("*", selection);
            UploadFileList uploadFileList = new UploadFileList(relatedTable
                    .getName());
            // Each child's mzguid is recorded, and the recursion then collects its own children,
            // whose lists are appended to ids before this layer's list.
            for (DataRow row1 : rowSets.getRows()) {
                uploadFileList.getFiles().add(row1.getString("mzguid"));
                collectUploadIds(ids, relatedTable, row1);
            }
            // Related layers with no matching child rows add no list.
            if (uploadFileList.getFiles().size() > 0) {
                ids.add(uploadFileList);
            }
        }
    }
}
