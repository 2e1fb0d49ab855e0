/*
 * Shows one record of the layer named by tableName as an attribute form, and surrounds it with a
 * toolbar of tools and entries for related child tables. onCreate_try first runs initFormView,
 * which looks up the table definition, attaches formViewListener, builds formHelper and fetches
 * the cached FormActionHandler. It then runs loadChildTables, which continues only when formHelper
 * exists and the form is not read-only, and fills the menus through initMenus and
 * readIntentExtras. Tool clicks go to onMenuItemClick. Child-table clicks give the map store's
 * import hook the first chance and then call openChildTable, which may create a first child row
 * before putting a fragment into the main sidebar container.
 */
package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ToolListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.DetailsMenusBean;
import cn.dradavo.mapzone.bean.ParentTableBean;
import cn.dradavo.mapzone.bean.UniFormHelper;
import cn.dradavo.mapzone.callback.RuleChecker;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.DetailsMenuOptions;
import cn.dradavo.mapzone.factory.SidebarFragmentFactory;
import cn.dradavo.mapzone.fragment.DetailsSidebarFormFragment;
import cn.dradavo.mapzone.fragment.SidebarChildListFragment;
import cn.dradavo.mapzone.fragment.update.ToolHandler;
import cn.dradavo.mapzone.fragment.update.ToolManager;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.helper2.RecordManager;
import cn.dradavo.mapzone.template.FormActionHandler;
import cn.dradavo.mapzone.template.FormListener;
import cn.dradavo.mapzone.ui.FileActionListener;

import com.draderio.datacheck.CheckRule;
import com.draderio.grid.cell.Cell;
import com.draderio.grid.cell.IndexedCell;
import com.draderio.grid.cell.LayoutCell;
import com.draderio.celledit.CategoryPanelBase;
import com.draderio.strings.BasePanelFragment;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LinkRule;
import com.draderio.layer.config.TableDefinition;
import com.draderio.panel.PanelManager;
import com.draderio.mapzone.mzform.view.ScrollFormView;
import com.draderio.mapzone.mzform.view.UniFormView;
import com.draderio.mapzone.uniform.view.UniFormCallback;
import com.calvira.dradavo.common.ViewItem;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.util.ScreenAdapter;
import com.calvira.dradavo.view.DialogUtils;
import com.calvira.dradavo.treeheight.activity.SGMeasureActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.attribute.autofill.AttributeAutoFiller;
import app.attribute.autofill.CalculatedFieldFiller;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 属性界面
 */
public class DetailsActivity extends BaseDetailsActivity {

    /**
     * Per-table handler looked up in initFormView. It is null when none is cached, and then every
     * form callback skips it.
     */
    private FormActionHandler mzController;
    /**
     * Child-table popup created by showChildPopup, kept so openChildTable can dismiss it once a
     * table has been chosen.
     */
    private PopupWindow popupWindow;
    /**
     * Built only after initFormView finds the table and its fields, and null otherwise. isReadOnly
     * and getWhereClause dereference it without a check, so they need a successful initFormView.
     */
    private UniFormHelper formHelper;
    /**
     * True until the first onResume_try has run, so the resume that follows onCreate_try does not
     * rebuild the form that was just built.
     */
    public boolean firstResume = true;
    protected UniFormView formView;
    /**
     * Created in onCreate_try after the menus are built, and used only when openChildTable
     * auto-creates a child row; it runs before mapLayerHelper on that row.
     */
    private AttributeAutoFiller mapLayerAdapter;
    private CalculatedFieldFiller mapLayerHelper;
    private List<ParentTableBean> parentTables = new ArrayList<>();

    /**
     * Empty listener passed to every FormActionHandler hook called from formViewListener.
     */
    private FormListener clickListener = new FormListener() {
    };

    /**
     * Delegates to formHelper, so it throws if initFormView returned early because the table or
     * its fields were missing.
     */
    public boolean isReadOnly() {
        return formHelper.isReadOnly();
    }

    public void refreshSidebarFragment() {
        // Only a SidebarChildListFragment in the main sidebar is reloaded; a
        // DetailsSidebarFormFragment placed there by openChildTable is not touched.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form);
        if (fragment != null && fragment instanceof SidebarChildListFragment) {
            ((SidebarChildListFragment) fragment).refreshRecords();
        }
    }

