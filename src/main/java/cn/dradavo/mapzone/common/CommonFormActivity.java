/*
 * Base activity that shows one table record as a form and builds the title-bar menu around it.
 * onCreate_try first runs readIntent, which sets the upper-cased table name, primary key, form
 * host, form key and lock state and adjusts the form page. The layout, title and menu are then
 * built from those fields. buildMenu puts child-table entries, detail tools and host options on
 * the bar and moves any overflow into a "更多" popup. Menu clicks pass through handleMenuItem, which
 * lets the form fragment try host options before the built-in camera, photo and check actions.
 * Child-table entries lead to ChildListActivity, and the back key checks required fields before
 * leaving.
 */
package cn.dradavo.mapzone.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ToolListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.DetailsMenusBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.DetailsMenuOptions;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.ui.FileActionListener;
import cn.dradavo.mapzone.view.BasePopup;

import com.lorvetec.common.data.FormConfigManager;
import com.lorvetec.common.binding.FormHost;
import com.lorvetec.common.binding.FormRegistry;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.form.Option;
import com.lorvetec.common.formview.view.MzFormView;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LinkRule;
import com.draderio.layer.config.TableDefinition;
import com.draderio.rules.model.FilterItem;
import com.draderio.panel.Panel;
import com.draderio.panel.PanelManager;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.ViewItem;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 描述表单内容，通常可以被其他需要显示表单的Activity继承，我们可以统一处理表单的显示。
 */
public class CommonFormActivity extends MzTitleBarActivity {

    /**
     * Opens one fixed child table, but first offers the click to the application's map store
     * through importLayer; the table opens only when there is no store or importLayer returns
     * false.
     */
    protected class ChildTableClickListener extends ViewClickListener {
        private TableDefinition table;

        public ChildTableClickListener(TableDefinition _table) {
            this.table = _table;
        }

        @Override
        public void onClick_try(View view) {
            FileActionListener listener = MapzoneApplication.getInstance().getMapStore();
            if (listener == null || !listener.importLayer(CommonFormActivity.this, CommonFormActivity.this.tableName, formFragment.getRecordData(), DataManager.getInstance().getRelationsByTable(CommonFormActivity.this.tableName))) {
                CommonFormActivity.this.openChildTable(this.table);
            }
        }
    }

