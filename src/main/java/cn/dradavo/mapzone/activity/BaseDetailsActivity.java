/*
 * Base screen for viewing one record of a layer table. In onCreate_try it reads the table name and
 * key value from the intent extras and builds a WHERE clause with the key value quoted. The row is
 * queried once and cached, and so is its MZGUID. A popup menu runs photo, photo browsing, data
 * check, area/length, coordinate, auto-fill and tree-height actions. The static helpers work on
 * the first row of a UniFormView's form: they compute values, show a confirmation dialog, save the
 * row, and then call applyFormUpdate to redraw only the affected cells.
 */
package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.AutoFillFieldsAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.DetailsMenuOptions;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.update.ToolHandler;
import cn.dradavo.mapzone.fragment.update.ToolManager;
import cn.dradavo.mapzone.helper.MarkerInterface;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.helper2.GeoLocationFiller;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.ui.TextResolver;
import cn.dradavo.mapzone.view.BasePopup;

import com.draderio.datacheck.CheckRule;
import com.draderio.datacheck.DataCheckLogic;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.draderio.rules.model.ColumnMapping;
import com.draderio.rules.model.FilterItem;
import com.draderio.rules.model.ValueBinding;
import com.draderio.panel.Panel;
import com.draderio.panel.PanelManager;
import com.draderio.mapzone.mzform.view.UniFormView;
import com.draderio.mapzone.uniform.view.UniFormCallback;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.treeheight.activity.SGMeasureActivity;
import com.calvira.dradavo.view.DialogUtils;

import androidx.appcompat.app.AlertDialog;

import app.attribute.autofill.AttributeAutoFiller;
import app.attribute.autofill.CalculatedFieldFiller;
import app.attribute.autofill.RegionAutoFill;
import app.sketch.edit.SketchGeometryUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Subclasses supply the form through getFormView; the menu actions pass that view to the static
 * helpers, which read the form's first row for tableName rather than the cached currentRecord.
 */
public abstract class BaseDetailsActivity extends MzTitleBarActivity implements MarkerInterface {

    // 数据检查想用到的
    protected CheckRule checkRule;

    /**
     * 表名
     */
    protected String tableName;
    /**
     * PRIMARY_NAME
     */
    protected String primaryName;
    /**
     * PRIMARY_KEY
     */
    protected String primaryKey;

    // 缓存当前记录的 MZGUID
    private String mzGuid;

    /**
     * 设置表名、字段名
     *
     * @param tableName 表名
     */
    private void loadTableInfo(String tableName) {
        // Sets tableName first, then defaults primaryName to the layer's uid field; if the layer
        // is not found, primaryName keeps whatever value it already had.
        this.tableName = tableName;
        TableDefinition layer = DataManager.getInstance().findLayer(tableName);
        if (layer != null) {
            this.primaryName = layer.getUidField();
        }
    }

    /**
     * 获取当前图层的定义对象
     */
    private TableDefinition getTableDefinition() {
        // Returns null without a lookup when tableName is null or empty, so callers can treat "no
        // table" and "unknown table" the same way.
        TableDefinition resultTable = null;
        if (TextUtils.isEmpty(tableName)) {
            return resultTable;
        }
        resultTable = DataManager.getInstance().findLayer(tableName);
        return resultTable;
    }