    public void refreshFormView() {
        // The null check covers a form whose initFormView stopped before creating formHelper.
        if (formHelper != null) {
            formHelper.refreshFormView();
        }
    }

    @Override
    public boolean beforeActivityFinish() {
        // Returns the inverse of keycodeBack() from the base class.
        return !keycodeBack();
    }


    /**
     * Maps a menu label to the icon shown in the "更多" list. Built-in labels get fixed drawables.
     * Any other label is looked up by name in the configured developer menus; when options exist
     * but no menu matches, the result is null. The generic default icon is used only when no
     * developer options are configured at all.
     */
    protected Integer loadTableInfo(String str) {
        switch (str) {
            case "拍照":
                return R.drawable.ic_picture_pressed;
            case "浏览照片":
                return R.drawable.ic_showphoto_pressed;
            case "数据检查":
                return R.drawable.ic_data_check_normal;
            case "获取面积":
                return R.drawable.ic_gain_arealength_normal;
            case "获取坐标":
                return R.drawable.ic_get_coordinate_normal;
            case "自动填写":
                return R.drawable.ic_field_pressed;
            case "树高测量":
                return R.drawable.ic_tree_height;

            default:
                DetailsMenuOptions options = APPConfiguration.DetailSettings.detailsMenuOptions;
                if (options != null) {
                    List<DetailsMenusBean> menusBeans = options.getDetailsMenusBeanList();
                    for (DetailsMenusBean menusBean : menusBeans) {
                        if (menusBean.getMenuName().equals(str)) {

                            return menusBean.getMenuImgResourceId();
                        }
                    }
                    // Options exist but no entry has this name, so the icon slot becomes null.
                    return null;

                }
                return R.drawable.ic_my_ficker_pressed;

        }
    }


    public int getLayoutId() {
        return R.layout.activity_details;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setActionInfo("属性界面初始化");
        setContentView(getLayoutId());
        updateTitle(isAttributeLocked());
        // Order matters: loadChildTables returns at once while formHelper is null, so the form
        // must be initialised first.
        initFormView();
        loadChildTables();
        LinearLayout sidebarLayout = findViewById(R.id.layout_sidebar_form_layer);
        // Reset here so that the onResume_try which follows creation skips the form refresh.
        firstResume = true;
        mapLayerAdapter = new AttributeAutoFiller();
        mapLayerAdapter.onStatusChanged(0);
        // Both fillers are created after the menus. This works only because they are used from
        // click handlers, not during menu setup.
        mapLayerHelper = new CalculatedFieldFiller();
        mapLayerHelper.onStatusChanged(0);
        MzLog.logDebug("DetailsActivity，执行全屏表单");
    }

    @Override
    protected void onDestroy_try() throws Exception {
        // Closes any open panel and hands off to the table's ToolHandler, when one is registered,
        // before the base teardown. After it, a map render is submitted if the form was still
        // editing.
        PanelManager.dismissPanel();
        ToolHandler toolHandler = ToolManager.getInstance().getTool(tableName);
        if (toolHandler != null) {
            toolHandler.launch((Activity) this, tableName);
        }
        super.onDestroy_try();
        if (formView.isEditing()) {
            MapzoneApplication.getInstance().getMapControl().getGeoMap().submitRender();
        }
    }

    @Override
    protected void onNewIntent_try(Intent intent) throws Exception {
        super.onNewIntent_try(intent);
        // Only an extra of type CheckRule replaces the rule. It is stored in the inherited
        // checkRule field and passed to formHelper, and it is ignored while formHelper does not
        // exist.
        Serializable actionType = intent.getSerializableExtra("checkRule");
        if (formHelper != null &&
                actionType != null && actionType instanceof CheckRule) {
            checkRule = (CheckRule) actionType;
            formHelper.setCheckRule(checkRule);
        }
    }

    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
        // Later resumes reload the form only while DataManager still knows the layer.
        if (!firstResume && DataManager.getInstance().findLayer(tableName) != null) {
            refreshFormView();
        }
        firstResume = false;