    /**
     * Upper-cased in readIntent; every later lookup in DataManager, FormRegistry and the form
     * config uses this form.
     */
    protected String tableName;
    protected TableDefinition currentTable;
    protected String primaryKey;
    protected BaseFormFragment formFragment;
    protected FormHost dataSource;
    /**
     * Filled by addChildTableItems during buildMenu; createSidebarView lists it, so the child
     * popup depends on the menu having been built first.
     */
    protected ArrayList<TableDefinition> childTables;
    protected PopupWindow popupWindow;
    /**
     * Set once in readIntent; it controls the red title suffix, the form page's read-only flag and
     * which menu entries appear.
     */
    private boolean locked;
    /**
     * Key used to find the form page, taken from refreshMenu: the host's code name for the table,
     * or the table name itself.
     */
    private String formKey;
    protected ViewClickListener menuClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            // Only views whose tag is a ViewItem trigger an action; any other tag is ignored.
            Object _tag = view.getTag();
            if (_tag != null && (_tag instanceof ViewItem)) {
                handleMenuItem((ViewItem) _tag);
            }
        }
    };
    /**
     * Uses the same importLayer gate as ChildTableClickListener, but its fallback shows the popup
     * listing every child table instead of opening one.
     */
    protected ViewClickListener childClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View view) {
            FileActionListener listener = MapzoneApplication.getInstance().getMapStore();
            if (listener == null || !listener.importLayer(CommonFormActivity.this, CommonFormActivity.this.tableName, formFragment.getRecordData(), DataManager.getInstance().getRelationsByTable(CommonFormActivity.this.tableName))) {
                CommonFormActivity.this.showSidebar(view);
            }
        }
    };

    /**
     * Adds child-table entries only when the record is unlocked and the table's show-sub-table
     * setting is non-empty and not "0". One child gives one button named after it. Several
     * children give one button each when isShowChildInTitle is set, otherwise a single "子表列表"
     * button. Returns the next free index: starting at 1 with three children shown in the title,
     * it returns 4.
     */
    private int addChildTableItems(List<ViewItem> menuList, boolean z, int buttonIndex) {
        // Locked records get no child entries, and the index passes through unchanged.
        if (z) {
            return buttonIndex;
        }
        String relateLayers;
        TableDefinition relationTable = getCurrentTable();
        if (relationTable != null && !TextUtils.isEmpty((relateLayers = relationTable.getTableInfo().getShowSubTable())) && !relateLayers.equals("0")) {
            childTables = DataManager.getInstance().getRelatedLayers(relationTable.getTableName());
            if (childTables != null && !childTables.isEmpty()) {
                if (childTables.size() == 1) {
                    menuList.add(new ViewItem(buttonIndex, AppStartup.getDisplayName(childTables.get(0)), new ChildTableClickListener(childTables.get(0))));
                    return buttonIndex + 1;
                }
                if (APPConfiguration.DetailSettings.isShowChildInTitle) {
                    Iterator<TableDefinition> it = childTables.iterator();
                    while (it.hasNext()) {
                        TableDefinition tableDef = it.next();
                        menuList.add(new ViewItem(buttonIndex, AppStartup.getDisplayName(tableDef), new ChildTableClickListener(tableDef)));
                        buttonIndex++;
                    }
                    return buttonIndex;
                }
                menuList.add(new ViewItem(buttonIndex, "子表列表", childClickListener));
                return buttonIndex + 1;
            }
        }
        return buttonIndex;
    }

    /**
     * Host options go straight onto the title bar through addMenuItem, using the option code as
     * the item type. They are not added to menuList, so they do not count toward the column limit,
     * and the index is returned unchanged.
     */
    private int addDataMenuItems(List<ViewItem> menuList, boolean z, int buttonIndex) {
        if (!z && this.dataSource != null) {
            List<Option> options = this.dataSource.getFieldsFor(this.tableName);
            if (options != null) {
                for (Option option : options) {
                    addMenuItem(new ViewItem(option.getCode(), option.getLabel(), menuClickListener));
                }
            }
        }
        return buttonIndex;
    }

    /**
     * Each name that is added takes the next index. On a locked record only "浏览照片" is added: with
     * ["拍照","浏览照片"] and a start of 2, the result is 4 when unlocked and 3 when locked.
     */
    private int addDetailMenuItems(List<ViewItem> viewItems, boolean z, int buttonIndex) {
        int i;
        // Configured menus come first. When none are configured they come from the form page, and
        // stay empty if no form matches formKey.
        List<String> arrayList = this.currentTable.getTableInfo().getToolboxConfig();
        if (ListUtils.isEmpty(arrayList)) {
            FormPage formPage = FormConfigManager.getInstance().findForm(this.formKey);
            if (formPage != null) {
                arrayList = this.getDetailMenuNames(formPage);
            } else if (arrayList == null) {
                arrayList = new ArrayList<>();
            }
        }
        DetailsMenuOptions detailsMenuOptions = APPConfiguration.DetailSettings.detailsMenuOptions;
        if (detailsMenuOptions != null) {
            // Names from the app-level menu options are appended, and names already in the list
            // are skipped, so no title appears twice.
            for (DetailsMenusBean detailsMenusBean : detailsMenuOptions.getDetailsMenusBeanList()) {
                if (!arrayList.contains(detailsMenusBean.getMenuName())) {
                    arrayList.add(detailsMenusBean.getMenuName());
                }
            }
        }
        if (arrayList != null) {
            for (String content : arrayList) {
                if (!z || content.equals("浏览照片")) {
                    i = buttonIndex + 1;
                    viewItems.add(new ViewItem(buttonIndex, content, menuClickListener));
                } else {
                    i = buttonIndex;
                }
                buttonIndex = i;
            }
        }
        return buttonIndex;
    }

    /**
     * Number of menu cells that fit on the bar. A screen 480dp wide gives round(320/100)=3. A
     * screen 300dp wide gives round(1.4)=1, which is raised to the minimum of 2.
     */
    private int getColumnCount() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // 屏幕宽度(dp)减去160后，每100dp放一个菜单，至少2个
        double cellWidth = (double) (((int) (((float) displayMetrics.widthPixels) / displayMetrics.density)) - 160);
        Double.isNaN(cellWidth);
        return Math.max(2, (int) Math.round(cellWidth / 100.0));
    }

    /**
     * The photo entries appear only when the form page has no list cells. A modified page gets
     * both of them unconditionally; otherwise each depends on its own configuration flag. "数据检查"
     * depends only on its flag.
     */
    private List<String> getDetailMenuNames(FormPage formPage) {
        List<String> arrayList = new ArrayList<>();
        if (!formPage.hasListCells()) {
            if (formPage == null || !formPage.isModified()) {
                if (APPConfiguration.DetailSettings.isShowCamera) {
                    arrayList.add("拍照");
                }
                if (APPConfiguration.DetailSettings.isShowPhotos) {
                    arrayList.add("浏览照片");
                }
            } else {
                arrayList.add("拍照");
                arrayList.add("浏览照片");
            }
        }
        if (APPConfiguration.DetailSettings.isShowDataCheck) {
            arrayList.add("数据检查");
        }
        return arrayList;
    }

    /**
     * Collects the items from index maxVisibleCount-1 onward, which are exactly the ones buildMenu
     * leaves off the bar. With 5 items and 3 columns, the bar shows items 0 and 1 plus "更多", and
     * the popup holds items 2, 3 and 4.
     */
    private ViewClickListener createMoreMenu(List<ViewItem> menuList, int maxVisibleCount) {
        final ArrayList arrayList = new ArrayList();
        final ArrayList arrayList2 = new ArrayList();
        for (int i = maxVisibleCount - 1; i < menuList.size(); i++) {
            String title = menuList.get(i).getTitle();
            arrayList2.add(title);
            // Icons and titles are added in the same order so popup positions line up; a title
            // with no known icon adds null.
            arrayList.add(getMenuIcon(title));
        }
        return new ViewClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                showMenuPopup(view, arrayList, arrayList2);
            }
        };
    }

    /**
     * Built-in titles map to fixed drawables. Any other title is matched by exact name against the
     * configured menus, and the first match's image id is returned; null means no icon was found.
     */
    protected Integer getMenuIcon(String title) {
        switch (title) {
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
                DetailsMenuOptions detailsMenuOptions = APPConfiguration.DetailSettings.detailsMenuOptions;
                if (detailsMenuOptions != null) {
                    for (DetailsMenusBean detailsMenusBean : detailsMenuOptions.getDetailsMenusBeanList()) {
                        if (detailsMenusBean.getMenuName().equals(title)) {
                            return detailsMenusBean.getMenuImgResourceId();
                        }
                    }
                }
                return null;
        }
    }

    /**
     * Copies the lock state onto the form page as read-only. For every type-7 field whose show and
     * save decimals are both 0, it fills both with the value from computeFieldWidth. Nothing
     * happens when no form page matches formKey.
     */
    private void applyRequiredFlags() {
        FormPage formPage = FormConfigManager.getInstance().findForm(this.formKey);
        if (formPage == null) {
            return;
        }
        formPage.setReadOnly(this.locked);
        List<FormModel> formModels = formPage.getSections();
        if (!ListUtils.isEmpty(formModels)) {
            for (FormModel formGroup : formModels) {
                List<FormCell> formFields = formGroup.getFields();
                if (!ListUtils.isEmpty(formFields)) {
                    for (FormCell formField2 : formFields) {
                        if (formField2.getType() == 7 && formField2.getShowDecimals() == 0 && formField2.getSaveDecimals() == 0) {
                            int computeFieldWidth = computeFieldWidth(formField2);
                            formField2.setShowDecimals(computeFieldWidth);
                            formField2.setSaveDecimals(computeFieldWidth);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes max(rank, scale) from the table's coordinate config when that is positive. Otherwise
     * it uses the larger decimalDigits of the fields behind dataKey and dataKey2. Rank 2 and scale
     * 6 give 6; with no config and fields of 3 and 5 digits, the result is 5. The result is -1
     * without a table and may stay non-positive when neither field exists.
     */
    private int computeFieldWidth(FormCell formField) {
        int i = -1;
        TableDefinition tableDefinition = getCurrentTable();
        if (tableDefinition == null) {
            return -1;
        }
        FilterItem filterItem = tableDefinition.getTableInfo().getCoordinateConfig();
        if (filterItem != null) {
            i = Math.max(filterItem.getRank(), filterItem.getScale());
        }
        if (i <= 0) {
            FieldDefinition fieldDefinition = tableDefinition.getField(formField.getDataKey());
            if (fieldDefinition != null) {
                i = fieldDefinition.decimalDigits;
            }
            FieldDefinition fieldDefinition2 = tableDefinition.getField(formField.getDataKey2());
            if (fieldDefinition2 != null) {
                i = Math.max(i, fieldDefinition2.decimalDigits);
            }
        }
        return i;
    }

    private void buildMenu() {
        List<ViewItem> menuList = new ArrayList<>();
        // The nested calls run innermost first: child entries are numbered from 1, detail tools
        // continue that numbering, and host options come last.
        addDataMenuItems(menuList, this.locked, addDetailMenuItems(menuList, this.locked, addChildTableItems(menuList, this.locked, 1)));
        int columnCount = getColumnCount();
        FormPage formDefinition = FormConfigManager.getInstance().findForm(refreshMenu());
        // When the page exists and its current row is 0, the photo entries are taken out.
        if (isValidTable(formDefinition)) {
            // The loop walks backward so that a removal does not shift items that have not been
            // checked yet.
            for (int i = menuList.size() - 1; i >= 0; i--) {
                ViewItem menuItem = menuList.get(i);
                if (menuItem.getTitle().equals("拍照") || menuItem.getTitle().equals("浏览照片")) {
                    menuList.remove(menuItem);
                }
            }
        }
        // If everything fits, every item goes on the bar. Otherwise columnCount-1 items are shown
        // and the last cell becomes "更多".
        if (menuList.size() <= columnCount) {
            addMenuItems(menuList);
            return;
        }
        for (int i = 0; i < columnCount - 1; i++) {
            addMenuItem(menuList.get(i));
        }
        addTextMenuItem("更多", createMoreMenu(menuList, columnCount));
    }

    /**
     * 是否已锁定
     */
    public boolean checkLockState() {
        // Locked only when the table's data-lock value, trimmed, equals "1" ignoring case; with no
        // table the record counts as unlocked.
        TableDefinition _tableDefinition = getCurrentTable();
        if (_tableDefinition != null) {
            String state = _tableDefinition.getTableInfo().getDataLock();
            if (!TextUtils.isEmpty(state) && state.trim().equalsIgnoreCase("1")) {
                return true;
            }
        }
        return false;
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * 读取Intent中的数据，包括数据表名、主键等。
     */
    protected void readIntent(Intent intent) {
        this.tableName = intent.getStringExtra("tableName");
        // Upper-cased here so that every lookup keyed by the table name uses one spelling.
        if (!TextUtils.isEmpty(this.tableName)) {
            this.tableName = this.tableName.toUpperCase();
        }
        this.primaryKey = intent.getStringExtra("PRIMARY_KEY");
        // The host may be null; in that case no host options are added and handleMenuItem uses
        // only the built-in actions.
        this.dataSource = FormRegistry.getInstance().getHost(this.tableName);
        // This must come after dataSource is set, because refreshMenu asks the host for the code
        // name.
        this.formKey = refreshMenu();
        // The lock state must be known before applyRequiredFlags, which copies it onto the form
        // page.
        this.locked = checkLockState();
        applyRequiredFlags();
    }

    /**
     * 初始化界面，包括菜单、表单等。
     */
    protected void initForm(Context context) {
        //添加右侧菜单项
        buildMenu();
        //显示表单
        showFormFragment(null);
    }

    protected TableDefinition getCurrentTable() {
        // The table definition is cached after the first non-null lookup; a null result is looked
        // up again on the next call.
        if (this.currentTable == null && !TextUtils.isEmpty(tableName)) {
            currentTable = DataManager.getInstance().findLayer(this.tableName);
        }
        return currentTable;
    }

    /**
     * Returns the form's id when a form page exists for the key. Otherwise it returns the table
     * definition's toString, and the raw table name when no definition is found.
     */
    protected String getTitleName() {
        String refreshMenu = refreshMenu();
        if (!TextUtils.isEmpty(refreshMenu)) {
            FormPage formPage = FormConfigManager.getInstance().findForm(refreshMenu);
            if (formPage != null) {
                return formPage.getFormId();
            }
        }
        String name = this.tableName;
        TableDefinition currentLayer = DataManager.getInstance().findLayer(this.tableName);
        if (currentLayer != null) {
            name = currentLayer.toString();
        }
        return name;
    }

    protected void showFormFragment(List<String> errorFields) {
        // Each call builds a new fragment and replaces the previous one in the container; initForm
        // passes null error fields.
        this.formFragment = BaseFormFragment.newInstance(this.tableName, this.primaryKey, this.formKey);
        this.formFragment.setErrorFields(errorFields);
        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragManager.beginTransaction();
        fragmentTransaction.replace(R.id.fl_content_view_base_activity, this.formFragment);
        fragmentTransaction.commit();
    }


    /**
     * Popup handler for overflow items. The three built-in titles are sent to handleMenuItem, with
     * the popup position as the item type. Any other title is handed to the configured menu
     * options together with the view and position.
     */
    protected void showMenuPopup(View view, ArrayList<Integer> arrayList, ArrayList<String> arrayList2) {
        new BasePopup(this, view, arrayList, arrayList2, false, new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> adapterView, View view, int i, long j) {
                // A title that matches none of the cases keeps this initial value and falls to the
                // default branch.
                char c = 65535;
                String str = (String) adapterView.getItemAtPosition(i);
                // The hash only picks a candidate case; equals confirms the title, so a different
                // string with the same hash still reaches the default.
                switch (str.hashCode()) {
                    case 813114:
                        if (str.equals("拍照")) {
                            c = 0;
                            break;
                        }
                        break;
                    case 798931875:
                        if (str.equals("数据检查")) {
                            c = 2;
                            break;
                        }
                        break;
                    case 868467161:
                        if (str.equals("浏览照片")) {
                            c = 1;
                            break;
                        }
                        break;
                }
                switch (c) {
                    case 0:
                    case 1:
                    case 2:
                        ViewItem viewItem = new ViewItem(i, str, null);
                        handleMenuItem(viewItem);
                        return;
                    default:
                        DetailsMenuOptions detailsMenuOptions = APPConfiguration.DetailSettings.detailsMenuOptions;
                        if (detailsMenuOptions != null) {
                            detailsMenuOptions.doMenusOption(CommonFormActivity.this.context, str, view, i);
                        }
                        return;
                }
            }
        });
    }

    /**
     * Shows a 240dp square popup under the anchor, centred horizontally. At density 2 the popup is
     * 480px, and a 100px-wide anchor gives an x offset of -(380/2) = -190.
     */
    protected void showSidebar(View view) {
        MzLog.logDebug("");
        Context context = view.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        View createSidebarView = createSidebarView(context);
        int dpToPx = (int) (240.0f * density);
        int j = -((dpToPx - view.getWidth()) / 2);
        this.popupWindow = new PopupWindow(createSidebarView, dpToPx, dpToPx, true);
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setTouchable(true);
        this.popupWindow.showAsDropDown(view, j, 0);
    }

    /**
     * Lists childTables as built by the last buildMenu; tapping a row opens that child table.
     */
    protected View createSidebarView(Context context) {
        MzLog.logDebug("");
        View inflate = LayoutInflater.from(context).inflate(R.layout.popup_tool_layout_sidebar_child, null, false);
        ListView listView = inflate.findViewById(R.id.gl_tool_sidebar_listview);
        listView.setAdapter(new ToolListAdapter(context, this.childTables));
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> adapterView, View view, int i, long j) {
                openChildTable((TableDefinition) adapterView.getAdapter().getItem(i));
            }
        });
        return inflate;
    }

    /**
     * Empty here; subclasses can override it to act on the inflated form view.
     */
    public void onFormInflated(BaseFormFragment formFragment2, MzFormView formView) {
    }

    @Override
    public void screenAdaptation() {
    }

    /**
     * Returns the layout id that onCreate_try passes to setContentView; subclasses can override it
     * to supply another layout.
     */
    public int getRealScreenHeight() {
        return R.layout.activity_common_form_layout;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        // Intent fields are read first because the title, the menu and the form fragment all
        // depend on tableName, formKey and locked.
        readIntent(getIntent());
        super.onCreate_try(savedInstanceState);
        setContentView(getRealScreenHeight());
        setTitle(buildTitle());
        initForm(this);
    }

    /**
     * Uses the host's code name for the table when it is non-empty; otherwise it keeps the table
     * name.
     */
    public String refreshMenu() {
        String name = this.tableName;
        if (null != this.dataSource && (this.dataSource instanceof FormHost)) {
            String codeName = this.dataSource.getCodeName(name);
            if (!TextUtils.isEmpty(codeName)) {
                name = codeName;
            }
        }
        return name;
    }

    /**
     * Locked records get the lock string appended in red through Html markup; unlocked ones show
     * the plain title.
     */
    public CharSequence buildTitle() {
        CharSequence titleName = getTitleName();
        if (!this.locked) {
            return titleName;
        }
        return Html.fromHtml(titleName + "<font color='red'>" + getResources().getString(R.string.attribute_locking) + "</font>");
    }

    public boolean isValidTable(FormPage formPage) {
        return formPage != null && formPage.getCurrentRow() == 0;
    }

    /**
     * With a host present, the fragment gets the first chance through handleOption, using the
     * item's type and title. Built-in actions run only when handleOption returns false; without a
     * host they run directly. Titles other than the three built-ins do nothing in the fallback.
     */
    public void handleMenuItem(ViewItem menuItem) {
        String title = menuItem.getTitle();
        if (this.dataSource == null || !this.formFragment.handleOption(new Option(menuItem.getType(), menuItem.getTitle()))) {
            if (title.equals("拍照")) {
                this.formFragment.openCameraRecord();
            } else if (title.equals("浏览照片")) {
                this.formFragment.openAttachments();
            } else if (title.equals("数据检查")) {
                this.formFragment.openDetails();
            }
        }
    }

    @Override
    protected boolean keycodeBack() {
        // An open panel is closed first, and that consumes the back press.
        Panel currentPanel = PanelManager.getPanel();
        if (currentPanel == null || !currentPanel.close()) {
            ArrayList<String> arrayList = new ArrayList<>();
            // checkRequiredFields returns true when fields are missing and fills the list. When
            // nothing is missing, back returns false; otherwise the first message is shown and the
            // press is consumed.
            if (!this.formFragment.checkRequiredFields(arrayList)) {
                return false;
            }
            showRequiredDialog(arrayList);
            return true;
        }
        return true;
    }

    /**
     * 必填项未填写时，提示用户继续编辑或强制退出
     *
     * @param errorFields 未完成的字段列表
     */
    protected void showRequiredDialog(List<String> errorFields) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // "继续编辑" matches neither case, so it only dismisses the dialog.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    // Here the neutral button has no label set. Only "强制退出" calls hasRecord
                    // before finishing.
                    case DialogInterface.BUTTON_NEUTRAL:
                        CommonFormActivity.this.finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        CommonFormActivity.this.formFragment.hasRecord();
                        CommonFormActivity.this.finish();
                        break;
                }
                dialogInterface.dismiss();
            }
        };
        // Offers "强制退出" only when there is no host or the host is writable; a read-only host gets
        // just the continue button.
        if (this.dataSource == null || !this.dataSource.isReadOnly()) {
            builder.setTitle("必填项提示");
            builder.setMessage(errorFields.get(0));
            builder.setPositiveButton("继续编辑", clickListener);
            builder.setNegativeButton("强制退出", clickListener);
            builder.show();
            return;
        }
        builder.setTitle("必填项提示");
        builder.setMessage(errorFields.get(0));
        builder.setPositiveButton("继续编辑", clickListener);
        builder.show();
    }

    /**
     * Closes the child popup, then finds the link rule keyed "parentTable-childTable" and reads
     * the parent's link values from the current record. Empty values stop with a dialog. Label "0"
     * makes sure a matching child row exists and then opens the list. Label "1" opens the list and
     * also passes the parent key and parent table. Any other label does nothing.
     */
    public void openChildTable(TableDefinition tableInstance) {
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
        TableDefinition layerInstance = DataManager.getInstance().findLayer(this.tableName);
        LinkRule relationDefinition = DataManager.getInstance().getRelation(layerInstance.getTableName() + "-" + tableInstance.getTableName());
        String leftValues = relationDefinition.leftValues(this.formFragment.getRecordData());
        if (TextUtils.isEmpty(leftValues)) {
            DialogUtils.getInstance();
            DialogUtils.showSingleButtonDialog(this, getResources().getString(R.string.app_name), "主子表关联字段[" + relationDefinition.leftColumns() + "]的值为空,无法打开子表");
            return;
        } else if (relationDefinition.getLabel().equals("0")) {
            // Columns and values are split on commas and paired by position. Columns "A,B" with
            // values "1,O'K" give A='1' and B='O''K'.
            String[] columns = relationDefinition.rightColumns().split(",");
            String[] values = leftValues.split(",");
            String where = "";
            // 拼接查询条件，值中的单引号需转义
            for (int i = 0; i < columns.length; i++) {
                if (i == columns.length - 1) {
                    where += columns[i] + "='" + values[i].replace("'", "''") + "'";
                } else {
                    where += columns[i] + "='" + values[i].replace("'", "''") + "' and ";
                }
            }
            DataRowSet queryWhere = tableInstance.queryWhere("*", where);
            // When no child row matches, a new row is saved with the link values and, if the table
            // has an mzguid field, a random UUID, so the list opens on at least one record.
            if (queryWhere == null || queryWhere.getRowCount() == 0) {
                DataRow dataRow = new DataRow(tableInstance.getName());
                for (int i = 0; i < columns.length; i++) {
                    dataRow.setValue(columns[i], values[i]);
                }
                if (tableInstance.getField("mzguid") != null) {
                    dataRow.setValue("mzguid", UUID.randomUUID().toString());
                }
                dataRow.save();
            }
            Intent intent = new Intent(this, ChildListActivity.class);
            intent.putExtra("tableName", tableInstance.getName());
            intent.putExtra("relationField", relationDefinition.rightColumns());
            intent.putExtra("relationValue", leftValues);
            startActivity(intent);
            return;
        } else if (relationDefinition.getLabel().equals("1")) {
            Intent intent2 = new Intent(this, ChildListActivity.class);
            intent2.putExtra("tableName", tableInstance.getName());
            intent2.putExtra("dataKey", this.primaryKey);
            intent2.putExtra("parentTableName", this.tableName);
            intent2.putExtra("relationField", relationDefinition.rightColumns());
            intent2.putExtra("relationValue", leftValues);
            startActivity(intent2);
            return;
        }
    }

}
