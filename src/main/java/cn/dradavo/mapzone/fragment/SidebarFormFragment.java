/*
 * Shows one record of a map data table as a form inside one of three nested sidebar containers of
 * the host main activity, with up to three tool buttons, a "more" popup, a child-table button and
 * a full-screen option. A fragment is set up through newInstance with a table name, a
 * comma-separated key and its container id, before createView builds the views. bindFormView turns
 * the key into a where clause, loads the cached or built form layout and reads the record, its
 * mzguid and the related child tables. Opening a child table or going back edits the activity's
 * parent-table stack and moves fragments between the containers. When a per-table ToolHandler is
 * registered, it can take over clicks, back, tool access, buttons and icons before the built-in
 * behaviour runs.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseDetailsActivity;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.adapter.ToolGridAdapter;
import cn.dradavo.mapzone.adapter.ToolListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.DetailsMenusBean;
import cn.dradavo.mapzone.bean.ParentTableBean;
import cn.dradavo.mapzone.callback.RuleChecker;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.fragment.update.ToolHandler;
import cn.dradavo.mapzone.fragment.update.ToolManager;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.helper2.RecordManager;
import cn.dradavo.mapzone.template.FormActionHandler;
import cn.dradavo.mapzone.template.FormListener;
import cn.dradavo.mapzone.ui.FileActionListener;

import com.draderio.panel.PanelManager;
import com.draderio.grid.cell.Cell;
import com.draderio.grid.cell.CellTable;
import com.draderio.grid.cell.IndexedCell;
import com.draderio.grid.cell.LayoutCell;
import com.draderio.celledit.CategoryPanelBase;
import com.draderio.strings.BasePanelFragment;
import com.draderio.sheet.parse.GridLayoutBuilder;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LinkRule;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.mzform.view.ScrollFormView;
import com.draderio.mapzone.mzform.view.UniFormView;
import com.draderio.mapzone.uniform.view.UniFormCallback;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.attribute.autofill.AttributeAutoFiller;
import app.attribute.autofill.CalculatedFieldFiller;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class SidebarFormFragment extends BaseFragment {
    /**
     * Name of the key field, or several names joined by commas for a compound key; replaced by the
     * layer's uid field in setTableName, and matched by position with primaryKeyValue.
     */
    protected String primaryName = "PK_UID";
    /**
     * Key value of the shown record, comma-separated in the same order as primaryName when the key
     * has several fields.
     */
    protected String primaryKeyValue;
    protected String tableName;
    /**
     * Holds the id of the sidebar container the fragment was placed in (compared against R.id
     * values), not a layout resource; it decides where child forms and lists are put and what back
     * removes.
     */
    protected int layoutResId;
    protected String title;
    protected TextView titleView;
    /**
     * Form layout cached per table; bindFormView builds it only while null, and showRecord clears
     * it when the table changes so the next bind builds a fresh one.
     */
    protected CellTable formInfo;
    /**
     * Row 0 of the shown table, read when the form is bound; its fields supply the link values
     * used to open child tables.
     */
    protected DataRow currentRecord;
    protected String mzGuid;
    protected UniFormView formView;
    protected View childTableButton;
    protected TextView childTableNameView;
    private BaseMainActivity mainActivity;
    /**
     * Tables related to this one, refreshed on every bind; their count decides whether the
     * child-table button opens the only child directly or shows a list.
     */
    protected ArrayList<TableDefinition> childTables;
    private PopupWindow gridPopup;
    private PopupWindow listPopup;
    /**
     * One row per fixed tool button, holding the button container, its image view and its text
     * view in that order.
     */
    private View[][] toolViews = new View[3][3];
    private View rootView;
    private FormActionHandler formHelper;
    private AttributeAutoFiller attachmentHelper;
    private CalculatedFieldFiller relationHelper;

    /**
     * Must run after tableName, primaryKeyValue and layoutResId are set, since the title, the form
     * binding and the tool setup all read them; the form is bound before the tool bar is filled.
     */
    private void initView(View view) {
        titleView = view.findViewById(R.id.tv_title_sidebar_form);
        View fullScreenButton = view.findViewById(R.id.fl_button_full_screen_sidebar_form);
        View closeButton = view.findViewById(R.id.fl_button_back_sidebar_form);
        closeButton.setOnClickListener(toolClickListener);
        childTableButton = view.findViewById(R.id.fl_button_child_table_sidebar_form);
        childTableButton.setOnClickListener(toolClickListener);
        childTableNameView = view.findViewById(R.id.fl_button_child_table_name);
        titleView.setText(title);
        initFormView(view);
        initTitleButton(fullScreenButton);
        setupToolViews(view);
    }

    /**
     * Shared click handler for the title-bar buttons and the "more" button. The table's
     * ToolHandler gets the first chance: when attach returns true the click counts as handled and
     * none of the default actions run.
     */
    private ViewClickListener toolClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int viewId = v.getId();
            ToolHandler toolEntry = ToolManager.getInstance().getTool(tableName);
            if (toolEntry != null && toolEntry.attach(tableName, v)) {
                return;
            }

            if (viewId == R.id.fl_button_full_screen_sidebar_form) {
                setActionInfo("全屏显示");
                openFullScreen();
            } else if (viewId == R.id.fl_button_back_sidebar_form) {
                // The open panel is dismissed before navigating back so it does not stay over the
                // form being removed.
                setActionInfo("返回");
                PanelManager.dismissPanel();
                handleBack();
            } else if (viewId == R.id.fl_button_child_table_sidebar_form) {
                onChildTableClick(v);
            } else if (viewId == R.id.fl_button_tools_sidebar_form_more) {
                // The map store may open the record as a file instead; the tool popup only appears
                // when there is no store or it declines.
                FileActionListener mapStore = MapzoneApplication.getInstance().getMapStore();
                if (mapStore != null && mapStore.openFile(mainActivity, tableName, mzGuid)) {
                    return;
                }
                showMoreToolsPopup(v);
            }
        }
    };

    /**
     * Goes back one level unless the table's ToolHandler intercepts it by returning true.
     */
    private void handleBack() {
        ToolHandler toolEntry = ToolManager.getInstance().getTool(tableName);
        if (toolEntry != null && toolEntry.interceptBack(getActivity(), tableName)) {
            return;
        }
        backToParentTable();
    }

    /**
     * Opens the record in a full-screen details activity chosen for the table by configuration,
     * handing it the table name, key value and key field name, with request code 117.
     */
    private void openFullScreen() {
        Intent intent = new Intent(getActivity(), APPConfiguration.DetailSettings.getActivityClass(tableName));
        Bundle args = new Bundle();
        args.putString("tableName", tableName);
        args.putString("PRIMARY_KEY", primaryKeyValue);
        args.putString("PRIMARY_NAME", primaryName);
        intent.putExtras(args);
        startActivityForResult(intent, 117);
    }

    public void setPrimaryKeyValue(String primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /**
     * Sets the title to the table name first, so a table with no registered layer still gets a
     * title. A registered layer replaces the key field name with its uid field and the title with
     * its string form. newInstance calls setPrimaryName afterwards, so an explicit key name passed
     * there wins over the uid field.
     */
    public void setTableName(String tableName) {
        MzLog.logDebug("");
        this.tableName = tableName;
        this.title = tableName;
        TableDefinition loader = DataManager.getInstance().findLayer(tableName);
        if (loader != null) {
            this.primaryName = loader.getUidField();
            this.title = loader.toString();
        }
    }

    protected int getLayoutResId() {
        return R.layout.fragment_sidebar_form_layout;
    }

    /**
     * Gives the name under which a stored form layout is looked up. With a rule checker, the name
     * comes from formatting a rule message over the current record, with the default passed as
     * fallback; an empty result also falls back. Example: table "parcel" without a rule checker
     * gives "parcel-side".
     */
    protected String getFormTitle() {
        RuleChecker rule = RecordManager.getInstance().getRuleChecker();
        if (rule != null) {
            TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
            // Row 0 of this query is the record matched by the full key; the rule message is built
            // from it.
            DataRowSet dataFromTableName = table.queryWhere("*", buildWhereClause());
            String name = rule.formatRuleMessage(dataFromTableName.getRow(0), tableName, tableName + "-side");
            if (TextUtils.isEmpty(name)) {
                name = tableName + "-side";
                return name;
            } else {
                return name;
            }
        } else {
            return tableName + "-side";
        }
    }

    /**
     * Builds an SQL condition matching every key field to its value. Example: primaryName "A,B"
     * and primaryKeyValue "1,O'K" give "A='1' and B='O''K'"; single quotes are doubled so they
     * stay inside the literal. It expects at least as many comma-separated values as key field
     * names.
     */
    public String buildWhereClause() {
        // A one-element array, because the anonymous task can only capture effectively final
        // locals; the returned value is whatever the task has written by the time its construction
        // returns, and stays empty otherwise.
        final String[] whereClause = {""};
        new ImmediateTask(getContext()) {
            @Override
            public void performTask(Context context) throws Exception {
                MzLog.logDebug("");
                String[] primaryNames = primaryName.split(",");
                String[] primaryValues = primaryKeyValue.split(",");
                for (int i = 0; i < primaryNames.length; i++) {
                    String value = primaryValues[i].replace("'", "''");
                    // The last pair gets no trailing " and ", so n fields produce n-1 separators.
                    if (i == primaryNames.length - 1) {
                        whereClause[0] += primaryNames[i] + "=" + "\'" + value + "\'";
                    } else {
                        whereClause[0] += primaryNames[i] + "=" + "\'" + value + "\'" + " and ";
                    }
                }
            }
        };
        return whereClause[0];
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Rebinds the current record into the existing layout and reloads the cell values; the layout
     * itself is kept because formInfo is not cleared.
     */
    public void refreshForm() {
        bindFormView(formView);
        formView.reloadCells();
    }

    /**
     * Starts the camera for this record, passing the guid-or-key record key, the table name and
     * the bound record.
     */
    public void takePhoto() {
        new ImmediateTask(getActivity()) {
            @Override
            public void performTask(Context context) throws Exception {
                setActionInfo("拍照");
                MapToolHelper.startCameraPhotoWithRequest(getActivity(), getRecordKey(), tableName, currentRecord);
            }
        };
    }

    /**
     * Prefers the record's mzguid and falls back to the key value when the guid is empty or null.
     */
    private String getRecordKey() {
        return TextUtils.isEmpty(mzGuid) ? primaryKeyValue : mzGuid;
    }

    /**
     * Runs a tool by its display name. A ToolHandler that returns true from checkAccess has
     * handled the request, and the built-in action is skipped. Names outside the six built-in ones
     * leave actionType at -1, which matches no case, so nothing happens.
     */
    protected void onToolSelected(String toolName) {
        ToolHandler toolEntry = ToolManager.getInstance().getTool(tableName);
        if (toolEntry != null && toolEntry.checkAccess(getActivity(), tableName, toolName)) {
            return;
        }
        int actionType = -1;
        // The name is first mapped to an index, and the second switch runs the matching action;
        // the six cases line up one to one with the names here and in getToolIconRes.
        switch (toolName) {
            case "拍照":
                actionType = 0;
                break;
            case "浏览照片":
                actionType = 1;
                break;
            case "数据检查":
                actionType = 2;
                break;
            case "获取面积":
                actionType = 3;
                break;
            case "获取坐标":
                actionType = 4;
                break;
            case "自动填写":
                actionType = 5;
                break;
            default:
                break;
        }
        switch (actionType) {
            case 0:
                takePhoto();
                break;
            case 1:
                // Two ways to show photos. When the application is not ready, the photo grid opens
                // directly, unless the PHOTOWALLISOPEN setting says the photo wall is already
                // open, in which case a message is shown instead.
                if (!MapzoneApplication.getInstance().isAppReady()) {
                    if (MapSettings.getInstanceNoContext().getBooleanSettingOrDefault("PHOTOWALLISOPEN", false)) {
                        DialogUtils.showMessageDialog(getActivity(), "照片墙已经打开。");
                    } else {
                        new ImmediateTask(getActivity()) {
                            @Override
                            public void performTask(Context context) throws Exception {
                                setActionInfo("浏览照片");
                                MapToolHelper.openPhotoGridForTable(getActivity(), tableName, getRecordKey());
                            }
                        };
                    }
                } else {
                    // When the application is ready, the photo wall tool reads its target from
                    // settings, so the record guid, the table name and the display type are saved
                    // before it starts.
                    MapSettings.getInstanceNoContext().saveString("mzguid_by_show_photowall", mzGuid);
                    MapSettings.getInstanceNoContext().saveString("tablename_by_show_photowall", tableName);
                    MapSettings.getInstanceNoContext().saveString("PHOTOWALLTYPE", "ONLY");
                    MapToolHelper.startPhotoWallTool(mainActivity);
                }
                break;
            case 2:
                new ImmediateTask(getActivity()) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        setActionInfo("数据检查");
                        // Data check runs over the same where clause used to load the form, so
                        // only this record is checked.
                        String whereClause = buildWhereClause();
                        BaseDetailsActivity.runDataCheck(getActivity(), tableName, whereClause);
                    }
                };
                break;
            case 3:
                new ImmediateTask(getActivity()) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        setActionInfo("获取面积");
                        BaseDetailsActivity.showAreaDialog(formView, tableName);
                    }
                };
                break;
            case 4:
                new ImmediateTask(getActivity()) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        setActionInfo("获取坐标");
                        // Coordinates are fetched for the record matched by the key; the area tool
                        // above needs only the form view and the table name.
                        BaseDetailsActivity.fetchCoordinates(formView, tableName, buildWhereClause());
                    }
                };
                break;
            case 5:
                new ImmediateTask(getActivity()) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        setActionInfo("自动填写");
                        BaseDetailsActivity.autoFillFields(formView, tableName);
                    }
                };
                break;
        }
    }

    /**
     * Goes back one level. The fragment first removes every form nested after its own container:
     * from the main container it clears both the child and the third containers, from the child
     * container only the third. It then trims the parent stack and either shows the nearest parent
     * again or removes itself.
     */
    public void backToParentTable() {
        MzLog.logDebug("");
        List<ParentTableBean> updatedParentTables = new ArrayList<>();
        Fragment thirdFragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
        Fragment fourthFragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);

        // Each removal is its own committed transaction; nothing is removed when this fragment
        // sits in the third container, since nothing is nested after it.
        if (layoutResId == R.id.fl_layout_sidebar_form) {
            if (thirdFragment != null) {
                FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                transaction.remove(thirdFragment);
                transaction.commit();
            }
            if (fourthFragment != null) {
                FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                transaction.remove(fourthFragment);
                transaction.commit();
            }
        } else if (layoutResId == R.id.fl_layout_sidebar_form_child) {
            if (fourthFragment != null) {
                FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                transaction.remove(fourthFragment);
                transaction.commit();
            }
        }

        // Keep only the parent entries above this table
        for (ParentTableBean next : mainActivity.getParentTables()) {
            if (next.getParentTableName().equals(tableName)) {
                break;
            }
            updatedParentTables.add(next);
        }

        mainActivity.getParentTables().clear();
        mainActivity.getParentTables().addAll(updatedParentTables);
        PanelManager.closePanel();

        // Only a form in the main container brings back a parent, namely the first stack entry, by
        // replacing itself; in the other containers, or with an empty stack, it just removes
        // itself.
        if (layoutResId == R.id.fl_layout_sidebar_form && mainActivity.getParentTables().size() > 0) {
            ParentTableBean parentTable = mainActivity.getParentTables().get(0);
            FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_layout_sidebar_form, createFragment(parentTable.getParentTableName(), parentTable.getParentPrimaryKeyValue(), parentTable.getParentPrimaryKeyFieldName(), R.id.fl_layout_sidebar_form));
            transaction.commitAllowingStateLoss();
        } else {
            FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }

    /**
     * Builds a list fragment of child records filtered by the link field and value, destined for
     * the given container.
     */
    private SidebarFormChildListFragment createChildFragment(String table, String field, String value, int containerId) {
        return FragmentRouter.getInstance().createFeatureFragment(table, field, value, containerId);
    }

    /**
     * Builds the content of the child-table popup: a list of the related tables, where tapping one
     * opens it as a child.
     */
    private View createToolPopupView(Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.popup_tool_layout_sidebar_child, null, false);
        ListView gridView = layout.findViewById(R.id.gl_tool_sidebar_listview);
        gridView.setAdapter(new ToolListAdapter(context, childTables));
        gridView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View v, int position, long id) {
                TableDefinition model = (TableDefinition) parent.getAdapter().getItem(position);
                openChildTable(model);
            }
        });
        return layout;
    }

    /**
     * Gives the map store the chance to take over through importLayer, passing the table, the
     * current form row and the table's relations. Otherwise a single related table opens right
     * away and several show a list popup anchored at the button.
     */
    public void onChildTableClick(View v) {
        MapzoneApplication app = MapzoneApplication.getInstance();
        FileActionListener mapStore = app.getMapStore();
        if (mapStore != null && mapStore.importLayer(mainActivity, tableName, getCurrentForm(), DataManager.getInstance().getRelationsByTable(tableName))) {
            return;
        }

        if (childTables.size() == 1) {
            openChildTable(childTables.get(0));
        } else {
            showToolsPopup(v);
        }
    }

    /**
     * Each container has its own keyboard layout id and supplies the parent view for the form's
     * panels. Any other container id leaves the panel parent null. The form is bound before the
     * listener is attached.
     */
    protected void initFormView(View view) {
        formView = ((ScrollFormView) view.findViewById(R.id.auto_from_view)).getFormView();
        FrameLayout panelParent = null;
        if (layoutResId == R.id.fl_layout_sidebar_form_child) {
            panelParent = getActivity().findViewById(R.id.fl_layout_sidebar_form_child);
            formView.setKeyboardShowLayoutId(R.dimen.layout_id_middle_fragmet);
        } else if (layoutResId == R.id.fl_layout_sidebar_form) {
            panelParent = getActivity().findViewById(R.id.fl_layout_sidebar_form);
            formView.setKeyboardShowLayoutId(R.dimen.layout_id_lef_fragmet);
        } else if (layoutResId == R.id.fl_layout_sidebar_form_third) {
            panelParent = getActivity().findViewById(R.id.fl_layout_sidebar_form_third);
            formView.setKeyboardShowLayoutId(R.dimen.layout_id_right_fragmet);
        }
        formView.setPanelParentView(panelParent);
        bindFormView(formView);
        formView.setFormViewListener(formViewListener);
    }

    /**
     * Opens a related table for the current record. The relation is looked up by the id
     * "parent-child" built from both table names. Its left columns read the link value from
     * currentRecord, and an empty value stops with a dialog. Otherwise deeper containers are
     * cleared and the stack trimmed as in backToParentTable. The relation label then picks a
     * single-record form ("0") or a record list ("1"); any other label changes nothing more after
     * the cleanup.
     */
    public void openChildTable(TableDefinition childTable) {
        MzLog.logDebug("");
        TableDefinition parentTable = DataManager.getInstance().findLayer(tableName);
        String relationId = parentTable.getTableName() + "-" + childTable.getTableName();
        final LinkRule relation = DataManager.getInstance().getRelation(relationId);
        // The child list popup is closed first so it does not stay open over the form that
        // replaces it.
        if (listPopup != null && listPopup.isShowing()) {
            listPopup.dismiss();
        }
        final String primaryValue = relation.leftValues(currentRecord);
        if (TextUtils.isEmpty(primaryValue)) {
            DialogUtils.getInstance();
            DialogUtils.showSingleButtonDialog(getContext(), getResources().getString(R.string.app_name), "主子表关联字段[" + relation.leftColumns() + "]的值为空,无法打开子表");
        } else {
            List<ParentTableBean> updatedParentTables = new ArrayList<>();
            Fragment thirdFragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
            Fragment fourthFragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_third);
            if (layoutResId == R.id.fl_layout_sidebar_form) {
                if (thirdFragment != null) {
                    FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                    transaction.remove(thirdFragment);
                    transaction.commit();
                }
                if (fourthFragment != null) {
                    FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                    transaction.remove(fourthFragment);
                    transaction.commit();
                }
            } else if (layoutResId == R.id.fl_layout_sidebar_form_child) {
                if (fourthFragment != null) {
                    FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                    transaction.remove(fourthFragment);
                    transaction.commit();
                }
            }
            for (ParentTableBean next : mainActivity.getParentTables()) {
                if (next.getParentTableName().equals(tableName)) {
                    break;
                }
                updatedParentTables.add(next);
            }
            mainActivity.getParentTables().clear();
            mainActivity.getParentTables().addAll(updatedParentTables);
            PanelManager.closePanel();
            // "0": the child is shown as a single record form, "1": as a record list
            if (relation.getLabel().equals("0")) {
                // This table is pushed onto the parent stack with type 0 so that back can find and
                // reopen it.
                mainActivity.getParentTables().add(new ParentTableBean(primaryName, primaryKeyValue, tableName, 0));
                // The relation's right columns are the child's link fields, and each takes the
                // parent value at the same position; the condition is built with doubled quotes as
                // in buildWhereClause.
                String[] searchFields = relation.rightColumns().split(",");
                String[] searchValues = primaryValue.split(",");
                String whereClause = "";
                for (int i = 0; i < searchFields.length; i++) {
                    String value = searchValues[i].replace("'", "''");
                    if (i == searchFields.length - 1) {
                        whereClause += searchFields[i] + "=" + "\'" + value + "\'";
                    } else {
                        whereClause += searchFields[i] + "=" + "\'" + value + "\'" + " and ";
                    }
                }
                DataRowSet queryResult = childTable.queryWhere("*", whereClause);
                if (queryResult == null || queryResult.getRowCount() == 0) {
                    // No child record yet: create one linked to the parent
                    DataRow newRow = new DataRow(childTable.getName());
                    // A guid is set only when the child table has an mzguid field. The link fields
                    // receive the raw values, not the quote-escaped ones used in the query.
                    if (childTable.getField("mzguid") != null) {
                        newRow.setValue("mzguid", UUID.randomUUID().toString());
                    }
                    for (int i = 0; i < searchFields.length; i++) {
                        newRow.setValue(searchFields[i], searchValues[i]);
                    }
                    // The rule checker and both auto-fillers get the new row before its single
                    // save, so their values are stored with it.
                    RuleChecker ruleChecker = RecordManager.getInstance().getRuleChecker();
                    if (ruleChecker != null) {
                        ruleChecker.applyRule(newRow);
                    }
                    List<DataRow> rowsList = new ArrayList<>();
                    rowsList.add(newRow);
                    MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
                    attachmentHelper.autoFill(mapControl, childTable, rowsList);
                    relationHelper.autoFill(mapControl, childTable, rowsList);
                    rowsList.get(0).save();
                }
                // From the main container, a stack of exactly two puts the child form in the child
                // container next to this one. Any other stack size replaces this form in the main
                // container. From the child or third container, the child form goes into the third
                // container.
                if (layoutResId == R.id.fl_layout_sidebar_form && mainActivity.getParentTables().size() == 2) {
                    FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_layout_sidebar_form_child, createFragment(childTable.getName(), primaryValue, relation.rightColumns(), R.id.fl_layout_sidebar_form_child));
                    transaction.commitAllowingStateLoss();
                } else if (layoutResId == R.id.fl_layout_sidebar_form) {
                    FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                    transaction.remove(this);
                    transaction.commit();
                    FragmentTransaction transaction2 = mainActivity.getSupportFragmentManager().beginTransaction();
                    transaction2.replace(R.id.fl_layout_sidebar_form, createFragment(childTable.getName(), primaryValue, relation.rightColumns(), R.id.fl_layout_sidebar_form));
                    transaction2.commitAllowingStateLoss();
                } else {
                    FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_layout_sidebar_form_third, createFragment(childTable.getName(), primaryValue, relation.rightColumns(), R.id.fl_layout_sidebar_form_third));
                    transaction.commitAllowingStateLoss();
                }
            } else if (relation.getLabel().equals("1")) {
                // Pushes this table with type 1. From the main container, a stack of exactly one
                // swaps this form for the list in the main container, and a larger stack puts the
                // list in the child container beside it. From any other container, this form is
                // removed and the list goes into the child container.
                mainActivity.getParentTables().add(new ParentTableBean(primaryName, primaryKeyValue, tableName, 1));
                PanelManager.closePanel();
                if (layoutResId == R.id.fl_layout_sidebar_form && mainActivity.getParentTables().size() == 1) {
                    SidebarFormChildListFragment childFragment = createChildFragment(childTable.getName(), relation.rightColumns(), primaryValue, R.id.fl_layout_sidebar_form);
                    FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                    transaction.remove(this);
                    transaction.commit();
                    FragmentTransaction transaction2 = mainActivity.getSupportFragmentManager().beginTransaction();
                    transaction2.replace(R.id.fl_layout_sidebar_form, childFragment);
                    transaction2.commitAllowingStateLoss();
                } else if (layoutResId == R.id.fl_layout_sidebar_form) {
                    SidebarFormChildListFragment childFragment = createChildFragment(childTable.getName(), relation.rightColumns(), primaryValue, R.id.fl_layout_sidebar_form_child);
                    FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fl_layout_sidebar_form_child, childFragment);
                    transaction.commitAllowingStateLoss();
                } else {
                    SidebarFormChildListFragment childFragment = createChildFragment(childTable.getName(), relation.rightColumns(), primaryValue, R.id.fl_layout_sidebar_form_child);
                    FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
                    transaction.remove(this);
                    transaction.commit();
                    FragmentTransaction transaction2 = mainActivity.getSupportFragmentManager().beginTransaction();
                    transaction2.replace(R.id.fl_layout_sidebar_form_child, childFragment);
                    transaction2.commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Builds the form fragment for another table record through the router, keyed by table, key
     * value and key field, for the given container.
     */
    private Fragment createFragment(String table, String primaryValue, String primaryField, int containerId) {
        return FragmentRouter.getInstance().createSidebarFragmentWithTitle(table, primaryValue, primaryField, containerId);
    }

    /**
     * Builds the "more" popup grid. It uses the table's toolbox config, or the default tool list
     * from the per-tool switches when the config is missing or empty, and lets the ToolHandler
     * adjust the buttons. The toolViews array it passes is the one filled by setupToolViews.
     */
    private View createMoreToolView(Context context) {
        View layout = LayoutInflater.from(context).inflate(R.layout.popup_tool_layout_sidebar_form, null, false);
        GridView gridView = layout.findViewById(R.id.gl_tool_sidebar_form);
        TableDefinition tableLoader = DataManager.getInstance().getLayerByName(tableName);
        List<String> toolNames = tableLoader.getTableInfo().getToolboxConfig();

        if (toolNames == null || toolNames.size() == 0) {
            toolNames = new ArrayList<>();
            if (APPConfiguration.DetailSettings.isShowCamera) {
                toolNames.add("拍照");
            }
            if (APPConfiguration.DetailSettings.isShowPhotos) {
                toolNames.add("浏览照片");
            }
            if (APPConfiguration.DetailSettings.isShowDataCheck) {
                toolNames.add("数据检查");
            }
            if (APPConfiguration.DetailSettings.isShowGetAreaLength) {
                toolNames.add("获取面积");
            }
            if (APPConfiguration.DetailSettings.isShowGetCoordinate) {
                toolNames.add("获取坐标");
            }
            if (APPConfiguration.DetailSettings.isShowDetailAutoFillFields) {
                toolNames.add("自动填写");
            }
        }

        updateToolViews(toolNames, toolViews);
        // The first three tools already have their own buttons
        List<DetailsMenusBean> tools = new ArrayList<>();
        // Example: five tool names put the fourth and fifth into the grid, because the first three
        // already have their own buttons; three or fewer leave the grid empty.
        for (int i = 3; i < toolNames.size(); i++) {
            String toolName = toolNames.get(i);
            int iconResId = getToolIconRes(toolName);
            tools.add(new DetailsMenusBean(1, toolName, iconResId));
        }
        gridView.setAdapter(new ToolGridAdapter(context, tools));
        gridView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View v, int position, long id) {
                DetailsMenusBean item = (DetailsMenusBean) parent.getAdapter().getItem(position);
                // Items reporting isEmpty are ignored; a real tool runs first and the popup is
                // dismissed afterwards.
                if (item.isEmpty()) {
                    return;
                }
                onToolSelected(item.getMenuName());
                gridPopup.dismiss();
            }
        });
        return layout;
    }

    /**
     * Fits one form column per 300 density-independent pixels of container width, with at least
     * one column. Example: density 2.0 gives 600-pixel cells, so a 1300-pixel width yields 2
     * columns, and a width of 0 (view not laid out yet) yields 0, raised to 1.
     */
    private int calcColumnCount(int containerWidth) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int cellWidth = (int) (dm.density * 300);
        return Math.max(1, containerWidth / cellWidth);
    }

    /**
     * Switches the sidebar to another record without recreating the fragment. A new table clears
     * the cached layout so bind builds a new one, and rebuildForm replaces the cells; for the same
     * table only the values are reloaded. A null key keeps the previous key and leaves the title
     * text as it was. The tool bar is set up again because each table can have its own tools.
     */
    public void showRecord(String tableName, String primaryKeyValue) {
        boolean tableChanged;
        if (!tableName.equals(this.tableName)) {
            tableChanged = true;
            formInfo = null;
        } else {
            tableChanged = false;
        }
        setTableName(tableName);
        if (primaryKeyValue != null) {
            titleView.setText(title);
            setPrimaryKeyValue(primaryKeyValue);
        }
        bindFormView(formView);
        if (tableChanged) {
            formView.rebuildForm();
        } else {
            formView.reloadCells();
        }
        if (rootView != null) {
            setupToolViews(rootView);
        }
    }

    /**
     * Pushes a changed field value to the record list one container before this one: the main
     * container when this form is in the child container, or the child container when it is in the
     * third. Nothing happens from the main container or when that fragment is not a list.
     */
    protected void refreshChildFragment(String field, String value) {
        Fragment childFragment = null;
        if (layoutResId == R.id.fl_layout_sidebar_form_child) {
            childFragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form);
        } else if (layoutResId == R.id.fl_layout_sidebar_form_third) {
            childFragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form_child);
        }
        if (childFragment != null && childFragment instanceof SidebarFormChildListFragment) {
            ((SidebarFormChildListFragment) childFragment).updateCurrentValue(field, value);
        }
    }

    /**
     * The full-screen button is hidden only when a ToolHandler exists and disables full screen; it
     * is wired to the shared click handler either way.
     */
    protected void initTitleButton(View fullScreenButton) {
        ToolHandler toolEntry = ToolManager.getInstance().getTool(tableName);
        if (toolEntry != null && !toolEntry.isFullScreenEnabled(tableName)) {
            fullScreenButton.setVisibility(View.GONE);
        }
        fullScreenButton.setOnClickListener(toolClickListener);
    }

    /**
     * Fills the tool bar from the table's toolbox config, or the default list when the config is
     * missing or empty. A table with no fields gets an error dialog instead and no tool bar.
     */
    protected void setupToolViews(View parent) {
        TableDefinition tableLoader = DataManager.getInstance().getLayerByName(tableName);
        ArrayList<FieldDefinition> fields = tableLoader.getFields();
        if (fields != null && !fields.isEmpty()) {
            List<String> toolNames = tableLoader.getTableInfo().getToolboxConfig();

            if (toolNames == null || toolNames.size() == 0) {
                toolNames = new ArrayList<>();
                if (APPConfiguration.DetailSettings.isShowCamera) {
                    toolNames.add("拍照");
                }
                if (APPConfiguration.DetailSettings.isShowPhotos) {
                    toolNames.add("浏览照片");
                }
                if (APPConfiguration.DetailSettings.isShowDataCheck) {
                    toolNames.add("数据检查");
                }
                if (APPConfiguration.DetailSettings.isShowGetAreaLength) {
                    toolNames.add("获取面积");
                }
                if (APPConfiguration.DetailSettings.isShowGetCoordinate) {
                    toolNames.add("获取坐标");
                }
                if (APPConfiguration.DetailSettings.isShowDetailAutoFillFields) {
                    toolNames.add("自动填写");
                }
            }

            // The bar is shown first and may be hidden again below; the array rows are filled
            // before updateToolViews so the ToolHandler can work on the real views.
            parent.findViewById(R.id.ll_tools_sidebar_form_tools).setVisibility(View.VISIBLE);
            toolViews[0][0] = parent.findViewById(R.id.fl_button_tools_sidebar_form_one);
            toolViews[0][1] = parent.findViewById(R.id.fl_button_tools_sidebar_form_one_img);
            toolViews[0][2] = parent.findViewById(R.id.fl_button_tools_sidebar_form_one_text);
            toolViews[1][0] = parent.findViewById(R.id.fl_button_tools_sidebar_form_two);
            toolViews[1][1] = parent.findViewById(R.id.fl_button_tools_sidebar_form_two_img);
            toolViews[1][2] = parent.findViewById(R.id.fl_button_tools_sidebar_form_two_text);
            toolViews[2][0] = parent.findViewById(R.id.fl_button_tools_sidebar_form_three);
            toolViews[2][1] = parent.findViewById(R.id.fl_button_tools_sidebar_form_three_img);
            toolViews[2][2] = parent.findViewById(R.id.fl_button_tools_sidebar_form_three_text);
            updateToolViews(toolNames, toolViews);

            // A config holding a single empty name means no tools, so the whole bar is hidden.
            if (toolNames.size() == 1 && toolNames.get(0).equalsIgnoreCase("")) {
                parent.findViewById(R.id.ll_tools_sidebar_form_tools).setVisibility(View.GONE);
            }

            // Example: five names give three buttons plus the "more" button; two names give two
            // buttons and no "more".
            int buttonCount = 3;
            if (toolNames.size() < 3) {
                buttonCount = toolNames.size();
            }
            // All four buttons are hidden first, so buttons left over from a previous table with
            // more tools do not stay visible.
            hideToolButtons(toolNames);

            for (int i = 0; i < buttonCount; i++) {
                String toolName = toolNames.get(i);
                toolViews[i][0].setVisibility(View.VISIBLE);
                // The tool name is stored as the tag so one shared listener can tell the buttons
                // apart.
                toolViews[i][0].setTag(toolName);
                toolViews[i][0].setOnClickListener(childToolClickListener);
                toolViews[i][1].setVisibility(View.VISIBLE);
                toolViews[i][2].setVisibility(View.VISIBLE);
                ((TextView) toolViews[i][2]).setText(toolName);
                setToolIcon((ImageView) toolViews[i][1], toolName);
            }

            if (toolNames.size() > buttonCount) {
                View moreButton = parent.findViewById(R.id.fl_button_tools_sidebar_form_more);
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(toolClickListener);
            }
        } else {
            DialogUtils.showDefaultMessageDialog(getActivity(), "加载表单失败，" + tableLoader.toString() + " 没有注册字段");
        }
    }

    /**
     * Runs the tool named by the tag that setupToolViews put on the clicked button.
     */
    private ViewClickListener childToolClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            String toolName = (String) v.getTag();
            onToolSelected(toolName);
        }
    };

    /**
     * Lets the table's ToolHandler change the tool buttons and names; without one the views are
     * left as they are.
     */
    protected void updateToolViews(List<String> toolNames, View[][] views) {
        ToolHandler toolModule = ToolManager.getInstance().getTool(tableName);
        if (toolModule != null) {
            toolModule.setButtons(tableName, toolNames, views);
        }
    }

    /**
     * Resolves a tool's icon. A ToolHandler's indexOf result is used as the drawable id when not
     * 0; 0, or no handler, falls back to the built-in icon for each of the six names, and any
     * other name gets a default icon, so the fallback never yields 0.
     */
    protected int getToolIconRes(String toolName) {
        int iconResId = 0;
        ToolHandler toolModule = ToolManager.getInstance().getTool(tableName);
        if (toolModule != null) {
            iconResId = toolModule.indexOf(toolName);
        }
        if (iconResId == 0) {
            int toolType = -1;
            switch (toolName) {
                case "拍照":
                    toolType = 0;
                    break;
                case "浏览照片":
                    toolType = 1;
                    break;
                case "数据检查":
                    toolType = 2;
                    break;
                case "获取面积":
                    toolType = 3;
                    break;
                case "获取坐标":
                    toolType = 4;
                    break;
                case "自动填写":
                    toolType = 5;
                    break;
                default:
                    break;
            }
            switch (toolType) {
                case 0:
                    iconResId = R.drawable.ic_picture_pressed_a;
                    break;
                case 1:
                    iconResId = R.drawable.ic_showphoto_pressed;
                    break;
                case 2:
                    iconResId = R.drawable.ic_data_check_normal;
                    break;
                case 3:
                    iconResId = R.drawable.ic_gain_arealength_normal;
                    break;
                case 4:
                    iconResId = R.drawable.ic_get_coordinate_normal;
                    break;
                case 5:
                    iconResId = R.drawable.ic_field_pressed;
                    break;
                default:
                    iconResId = R.drawable.ic_my_ficker_pressed;
                    break;
            }
        }
        return iconResId;
    }

    protected void setToolIcon(ImageView imageView, String toolName) {
        int iconResId = getToolIconRes(toolName);
        imageView.setImageResource(iconResId);
    }

    public void setPrimaryName(String primaryName) {
        this.primaryName = primaryName;
    }

    /**
     * Undoes what createView set up: sidebarMode back to "1", any open panel closed, and the
     * payload registered in createView handed back through applyPayload. The ToolHandler is told
     * the form closed before the base class finishes.
     */
    @Override
    public void onDestroyTry() throws Exception {
        BaseMainActivity.sidebarMode = "1";
        PanelManager.closePanel();
        MapzoneApplication.getInstance().applyPayload(this);
        ToolHandler toolEntry = ToolManager.getInstance().getTool(tableName);
        if (toolEntry != null) {
            toolEntry.onFormClosed((Activity) getActivity(), tableName);
        }
        super.onDestroyTry();
    }

    /**
     * Shows the child-table list as a square popup below the anchor. An already showing popup
     * returns early so no second one is stacked. Example: density 2.0 gives a 480-pixel square,
     * and an 80-pixel anchor gives an x offset of -200, centring the popup under the anchor.
     */
    private void showToolsPopup(View anchor) {
        MzLog.logDebug("");
        if (listPopup != null && listPopup.isShowing()) {
            return;
        }
        Context context = anchor.getContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        View contentView = createToolPopupView(context);
        int popupSize = (int) (240 * density);
        int xOffset = -((popupSize - anchor.getWidth()) / 2);
        // The popup is focusable, and the transparent background together with outside touch lets
        // a tap outside dismiss it.
        listPopup = new PopupWindow(contentView, popupSize, popupSize, true);
        listPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        listPopup.setOutsideTouchable(true);
        listPopup.setTouchable(true);
        listPopup.showAsDropDown(anchor, xOffset, 0);
    }

    /**
     * Shows the extra-tools grid as a 240 by 160 dp popup centred below the anchor; it is rebuilt
     * on every click, and gridPopup keeps the latest one so a grid click can dismiss it.
     */
    private void showMoreToolsPopup(View anchor) {
        MzLog.logDebug("");
        Context context = anchor.getContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        View contentView = createMoreToolView(context);
        int popupWidth = (int) (240 * density);
        int popupHeight = (int) (160 * density);
        int xOffset = -((popupWidth - anchor.getWidth()) / 2);
        gridPopup = new PopupWindow(contentView, popupWidth, popupHeight, true);
        gridPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        gridPopup.setOutsideTouchable(true);
        gridPopup.setTouchable(true);
        gridPopup.showAsDropDown(anchor, xOffset, 0);
    }

    /**
     * Uses the stored layout registered under the form title when there is one, otherwise builds a
     * grid layout for the table with a column count fitted to the given width.
     */
    protected CellTable createFormInfo(int containerWidth) {
        MzLog.logDebug("");
        String formName = getFormTitle();
        CellTable table = DataManager.getInstance().getDictionary(formName);
        if (table == null) {
            // No stored layout for this form: build a default one
            GridLayoutBuilder builder = new GridLayoutBuilder();
            builder.setColumnCount(calcColumnCount(containerWidth));
            table = builder.parse(tableName);
        }
        return table;
    }

    /**
     * A listener with no overrides, passed to the form action handler where a FormListener is
     * required.
     */
    private FormListener emptyFormListener = new FormListener() {
    };

    /**
     * Binds the current table and key to the form view. The layout is created and set only once
     * per table while formInfo is null; a failed build returns early and leaves the previous
     * record, guid and child tables untouched. The record is loaded by the key's where clause, and
     * its row 0 gives currentRecord and mzGuid.
     */
    protected void bindFormView(UniFormView formView) {
        MzLog.logDebug("");
        formView.setContentFitToView(true);
        if (formInfo == null) {
            formInfo = createFormInfo(formView.getWidth());
            if (formInfo == null) {
                return;
            }
            formView.setForm(formInfo);
        }
        formView.loadData(tableName, buildWhereClause());
        currentRecord = formInfo.getCell(tableName, 0);
        mzGuid = currentRecord.getString("mzguid");
        TableDefinition tableLoader = DataManager.getInstance().getLayerByName(tableName);
        childTables = new ArrayList<>();
        String relationName = tableLoader.getTableName();
        // The child tables are looked up by the layer's table name, which also keys the form
        // action handler below.
        childTables = DataManager.getInstance().getRelatedLayers(relationName);

        // An empty or "0" sub-table setting hides the child-table button. Otherwise it shows only
        // when related tables exist, labelled with the only child's display name or a generic list
        // label.
        String displayMode = tableLoader.getTableInfo().getShowSubTable();
        if (TextUtils.isEmpty(displayMode) || displayMode.equals("0")) {
            childTableButton.setVisibility(View.GONE);
        } else {
            if (childTables.size() > 0) {
                childTableButton.setVisibility(View.VISIBLE);
            } else {
                childTableButton.setVisibility(View.GONE);
            }
            if (childTables.size() == 1) {
                String displayName = AppStartup.getDisplayName(childTables.get(0));
                childTableNameView.setText(displayName);
            } else {
                childTableNameView.setText("子表列表");
            }
        }
        formHelper = MapzoneApplication.getInstance().getCacheEntry(relationName);
    }

    /**
     * Routes form edits to the table's form action handler when one is cached; without one, both
     * checks return false and edits only reach onRecordSaved and the record list.
     */
    private UniFormCallback formViewListener = new UniFormCallback() {
        @Override
        public boolean validateCellValue(IndexedCell cell, String postValue) {
            // The task writes into a one-element array because the anonymous class cannot assign a
            // captured local; the value read on return is whatever the task wrote during
            // construction, else false.
            final boolean[] result = {false};
            new ImmediateTask(getContext()) {
                @Override
                public void performTask(Context context) throws Exception {
                    setActionInfo("");
                    if (formHelper != null) {
                        DataRow currentForm = getCurrentForm();
                        String suffix = cell.getSuffix();
                        // The handler gets the edited field, named by the cell's suffix, the
                        // posted value and the row currently in the form.
                        result[0] = formHelper.onSaveForm(getActivity(), suffix, postValue, currentForm, emptyFormListener, formView);
                    }
                }
            };
            return result[0];
        }

        @Override
        public boolean validateCell(IndexedCell cell) {
            if (formHelper != null) {
                DataRow currentForm = getCurrentForm();
                String suffix = cell.getSuffix();
                boolean result = formHelper.onOpenForm(getActivity(), suffix, currentForm, emptyFormListener, formView);
                return result;
            }
            return false;
        }

        @Override
        public void onLabelViewCreated(LayoutCell cellLayout, View layoutView) {
        }

        @Override
        public void onCellViewCreated(Cell cell, View tabItem) {
        }

        // Order on each change: the subclass hook first, then the record list one container up
        // (only while the parent stack is not empty), then the handler, whose true result
        // refreshes the form.
        @Override
        public void onCellTextChanged(final Cell cell, final String value) {
            new ImmediateTask(getContext()) {
                @Override
                public void performTask(Context context) throws Exception {
                    onRecordSaved(cell, value);
                    IndexedCell indexedCell = (IndexedCell) cell;
                    String fieldName = indexedCell.getSuffix();
                    if (mainActivity.getParentTables().size() > 0) {
                        refreshChildFragment(indexedCell.getSuffix(), value);
                    }
                    if (formHelper != null) {
                        DataRow currentForm = getCurrentForm();
                        boolean query = formHelper.onEditForm(getActivity(), fieldName, value, currentForm, emptyFormListener, formView);
                        if (query) {
                            formView.refresh();
                        }
                    }
                }
            };
        }

        @Override
        public void onCellClicked(IndexedCell cell) {
        }

        // Returns false for every cell.
        @Override
        public boolean isCellEditable(IndexedCell cell) {
            return false;
        }

        @Override
        public void onSelectionChanged(CategoryPanelBase categoryFragment) {
        }

        @Override
        public void onRecordChanged(BasePanelFragment basePanel) {
        }
    };

    /**
     * Reads row 0 from the form currently set on the view, so it reflects edits made since
     * currentRecord was captured at bind time.
     */
    private DataRow getCurrentForm() {
        return formView.getForm().getCell(tableName, 0);
    }

    /**
     * Hook called on every cell text change before any other handling; it does nothing here and is
     * meant to be overridden.
     */
    protected void onRecordSaved(Cell cell, String value) {
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * The setters run in this order, so the key field comes from the layer's uid field; the
     * container id must be set before the view is created.
     */
    public static SidebarFormFragment newInstance(String tableName, String primaryKeyValue, int layoutResId) {
        SidebarFormFragment fragment = new SidebarFormFragment();
        fragment.setTableName(tableName);
        fragment.setPrimaryKeyValue(primaryKeyValue);
        fragment.setLayoutResId(layoutResId);
        return fragment;
    }

    /**
     * The explicit key field name is set last so it overrides the uid field that setTableName put
     * in place.
     */
    public static SidebarFormFragment newInstance(String tableName, String primaryKeyValue, String primaryName, int layoutResId) {
        SidebarFormFragment fragment = new SidebarFormFragment();
        fragment.setTableName(tableName);
        fragment.setPrimaryKeyValue(primaryKeyValue);
        fragment.setLayoutResId(layoutResId);
        fragment.setPrimaryName(primaryName);
        return fragment;
    }

    /**
     * Hides the three tool buttons and the "more" button through rootView, whatever names are
     * passed; setupToolViews shows the needed ones again afterwards.
     */
    private void hideToolButtons(List<String> toolNames) {
        int buttonIds[] = {R.id.fl_button_tools_sidebar_form_one,
                R.id.fl_button_tools_sidebar_form_two,
                R.id.fl_button_tools_sidebar_form_three,
                R.id.fl_button_tools_sidebar_form_more};
        for (int buttonId : buttonIds) {
            View button = rootView.findViewById(buttonId);
            button.setVisibility(View.GONE);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        rootView = inflater.inflate(getLayoutResId(), parent, false);
        mainActivity = (BaseMainActivity) getActivity();
        setActionInfo2("侧栏界面初始化");
        initView(rootView);
        BaseMainActivity.sidebarMode = "2";
        MapzoneApplication.getInstance().setPayload(this);
        attachmentHelper = new AttributeAutoFiller();
        attachmentHelper.onStatusChanged(0);
        relationHelper = new CalculatedFieldFiller();
        relationHelper.onStatusChanged(0);
        MzLog.logDebug("SidebarFormFragment，执行侧栏表单");
        return rootView;
    }
}