        // The main and child sidebar containers are each refreshed, but only when they hold a
        // DetailsSidebarFormFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form);
        if (fragment != null && fragment instanceof DetailsSidebarFormFragment) {
            ((DetailsSidebarFormFragment) fragment).refresh();
        }
        Fragment fragmentChild = getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
        if (fragmentChild != null && fragmentChild instanceof DetailsSidebarFormFragment) {
            ((DetailsSidebarFormFragment) fragmentChild).refresh();
        }
    }

    @Override
    public UniFormView getFormView() {
        return formView;
    }

    @Override
    public String getWhereClause() {
        // Filter for the shown record, built by formHelper; the data check and coordinate tools
        // also receive it.
        return formHelper.getQueryFilter();
    }

    public List<ParentTableBean> getTableDefinition() {
        return parentTables;
    }


    /**
     * Bridges form events to the cached FormActionHandler. Each hook gets the first row (index 0)
     * of this table in the form and the cell's suffix as the field name. Without a controller, the
     * boolean hooks answer false.
     */
    private UniFormCallback formViewListener = new UniFormCallback() {

        @Override
        public void onCellTextChanged(Cell cell, String text) {
            // The subclass hook runs first, even when no controller is cached.
            onFieldValueChanged(cell, text);
            // The cast assumes every cell that reports a text change is an IndexedCell.
            final String name = ((IndexedCell) cell).getSuffix();
            if (mzController != null) {
                DataRow row = formView.getForm().getCell(tableName, 0);
                // Cells are reread from the row only when onEditForm returns true.
                if (mzController.onEditForm(DetailsActivity.this, name, text, row, clickListener, formView)) {
                    formView.refreshCellValues();
                }
            }
        }


        @Override
        public boolean validateCell(IndexedCell cell) {
            MzLog.logDebug("");
            if (mzController != null) {
                DataRow row = formView.getForm().getCell(tableName, 0);
                final String name = cell.getSuffix();
                // The result of onOpenForm is returned unchanged.
                return mzController.onOpenForm(DetailsActivity.this, name, row, clickListener, formView);
            }
            return false;
        }


        @Override
        public boolean validateCellValue(IndexedCell cell, String text) {
            MzLog.logDebug("");
            if (mzController != null) {
                DataRow row = formView.getForm().getCell(tableName, 0);
                final String name = cell.getSuffix();
                // The result of onSaveForm decides the outcome.
                return mzController.onSaveForm(DetailsActivity.this, name, text, row, clickListener, formView);
            }
            return false;
        }


        @Override
        public void onCellClicked(IndexedCell cell) {

        }


        @Override
        public void onCellViewCreated(Cell cell, View view) {
        }


        @Override
        public void onLabelViewCreated(LayoutCell layoutCell, View view) {
        }


        @Override
        public void onSelectionChanged(CategoryPanelBase view) {
        }


        @Override
        public void onRecordChanged(BasePanelFragment view) {
        }


        @Override
        public boolean isCellEditable(IndexedCell cell) {
            // Answers false for every cell.
            return false;
        }


    };

    /**
     * Adds child-table entries to the title menus; with no child it adds nothing. A single child
     * gets one item named after it. Several children get either one item each, or one "子表列表" item
     * that opens a popup list, depending on isShowChildInTitle.
     */
    protected void readIntentExtras() {
        if (childTables.size() > 0) {
            if (childTables.size() == 1) {
                addTextMenuItem(AppStartup.getDisplayName(childTables.get(0)), new ViewClickListener() {
                    @Override
                    public void onClick_try(View view) {
                        setActionInfo("点击" + AppStartup.getDisplayName(childTables.get(0)));
                        MzLog.logDebug("");
                        // importLayer is tried first with the parent table, the form's first row
                        // and the table's relations. The child is opened only when it returns
                        // false or no map store exists.
                        FileActionListener importData = MapzoneApplication.getInstance().getMapStore();
                        if (importData != null) {
                            if (importData.importLayer(DetailsActivity.this,
                                    tableName,
                                    formView.getForm().getCell(tableName, 0),
                                    DataManager.getInstance().getRelationsByTable(tableName))) {
                                return;
                            }
                        }
                        openChildTable(childTables.get(0));
                    }
                });
            } else {
                if (APPConfiguration.DetailSettings.isShowChildInTitle) {
                    // View ids count up from 6, so three children get ids 6, 7 and 8.
                    int viewId = 6;
                    for (TableDefinition child : childTables) {
                        addMenuItem(new ViewItem(viewId, AppStartup.getDisplayName(child), new ChildTableClickListener(child)));
                        viewId++;
                    }
                } else {
                    addTextMenuItem("子表列表", new ViewClickListener() {
                        @Override
                        public void onClick_try(View view) {
                            setActionInfo("点击子表列表");
                            MzLog.logDebug("");
                            FileActionListener importData = MapzoneApplication.getInstance().getMapStore();
                            if (importData != null) {
                                if (importData.importLayer(DetailsActivity.this,
                                        tableName,
                                        formView.getForm().getCell(tableName, 0),
                                        DataManager.getInstance().getRelationsByTable(tableName))) {
                                    return;
                                }
                            }
                            // The popup lists every child table; picking one calls openChildTable.
                            showChildPopup(view);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows a 240dp square popup centred horizontally under the anchor. Example: a density of 2.0
     * gives a width of 480 px, and for a 100 px anchor offsetX is -(480 - 100) / 2 = -190, so the
     * popup overhangs both sides by 190 px.
     */
    private void showChildPopup(View anchorView) {
        MzLog.logDebug("");
        Context context = anchorView.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        View popupView = createPopupView(context);
        int width = (((int) (240.0f * density)));
        int height = (int) (240.0f * density);
        int offsetX = -((width - anchorView.getWidth()) / 2);
        // Focusable, with a transparent background and outside touches enabled, so a tap outside
        // the popup closes it.
        popupWindow = new PopupWindow(popupView, width, height, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.showAsDropDown(anchorView, offsetX, 0);
    }

    private View createPopupView(Context context) {
        MzLog.logDebug("");
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.popup_tool_layout_sidebar_child, null, false);
        ListView listView = view.findViewById(R.id.gl_tool_sidebar_listview);
        // Rows follow the order of childTables. A click passes the adapter's TableDefinition at
        // that position to openChildTable, which also dismisses this popup.
        listView.setAdapter(new ToolListAdapter(context, childTables));
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> listView, View adapterViews, int position, long itemPosition) {
                TableDefinition tableDefinition = (TableDefinition) listView.getAdapter().getItem(position);
                openChildTable(tableDefinition);
            }
        });
        return view;
    }

    private SidebarChildListFragment createFormFragment(String parentTableName, String childTableName,
                                                        String rightField, String leftValue,
                                                        int layoutId) {
        // Note the argument order: this factory call takes the right field before the left value,
        // while createChildFragment takes them the other way round.
        return SidebarFragmentFactory.getInstance().createSidebarChildListFragment(parentTableName, childTableName,
                rightField, leftValue,
                layoutId
        );
    }


    public void initFormView() {
        // Stops with a toast when the table is not registered, and with a dialog when it has no
        // fields. In both cases formView is already set, but the listener, controller and
        // formHelper are not, which later makes loadChildTables do nothing.
        MzLog.logDebug("");

        ScrollFormView scrollFormView = findViewById(R.id.auto_from_view);

        formView = scrollFormView.getFormView();

        TableDefinition table = DataManager.getInstance().findLayer(tableName);
        if (table == null) {
            Toast.makeText(this, "加载表单失败，表不存在，表名:" + tableName, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<FieldDefinition> fields = table.getFields();
        if (fields == null || fields.isEmpty()) {
            DialogUtils.showDefaultMessageDialog(this, "加载表单失败，" + table.toString() + " 没有注册字段");
            return;
        }

        // The cache key is the table name taken from the definition itself.
        mzController = MapzoneApplication.getInstance().getCacheEntry(table.getTableName());

        // The listener is attached before formHelper builds the form.
        formView.setFormViewListener(formViewListener);
        formHelper = new UniFormHelper(context, tableName, primaryName, primaryKey);
        formHelper.setCheckRule(checkRule);
        formHelper.initFormView(scrollFormView);

        if (mzController != null) {
            // The controller is notified only after the form has been built.
            mzController.onShowDialog(context, tableName, formView);
        }
    }

    public void loadChildTables() {
        // Read-only or failed forms get neither toolbar menus nor child entries, because both
        // early returns skip initMenus.
        if (formHelper == null) {
            return;
        }
        if (isReadOnly()) {
            return;
        }

        childTables = new ArrayList<TableDefinition>();
        // Relations are looked up by the layer's registered table name. The empty list created
        // just before is replaced at once.
        childTables = DataManager.getInstance().getRelatedLayers(DataManager.getInstance().getLayerByName(tableName).getTableName());
        TableDefinition tableInfo = DataManager.getInstance().findLayer(tableName);
        String showChild = tableInfo.getTableInfo().getShowSubTable();
        initMenus(tableInfo);
        // Child entries are added only when the table's show-sub-table setting is non-empty and
        // not "0".
        if (!TextUtils.isEmpty(showChild) && !showChild.equals("0")) {
            readIntentExtras();
        }
    }

    // 打开子表并显示在侧边栏
    public void openChildTable(TableDefinition childTable) {
        // Opens a related child table in the main sidebar. The link key is "<parent>-<child>", and
        // the link's left values are read from the current record; an empty value stops with a
        // message. Otherwise the fragments in the child and third containers are removed, panels
        // are closed, and the link label picks the mode. "0" shows a single-record form and
        // creates the record if none exists, "1" shows a record list, and any other label stops
        // after the removals.
        MzLog.logDebug("");
        TableDefinition tableInfo = DataManager.getInstance().findLayer(tableName);
        LinkRule link = DataManager.getInstance().getRelation(tableInfo.getTableName() + "-" + childTable.getTableName());
        // Dismissed before the value check, so the popup also closes when the link has no value.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        String leftValue = link.leftValues(formHelper.getDataRow());
        if (TextUtils.isEmpty(leftValue)) {
            DialogUtils.getInstance().showSingleButtonDialog(this, getResources().getString(R.string.app_name), "主子表关联字段[" + link.leftColumns() + "]的值为空,无法打开子表");
        } else {
            List<Fragment> list = new ArrayList<>();
            Fragment info = getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
            Fragment infoChild = getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);

            if (info != null) {
                // The removals use commitAllowingStateLoss, so they do not fail when the activity
                // state has already been saved.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(info);
                fragmentTransaction.commitAllowingStateLoss();
            }

            if (infoChild != null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(infoChild);
                fragmentTransaction.commitAllowingStateLoss();
            }

            list.clear();
            PanelManager.closePanel();

            if (link.getLabel().equals("0")) {

                // 判断右子表一条数据都没有，那么自动添加一条
                String[] rightCols = link.rightColumns().split(",");
                // Values are split on commas and paired with the right columns by position, so
                // leftValue needs at least as many parts as rightColumns.
                String[] leftValues = leftValue.split(",");

                // Example: rightColumns "pid,code" with leftValue "12,A'B" builds pid='12' and
                // code='A''B'. Single quotes are doubled inside each literal, and " and " joins
                // every pair except the last.
                String expression = "";
                for (int i = 0; i < rightCols.length; i++) {
                    if (i == rightCols.length - 1) {
                        expression += rightCols[i] + "=" + "'" + leftValues[i].replace("'", "''") + "'";
                    } else {
                        expression += rightCols[i] + "=" + "'" + leftValues[i].replace("'", "''") + "'" + " and ";
                    }
                }

                DataRowSet rows = childTable.queryWhere("*", expression);
                // A new row is created only when the query returns null or no rows; an existing
                // row is shown as it is.
                if (rows == null || rows.getRowCount() == 0) {
                    // 如果没有一条记录，那么自动添加一条,添加字段值
                    DataRow row = new DataRow(childTable.getName());
                    // mzguid gets a fresh random UUID only when the child table defines that
                    // field.
                    if (childTable.getField("mzguid") != null) {
                        row.setValue("mzguid", UUID.randomUUID().toString());
                    }

                    // The key columns are copied from the parent values, so the new row matches
                    // the expression built above.
                    for (int i = 0; i < rightCols.length; i++) {
                        row.setValue(rightCols[i], leftValues[i]);
                    }

                    // Applying the rule checker is optional and skipped when none is registered.
                    RuleChecker ruleChecker = RecordManager.getInstance().getRuleChecker();
                    if (ruleChecker != null) {
                        ruleChecker.applyRule(row);
                    }

                    List<DataRow> dataRows = new ArrayList<>();
                    dataRows.add(row);
                    MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
                    // The attribute filler runs before the calculated filler. The row is then
                    // saved before the fragment is opened.
                    mapLayerAdapter.autoFill(mapControl, childTable, dataRows);
                    mapLayerHelper.autoFill(mapControl, childTable, dataRows);

                    dataRows.get(0).save();
                }

                // The single-record form replaces whatever the main sidebar container holds.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fl_layout_sidebar_form, createChildFragment(tableName, childTable.getName(),
                        leftValue, link.rightColumns(), R.id.fl_layout_sidebar_form));
                fragmentTransaction.commit();

            } else if (link.getLabel().equals("1")) {
                PanelManager.closePanel();

                // The list fragment receives the right columns and then the left value.
                SidebarChildListFragment sidebarChildListFragment = createFormFragment(tableName,
                        childTable.getName(),
                        link.rightColumns(), leftValue,
                        R.id.fl_layout_sidebar_form);
                // The child list's editable flag is the opposite of the form's read-only state.
                sidebarChildListFragment.setChildEditable(!formView.isReadOnly());

                // This replacement uses a plain commit, unlike the removals above.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fl_layout_sidebar_form, sidebarChildListFragment);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Title-menu action for one child when isShowChildInTitle is set. It follows the same rule as
     * the single-child item: the import hook first, then openChildTable.
     */
    private class ChildTableClickListener extends ViewClickListener {

        private TableDefinition childTable;

        public ChildTableClickListener(TableDefinition childTable) {
            super();
            this.childTable = childTable;
        }

        @Override
        public void onClick_try(View v) {

            // A true result from importLayer means the child table is not opened.
            FileActionListener actionListener = MapzoneApplication.getInstance().getMapStore();
            if (actionListener != null) {
                if (actionListener.importLayer(DetailsActivity.this,
                        tableName, formView.getForm().getCell(tableName, 0),
                        DataManager.getInstance().getRelationsByTable(tableName))) {
                    return;
                }
            }

            openChildTable(childTable);

        }
    }

    /**
     * Builds the toolbar. The table's toolbox config is used when it is non-empty; otherwise
     * default tools are added in a fixed order according to the DetailSettings flags. Developer
     * menus whose names are not yet present are appended. The full list goes to
     * notifyFragmentMenus; then up to three labels are shown directly and the rest go under "更多".
     */
    public void initMenus(TableDefinition layer) {
        List<String> systemMenuList = layer.getTableInfo().getToolboxConfig();
        if (systemMenuList == null || systemMenuList.size() == 0) {
            systemMenuList = new ArrayList<>();
            if (APPConfiguration.DetailSettings.isShowCamera) {
                systemMenuList.add("拍照");
            }
            if (APPConfiguration.DetailSettings.isShowPhotos) {
                systemMenuList.add("浏览照片");
            }
            if (APPConfiguration.DetailSettings.isShowDataCheck) {
                systemMenuList.add("数据检查");
            }
            if (APPConfiguration.DetailSettings.isShowGetAreaLength) {
                systemMenuList.add("获取面积");
            }
            if (APPConfiguration.DetailSettings.isShowGetCoordinate) {
                systemMenuList.add("获取坐标");
            }
            if (APPConfiguration.DetailSettings.isShowDetailAutoFillFields) {
                systemMenuList.add("自动填写");
            }
            if (APPConfiguration.DetailSettings.isShowDetailTreeMeasuring) {
                systemMenuList.add("树高测量");
            }
        }

        DetailsMenuOptions options = APPConfiguration.DetailSettings.detailsMenuOptions;
        if (options != null) {
            List<DetailsMenusBean> menusBeans = options.getDetailsMenusBeanList();
            for (DetailsMenusBean menusBean : menusBeans) {
                if (!systemMenuList.contains(menusBean.getMenuName())) {
                    //将开发者配置的菜单添加到系统 显示
                    systemMenuList.add(menusBean.getMenuName());
                }
            }
        }

        int screenSmall = ScreenAdapter.getSmallestWidth(this);
        notifyFragmentMenus(systemMenuList);
        int showItem = 3;
        // On screens whose smallest width is at or below baseDensityDpi, no label is shown
        // directly and every label goes under "更多".
        if (screenSmall <= ScreenAdapter.baseDensityDpi) {
            showItem = 0;
        }
        // 超出直接显示数量的菜单收进“更多”
        if (systemMenuList.size() > showItem) {
            final ArrayList<String> labels = new ArrayList<>();
            final ArrayList<Integer> icons = new ArrayList<>();
            // Example: five labels on a wide screen put indexes 3 and 4, with their icons, under
            // "更多" and show indexes 0 to 2 directly. On a small screen all five go under "更多".
            for (int i = showItem; i < systemMenuList.size(); i++) {
                labels.add(systemMenuList.get(i));
                Integer icon = loadTableInfo(systemMenuList.get(i));
                icons.add(icon);
            }

            // "更多" is added before the direct items.
            addTextMenuItem("更多", new ViewClickListener() {
                @Override
                public void onClick_try(final View view) throws Exception {
                    showActionMenu(view, icons, labels);
                }
            });

        }

        // Clamp for short lists: two labels on a wide screen are both shown directly, and no "更多"
        // item is added.
        if (systemMenuList.size() < showItem) {
            showItem = systemMenuList.size();
        }
        for (int i = 0; i < showItem; i++) {
            final int position = i;
            addTextMenuItem(systemMenuList.get(i), new ViewClickListener() {
                @Override
                public void onClick_try(View view) throws Exception {
                    // Dispatch uses the clicked view's text rather than the position; the position
                    // is passed on only to developer menus.
                    onMenuItemClick(((TextView) view).getText().toString(), view, position);
                }
            });
        }
    }

    /**
     * Null until loadChildTables assigns it, which never happens for read-only forms or forms that
     * failed to load.
     */
    private ArrayList<TableDefinition> childTables;

    private DetailsSidebarFormFragment createChildFragment(String parentTableName, String childTableName,
                                                           String leftValue,
                                                           String rightField,
                                                           int layoutId) {
        return SidebarFragmentFactory.getInstance().createDetailsSidebarFormFragment(parentTableName,
                childTableName,
                leftValue, rightField,
                layoutId);
    }

    protected void notifyFragmentMenus(List<String> systemMenuList) {
        // Hands the complete label list, including the labels under "更多", to the table's
        // ToolHandler when one is registered.
        ToolHandler toolHandler = ToolManager.getInstance().getTool(tableName);
        if (toolHandler != null) {
            toolHandler.setButtons(tableName, systemMenuList, null);
        }
    }

    protected void onMenuItemClick(String str, View view, int position) {
        // Built-in labels run the inherited tools. Any other label goes to the developer menu
        // options together with the view and position, and does nothing when no options are
        // configured.
        switch (str) {
            case "拍照":
                takePhoto();
                break;
            case "浏览照片":
                openPhotos();
                break;
            case "数据检查":
                // The data check is limited to the shown record by the filter from getWhereClause.
                String whereClause = getWhereClause();
                runDataCheck(this, tableName, whereClause);
                break;
            case "获取面积":
                showAreaDialog(getFormView(), tableName);
                break;
            case "获取坐标":
                fetchCoordinates(getFormView(), tableName, getWhereClause());
                break;
            case "自动填写":
                autoFillFields(getFormView(), tableName);
                break;
            case "树高测量":
                startActivity(SGMeasureActivity.class);
                break;
            default:
                DetailsMenuOptions options = APPConfiguration.DetailSettings.detailsMenuOptions;
                if (options != null) {
                    options.doMenusOption(context, str, view, position);
                }
                break;
        }
    }

    /**
     * Empty hook called for every cell text change before the controller is consulted; subclasses
     * can override it.
     */
    protected void onFieldValueChanged(Cell cell, String text) {
    }

}