    /**
     * Returns false when there are no extras or when either tableName or PRIMARY_KEY is empty;
     * tableName may already be assigned by then, but primaryName is left unset.
     */
    private boolean readIntentExtras() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return false;
        }
        tableName = extras.getString("tableName");
        primaryKey = extras.getString("PRIMARY_KEY");

        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(primaryKey)) {
            return false;
        }
        // 获取字段名称
        loadTableInfo(tableName);
        String fieldName = extras.getString("PRIMARY_NAME");
        if (!TextUtils.isEmpty(fieldName)) {
            TableDefinition layer = getTableDefinition();
            // The extra overrides the uid field only if the layer is unknown or actually has that
            // column. For example, "XBH" on a layer without an XBH field keeps the uid field.
            if (layer == null || layer.getField(fieldName) != null) {
                primaryName = fieldName;
            }
        }
        return true;
    }

    /**
     * 将值转为 SQL 字符串字面量（单引号加倍）
     */
    private static String quoteValue(String value) {
        // String.valueOf turns a null key into the text "null", so the result is 'null' and not
        // SQL NULL. A key such as O'Brien becomes 'O''Brien'.
        String text = String.valueOf(value);
        return "'" + text.replace("'", "''") + "'";
    }

    /**
     * Filled on the first successful getCurrentRecord call and never reassigned in this class, so
     * later calls return the same object without querying again.
     */
    private DataRow currentRecord;

    /**
     * 刷新标题，属性锁定时追加提示
     */
    public void updateTitle(boolean isLock) {
        // Does nothing when the table is unknown, leaving the existing title in place.
        TableDefinition tableDefinition = getTableDefinition();
        if (tableDefinition == null) {
            return;
        }
        String tableCaption = AppStartup.getDisplayName(tableDefinition);
        // The red lock suffix needs Html.fromHtml so the font tag is rendered as styling and not
        // shown as literal text.
        if (isLock) {
            setTitle(Html.fromHtml(
                    tableCaption + "<font color='red'>(属性已锁定)</font>"));
        } else {
            setTitle(tableCaption);
        }

    }

    /**
     * 交给当前表的工具处理菜单项
     */
    protected void dispatchAction(String menuName) {
        // Looks up the tool registered for this table, if any, and asks whether it allows the
        // given menu item for this context.
        ToolManager toolMgr = ToolManager.getInstance();
        ToolHandler toolImp = toolMgr.getTool(tableName);
        if (toolImp != null) {
            boolean result = toolImp.checkAccess(context, tableName,
                    menuName);
            if (result) {
            }
        }
    }

    /**
     * A back press first goes to an open panel; if the panel closes, the press is consumed and the
     * activity stays open.
     */
    @Override
    protected boolean keycodeBack() {
        Panel panel = PanelManager.getPanel();
        if (panel != null && panel.close()) {
            return true;
        }

        // Otherwise the activity returns result code 113 with the table name, and returning false
        // leaves the press to the base class's handling.
        Intent intent = new Intent();
        // 设置返回数据
        intent.putExtra("RESULT_TABLE_NAME", tableName);
        setResult(113, intent);

        return false;
    }

    // 浏览当前记录的照片
    public void openPhotos() {
        String mzGuid = getMzGuid();

        // 未获取到 MZGUID 时，区分表没有 MZGUID 字段还是值为空
        if (TextUtils.isEmpty(mzGuid)) {
            TableDefinition tableDefinition = DataManager.getInstance()
                    .getLayerByName(tableName);
            if (tableDefinition != null) {
                if (tableDefinition.getField("MZGUID") == null) {
                    DialogUtils.getInstance().showMessageDialog(context, "当前表没有MZGUID 字段");
                    return;
                }
            }
            DialogUtils.getInstance().showMessageDialog(context, "当前记录 MZGUID 的值为空");
            return;
        }

        MapToolHelper.openPhotoGridForTable(this, tableName, mzGuid);
    }

    /**
     * The GUID is cached in the field only once it is non-empty, so each call retries the row
     * lookup while it is still empty; the result is null when no row is found.
     */
    public String getMzGuid() {
        if (TextUtils.isEmpty(mzGuid)) {
            DataRow currentRecord = getCurrentRecord();
            if (currentRecord != null) {
                mzGuid = currentRecord.getString("MZGUID");
            }
        }
        return mzGuid;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        // 解决软键盘挡着界面调整
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // 从Intent中提取 TABLE_NAME、PRIMARY_NAME、PRIMARY_KEY
        readIntentExtras();

        // The extras are read before the superclass's creation runs, so tableName, primaryName and
        // primaryKey are already set while it runs.
        super.onCreate_try(savedInstanceState);

        // 关闭当前面板
        PanelManager.dismissPanel();

        // 加载检查规则
        loadCheckRule();
    }

    /**
     * 返回形如 TableName.id='value' 的条件
     */
    public String getQualifiedKey() {
        // Same condition as getWhereClause with the table name prefixed. For example, table XB,
        // key column ID and key 12 give XB.ID='12'; the data-check menu entry passes this as the
        // sql argument.
        return tableName + "." + primaryName + "=" + quoteValue(primaryKey);
    }

    /**
     * 加载检查规则
     */
    protected boolean loadCheckRule() {
        Bundle param = getIntent().getExtras();
        param.getBoolean("isShowZoomOut", false);

        // checkRule is assigned only when the extra holds a CheckRule; otherwise it keeps its
        // previous value, which starts as null. The method returns true in both cases.
        Serializable checkRuleSerializable = param.getSerializable("checkRule");
        if (checkRuleSerializable != null
                && checkRuleSerializable instanceof CheckRule) {
            checkRule = (CheckRule) checkRuleSerializable;
        }

        return true;
    }

    /**
     * 获得当前详细窗口对应的记录对象
     */
    public DataRow getCurrentRecord() {
        // Queries all columns with getWhereClause and keeps only the first row. If the table is
        // unknown or no row matches, the field stays null and the next call queries again.
        if (currentRecord == null) {
            TableDefinition tableDefinition = DataManager.getInstance()
                    .getLayerByName(tableName);
            if (tableDefinition != null) {
                DataRowSet rs = tableDefinition.getProviderForTable().queryTable(tableName, "*",
                        getWhereClause(), "", "");
                if (rs != null && rs.getRowCount() > 0) {
                    currentRecord = rs.getRow(0);
                }
            }
        }
        return currentRecord;
    }

    public String getWhereClause() {
        // Unqualified form of the key condition, for example ID='12'; it assumes primaryName has
        // been resolved.
        return primaryName + "=" + quoteValue(primaryKey);
    }

    /**
     * Reads the table's data-lock setting; a missing table or an empty setting means unlocked.
     */
    protected boolean isAttributeLocked() {
        boolean isLock = false;
        TableDefinition tableDefinition = getTableDefinition();
        if (tableDefinition != null) {
            String dataLock = tableDefinition.getTableInfo().getDataLock();
            // 属性是否被锁定
            if (!TextUtils.isEmpty(dataLock)) {
                // Only the value 1 counts as locked; a non-numeric lock string leaves it unlocked.
                try {
                    // Integer.valueOf also accepts "01" or "+1" as locked, whereas showAreaDialog
                    // and autoFillFields compare the text to "1" exactly.
                    isLock = Integer.valueOf(dataLock) == 1;
                } catch (NumberFormatException e) {
                    isLock = false;
                }
            }
        }
        return isLock;
    }

    // 拍照
    public void takePhoto() {
        // Runs the same MZGUID checks as openPhotos before any camera work starts.
        String mzGuid = getMzGuid();
        // 未获取到 MZGUID 时，弹框提醒
        if (TextUtils.isEmpty(mzGuid)) {
            TableDefinition tableDefinition = DataManager.getInstance()
                    .getLayerByName(tableName);
            if (tableDefinition != null) {
                if (tableDefinition.getField("MZGUID") == null) {
                    DialogUtils.getInstance().showMessageDialog(context, "当前表没有MZGUID 字段");
                    return;
                }
            }
            DialogUtils.getInstance().showMessageDialog(context, "当前记录 MZGUID 的值为空");
            return;
        }


        // The row is handed to the camera helper along with its GUID and table name.
        DataRow currentRecord = getCurrentRecord();
        MapToolHelper.startCameraPhotoWithRequest(BaseDetailsActivity.this,
                mzGuid, tableName, currentRecord);
    }

    /**
     * Static so it works from any form view. It reads the form's first row for the table and
     * starts GNSS capture on it, with MZGUID as the field list.
     */
    public static void fetchCoordinates(UniFormView view, String tableName, String primaryKey) {
        Context context = view.getContext();
        DataRow currentRecord = view.getForm().getCell(tableName, 0);
        TextResolver callback = new TextResolver() {
            @Override
            public boolean checkRuleState(DataRow record, boolean enableCheck) {
                // The capture helper reports through checkRuleState; the confirmation dialog opens
                // only when it passes enableCheck as true, and returning false is the answer given
                // in every case.
                if (enableCheck) {
                    showCoordinateDialog(view, tableName, primaryKey);
                }
                return false;
            }

            @Override
            public String resolveFieldName(String columnName) {
                return null;
            }
        };
        String[] fields = {"MZGUID"};
        // 执行检查
        MapToolHelper.startGnssCoordinateCapture((Activity) context, currentRecord, fields, callback);
    }

    /**
     * Builds one "alias：value" line for each of the key, label and expression columns in the
     * table's coordinate config, skipping any that are not configured.
     */
    private static void showCoordinateDialog(UniFormView view, String tableName, String primaryKey) {
        Context context = view.getContext();
        DataRow currentRecord = view.getForm().getCell(tableName, 0);
        TableInfo tableInfo = DataManager.getInstance().getLayerByName(tableName).getTableInfo();
        FilterItem coordinateConfig = tableInfo.getCoordinateConfig();
        String key = coordinateConfig.getKey();
        String label = coordinateConfig.getLabel();
        String exp = coordinateConfig.getExpression();

        List<String> showList = new ArrayList<>();

        if (!TextUtils.isEmpty(key)) {
            String keyName = tableInfo.applyMultiSelect(key).aliasName + "：" + currentRecord.getString(key);
            showList.add(keyName);
        }
        if (!TextUtils.isEmpty(label)) {
            label = tableInfo.applyMultiSelect(label).aliasName + "：" + currentRecord
                    .getString(label);
            showList.add(label);
        }
        if (!TextUtils.isEmpty(exp)) {
            exp = tableInfo.applyMultiSelect(exp).aliasName + "：" + currentRecord
                    .getString(exp);
            showList.add(exp);
        }

        // The lines become plain list items; if no column is configured, the dialog shows an empty
        // list.
        String[] actionTitles = showList.toArray(new String[showList.size()]);

        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_content_listview, null);
        ListView lvContentTest = (ListView) contentView.findViewById(R.id.listview_dialog_content);

        //利用Adapter适配器填充数据
        ArrayAdapter arrayAdapter = new ArrayAdapter(
                context, R.layout.dialog_tv_item, actionTitles);
        lvContentTest.setAdapter(arrayAdapter);

        DialogUtils.getInstance().showViewDialogWithCallback(context, "获取坐标值", true,
                new DialogUtils.ClickHandler() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {
                        dialog.dismiss();
                        applyFormUpdate(view, tableName, "获取坐标");
                    }
                }, contentView);
    }

    /**
     * Dispatches on the clicked item's text, not its position, so built-in titles must match the
     * literal case strings exactly. Each built-in action runs inside an ImmediateTask bound to
     * this activity.
     */
    protected void showActionMenu(View targetView, ArrayList<Integer> imageList,
                                  final ArrayList<String> actionTitles) {

        new BasePopup(this, targetView, imageList, actionTitles,
                false, new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                String actionTitle = (String) parent.getItemAtPosition(position);

                switch (actionTitle) {
                    case "拍照":
                        setActionInfo("拍照");
                        new ImmediateTask(BaseDetailsActivity.this) {
                            @Override
                            public void performTask(Context context) throws Exception {
                                takePhoto();
                            }
                        };
                        break;
                    case "浏览照片":
                        setActionInfo("浏览照片");
                        new ImmediateTask(BaseDetailsActivity.this) {
                            @Override
                            public void performTask(Context context) throws Exception {
                                openPhotos();
                            }
                        };

                        break;
                    case "数据检查":
                        setActionInfo("数据检查");
                        new ImmediateTask(BaseDetailsActivity.this) {
                            @Override
                            public void performTask(Context context) throws Exception {
                                // Passes the table-qualified condition, not the bare where clause,
                                // as the sql argument of the data check.
                                String primaryKey = getQualifiedKey();
                                runDataCheck(BaseDetailsActivity.this, tableName, primaryKey);
                            }
                        };
                        break;
                    case "获取面积":
                        setActionInfo("获取面积");
                        new ImmediateTask(BaseDetailsActivity.this) {
                            @Override
                            public void performTask(Context context) throws Exception {
                                showAreaDialog(getFormView(), tableName);
                            }
                        };
                        break;
                    case "获取坐标":
                        setActionInfo("获取坐标");
                        new ImmediateTask(BaseDetailsActivity.this) {
                            @Override
                            public void performTask(Context context) throws Exception {
                                // Passes the unqualified where clause into the primaryKey
                                // parameter.
                                fetchCoordinates(getFormView(), tableName, getWhereClause());
                            }
                        };
                        break;
                    case "自动填写":
                        setActionInfo("自动填写");
                        new ImmediateTask(BaseDetailsActivity.this) {
                            @Override
                            public void performTask(Context context) throws Exception {
                                autoFillFields(getFormView(), tableName);
                            }
                        };
                        break;
                    case "树高测量":
                        setActionInfo("树高测量");
                        new ImmediateTask(BaseDetailsActivity.this) {
                            @Override
                            public void performTask(Context context) throws Exception {
                                startActivity(SGMeasureActivity.class);
                            }
                        };

                        break;
                    default:
                        // 外部配置项的
                        DetailsMenuOptions detailsMenuOptions = APPConfiguration.DetailSettings.detailsMenuOptions;
                        if (detailsMenuOptions != null) {
                            detailsMenuOptions.doMenusOption(context, actionTitle, view, position);
                        }
                        dispatchAction(actionTitle);
                        break;
                }
            }
        });
    }

    public static void runDataCheck(Activity activity, String tableName, String sql) {
        // Convenience overload that passes 0 for suppressLockDlg.
        runDataCheck(activity, tableName, sql, 0);
    }

    public static void runDataCheck(Activity activity, String tableName, String sql, int suppressLockDlg) {
        DataCheckLogic dataCheckLogic = DataCheckLogic.getInstance();
        // The check dialog opens only when the table has rules; otherwise a titled message says
        // the table has no quality-check rules.
        if (dataCheckLogic.hasCheckRules(tableName)) {
            dataCheckLogic.showCheckDataResult(activity, tableName, sql, tableName, null, suppressLockDlg);
        } else {
            DialogUtils.getInstance().showMessageWithTitle(activity, MapSourceConfig.appName, "当前表无质检规则！");
        }
    }

    // 重新获取面积/长度/可自动获取属性的字段后刷新表单
    public static void applyFormUpdate(UniFormView view, String tableName, String action) {
        // Without a form listener, every cell is redrawn. With one, only the cells tied to the
        // action are updated, always on row 0; an unrecognised action updates nothing.
        UniFormCallback formViewListener = view.getFormViewListener();
        if (formViewListener == null) {
            // 刷新整个表单
            view.refreshCellValues();
        } else {
            TableDefinition layerByName = DataManager.getInstance().getLayerByName(tableName);
            LayerConfig tableInfo = layerByName.getTableInfo();

            switch (action) {
                case "获取面积":
                    // 面积、长度字段
                    ColumnMapping lengthMapping = tableInfo.getAreaConfig();
                    ColumnMapping areaMapping = tableInfo.getLengthConfig();

                    String areaFieldName = lengthMapping.getFieldName();
                    String lengthFieldName = areaMapping.getFieldName();
                    // 刷新面积
                    view.updateCellValue(tableName, areaFieldName, 0);
                    // 刷新长度
                    view.updateCellValue(tableName, lengthFieldName, 0);
                    break;
                case "获取坐标":
                    // 坐标字段
                    FilterItem coordinateConfig = tableInfo.getCoordinateConfig();
                    String key = coordinateConfig.getKey();
                    String label = coordinateConfig.getLabel();
                    String exp = coordinateConfig.getExpression();
                    // 根据坐标值字段 刷新坐标
                    view.updateCellValue(tableName, key, 0);
                    view.updateCellValue(tableName, label, 0);
                    view.updateCellValue(tableName, exp, 0);

                    break;
                case "自动填写":
                    List<ValueBinding> autoFillFields = tableInfo
                            .getAutoFillFields();
                    // 自动填写字段
                    for (ValueBinding valueBinding : autoFillFields) {
                        // 刷新字段
                        view.updateCellValue(tableName, valueBinding.getName(), 0);
                    }
                    break;
            }
        }
    }

    // 获取面积
    public static void showAreaDialog(UniFormView view, String tableName) {
        // Works on the form's first row for the table, not on the activity's cached record.
        Context context = view.getContext();
        DataRow currentRecord = view.getForm().getCell(tableName, 0);
        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(tableName);
        TableInfo tableInfo = tableDefinition.getTableInfo();

        boolean isLock = false;
        String dataLock = tableInfo.getDataLock();
        if (!TextUtils.isEmpty(dataLock)) {
            // Here only the exact text "1" blocks the action.
            isLock = dataLock.equals("1");
        }
        if (isLock) {
            DialogUtils.getInstance().showMessageDialog(context, "属性已锁定，无法获取面积/长度值!");
            return;
        }

        // 有配置才可弹框
        boolean isConfig = false;
        ColumnMapping lengthMapping = tableInfo.getAreaConfig();
        ColumnMapping areaMapping = tableInfo.getLengthConfig();
        // At least one of the area or length mappings must be complete; otherwise the user is sent
        // to the advanced settings.
        if (lengthMapping.isComplete() || areaMapping.isComplete()) {
            isConfig = true;
        }
        if (!isConfig) {
            DialogUtils.getInstance().showMessageDialog(context, "请在高级设置中配置面积或长度！");
            return;
        }

        // 返回ds[0]长度字段名,ds[1]长度单位,ds[2]长度,ds[3]面积字段名,ds[4]面积单位,ds[5]面积
        String[] ds = SketchGeometryUtils.formatAreaRow(tableDefinition, currentRecord);

        String areaFieldName = ds[3];
        String lengthFieldName = ds[0];

        String areaDanWei = ds[4];
        String lengthDanWei = ds[1];

        // 原值
        String areaOldValue = "";
        // Old values are read only when the utility returned a field name, so a missing field
        // leaves its old value as "".
        if (!TextUtils.isEmpty(areaFieldName)) {
            areaOldValue = currentRecord.getString(areaFieldName);
        }
        String lengthOldValue = "";
        if (!TextUtils.isEmpty(lengthFieldName)) {
            lengthOldValue = currentRecord.getString(lengthFieldName);
        }

        List<String> actionTitleList = new ArrayList<>();

        // 面积字段
        if (!TextUtils.isEmpty(ds[3])) {
            String formatName = tableInfo.applyMultiSelect(areaFieldName).aliasName;

            String areaOld = formatName + "(" + areaDanWei + "):";
            if (TextUtils.isEmpty(areaOldValue)) {
                areaOld += "原值(0),";
            } else {
                areaOld += "原值(" + areaOldValue + "),\n";
            }
            areaOld += "新值(" + ds[5] + ")";

            actionTitleList.add(areaOld);
        }
        if (!TextUtils.isEmpty(ds[0])) {
            String formatName = tableInfo.applyMultiSelect(lengthFieldName).aliasName;

            String lengthOld = formatName + "(" + lengthDanWei + "):";
            if (TextUtils.isEmpty(lengthOldValue)) {
                lengthOld += "原值(0),";
            } else {
                lengthOld += "原值(" + lengthOldValue + "),\n";
            }
            // The length line is built the same way but takes its new value from ds[2].
            lengthOld += "新值(" + ds[2] + ")";
            actionTitleList.add(lengthOld);
        }

        // The closing prompt is always the last list line, so the list has between one and three
        // entries.
        actionTitleList.add("是否保存？");

        String[] actionTitles = actionTitleList.toArray(new String[actionTitleList.size()]);

        // The whole ds array is passed along so the confirm handler can write exactly the values
        // shown.
        showAreaLengthResult(view, tableName, ds, actionTitles);
    }

    // 自动填写
    public static void autoFillFields(UniFormView view, String tableName) {

        // Checks the lock, checks the configuration, snapshots the row, runs the fillers in a
        // background operation, and then lets the user choose which new values to keep.
        Context context = view.getContext();
        DataRow currentRecord = view.getForm().getCell(tableName, 0);
        TableDefinition layerByName = DataManager.getInstance().getLayerByName(tableName);
        LayerConfig tableInfo = layerByName.getTableInfo();

        // 查询是否锁定属性
        boolean isLock = false;
        String dataLock = tableInfo.getDataLock();
        if (!TextUtils.isEmpty(dataLock)) {
            isLock = dataLock.equals("1");
        }
        if (isLock) {
            DialogUtils.getInstance().showMessageDialog(context, "属性已锁定，无法获取自动填写属性值!");
            return;
        }

        // A null or empty auto-fill list stops here with a prompt to configure it.
        List<ValueBinding> autoFillFieldList = tableInfo
                .getAutoFillFields();
        // 自动填写字段
        if (autoFillFieldList == null || autoFillFieldList.size() <= 0) {
            DialogUtils.getInstance().showMessageDialog(context, "请在高级设置中配置属性自动填写！");
            return;
        }
        // 拷贝原始详情值
        DataRow originalData = new DataRow(tableName);
        originalData.copyFrom(currentRecord);

        // 重新获取数据
        new OperationTask(context, R.string.load_data, false, new OperationCallback() {
            @Override
            public Object doingOperate() {
                MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
                ArrayList<DataRow> dataRows = new ArrayList<>();
                dataRows.add(currentRecord);

                // The fillers run in this order on a one-element list holding the form row. Region
                // fill uses level 0, and the other two fillers get status 0 before filling.
                new GeoLocationFiller(mapControl).fillFromFeature(currentRecord);

                RegionAutoFill regionAutoFill = new RegionAutoFill();
                regionAutoFill.setLevel(0);
                regionAutoFill.fill(mapControl, layerByName, dataRows);

                AttributeAutoFiller attributeAutoFiller = new AttributeAutoFiller();
                attributeAutoFiller.onStatusChanged(0);
                attributeAutoFiller.autoFill(mapControl, layerByName, dataRows);

                CalculatedFieldFiller calculatedFieldFiller = new CalculatedFieldFiller();
                calculatedFieldFiller.onStatusChanged(0);
                calculatedFieldFiller.autoFill(mapControl, layerByName, dataRows);

                // Returns the same row object that was passed to the fillers.
                return dataRows.get(0);
            }

            @Override
            public boolean resultOperate(Context context, Object o) {
                DataRow dataRow = (DataRow) o;
                // The choice dialog opens only when a row came back.
                if (dataRow != null) {
                    showAutoFillDialog(view, tableName, autoFillFieldList, originalData, dataRow);
                }

                return false;
            }

            @Override
            public void resultCancel(Context context) {

            }
        }).execute();
    }

    /**
     * Shows the prepared lines in a list dialog. Only the dialog_sure button writes anything; any
     * other button just dismisses.
     */
    private static void showAreaLengthResult(UniFormView view, String tableName, String[] ds, String[] actionTitles) {
        Context context = view.getContext();
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_content_listview, null);
        ListView lvContentTest = (ListView) contentView.findViewById(R.id.listview_dialog_content);

        //利用Adapter适配器填充数据
        ArrayAdapter arrayAdapter = new ArrayAdapter(context, R.layout.dialog_tv_item, actionTitles);
        lvContentTest.setAdapter(arrayAdapter);

        DialogUtils.getInstance().showViewDialogWithTitle(context, contentView,
                "获取小班图形面积/长度",
                new DialogUtils.ClickHandler() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {
                        dialog.dismiss();
                        if (v.getId() == R.id.dialog_sure) {
                            // The form row is fetched again at click time, and the ds values are
                            // applied to it before saving, so the saved values are exactly the
                            // ones displayed.
                            DataRow currentRecord = view.getForm().getCell(tableName, 0);
                            // 设置属性
                            SketchGeometryUtils.applyAreaFields(currentRecord, ds);
                            // 保存记录
                            currentRecord.save();
                            // Redraws the area and length cells after the save.
                            applyFormUpdate(view, tableName, "获取面积");
                        }
                    }
                });
    }

    /**
     * Must return the form that shows the current record; the area, coordinate and auto-fill menu
     * actions all use it.
     */
    public abstract UniFormView getFormView();

    private static void showAutoFillDialog(UniFormView view, String tableName, List<ValueBinding> autoFillFieldList, DataRow originalData, DataRow dataRow) {
        Context context = view.getContext();
        // The form row, the pre-fill snapshot (originalData) and the filled row (dataRow) are the
        // inputs; all configured fields start out selected.
        DataRow currentRecord = view.getForm().getCell(tableName, 0);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_auto_fill_fields_listview, null);
        ListView lvContentTest = (ListView) contentView.findViewById(R.id.listview_dialog_content);

        //利用Adapter适配器填充数据
        AutoFillFieldsAdapter adapter = new AutoFillFieldsAdapter(context, autoFillFieldList);
        adapter.setSources(originalData, dataRow);
        adapter.selectAll();
        lvContentTest.setAdapter(adapter);

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
        dialog_builder.setView(contentView);
        dialog_builder.setTitle("重新获取了可自动获取属性的字段，请选择要更新的字段项");
        dialog_builder.setPositiveButton("", null);
        dialog_builder.setNegativeButton("", null);
        AlertDialog alerDialogA = dialog_builder.create();
        alerDialogA.show();

        // The dialog is driven by the cancel and confirm buttons inside contentView, wired below.
        contentView.findViewById(R.id.dialog_cancel).setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // 还原
                currentRecord.setValues(originalData.getValues());
                view.refreshCellValues();

                alerDialogA.dismiss();
            }
        });
        contentView.findViewById(R.id.dialog_sure).setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                List<ValueBinding> selectedItems = adapter.getSelectedItems();
                // Only selected columns take the new value, copied as a string into the snapshot.
                // For example, with fields A and B and only A selected, A is updated and B keeps
                // its value from before the fill.
                for (ValueBinding binding : selectedItems) {
                    String columnName = binding.getName();
                    originalData.setValue(columnName, dataRow.getString(columnName));
                }

                // The merged snapshot replaces the row's values and is then saved.
                currentRecord.setValues(originalData.getValues());

                currentRecord.save();

                DialogUtils.getInstance().showMessageDialog(view.getContext(), "可自动获取属性的字段值更新成功！");

                // Redraws every configured auto-fill cell.
                applyFormUpdate(view, tableName, "自动填写");

                alerDialogA.dismiss();
            }
        });
    }
}
