/*
 * Shows one record of a table as a sidebar form inside a DetailsActivity, placed in one of three
 * frame slots (main, child or third) chosen by layoutId. A fragment is configured through
 * newInstance or its setters with table names, key field names and key values; createView then
 * builds the form layout, loads the record that matches getQueryFilter, and sets up the tool
 * buttons and the previous/next/add bar. Tool clicks go first to a per-table ToolHandler and then
 * to the built-in actions. Opening a child table trims the activity's ParentTableBean chain,
 * removes fragments to the right of this slot, and puts a child form or child list into a slot
 * chosen by the link rule's label. Cell edits are passed to a SidebarChildListFragment in the
 * preceding slot and to the table's FormActionHandler.
 */
package cn.dradavo.mapzone.fragment;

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
import cn.dradavo.mapzone.adapter.ToolGridAdapter;
import cn.dradavo.mapzone.adapter.ToolListAdapter;
import cn.dradavo.mapzone.activity.BaseDetailsActivity;
import cn.dradavo.mapzone.activity.DetailsActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.DetailsMenusBean;
import cn.dradavo.mapzone.bean.ParentTableBean;
import cn.dradavo.mapzone.callback.RuleChecker;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.fragment.edit.FieldValueCopier;
import cn.dradavo.mapzone.fragment.update.ToolHandler;
import cn.dradavo.mapzone.fragment.update.ToolManager;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.helper2.AppStartup;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.helper2.RecordManager;
import cn.dradavo.mapzone.template.FormActionHandler;
import cn.dradavo.mapzone.template.FormListener;
import cn.dradavo.mapzone.ui.FileActionListener;

import app.attribute.autofill.AttributeAutoFiller;
import app.attribute.autofill.CalculatedFieldFiller;
import app.attribute.autofill.IncreaseFieldFill;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LinkRule;
import com.draderio.layer.config.TableDefinition;
import com.draderio.rules.model.ValueGroup;
import com.draderio.grid.cell.Cell;
import com.draderio.grid.cell.CellTable;
import com.draderio.grid.cell.IndexedCell;
import com.draderio.grid.cell.LayoutCell;
import com.draderio.celledit.CategoryPanelBase;
import com.draderio.sheet.parse.GridLayoutBuilder;
import com.draderio.strings.BasePanelFragment;
import com.draderio.screen.OrientationHelper;
import com.draderio.panel.PanelManager;
import com.draderio.mapzone.mzform.view.ScrollFormView;
import com.draderio.mapzone.mzform.view.UniFormView;
import com.draderio.mapzone.uniform.view.UniFormCallback;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * Subclasses can hook in by overriding onCellTextChanged, handleMenuItem, bindToolViews,
 * getSideBarName, getOrCreateForm, setupFormView and openChildTable.
 */
public class DetailsSidebarFormFragment extends BaseFragment {

	/**
	 * Callbacks for the list-tool bar. When a listener is set, the click listener calls it first
	 * and then still runs the fragment's own navigateRecord or addRecord.
	 */
	public interface RecordNavigationListener {
		/**
		 * 上一条按钮点击
		 */
		void previous();

		/**
		 * 下一条按钮点击
		 */
		void next();

		/**
		 * 添加按钮点击
		 */
		void addRecordAction();
	}

	/**
	 * Name of the table shown in the form; it is also the default title and the key used to look
	 * up layers, tool handlers and cached forms.
	 */
	protected String tableName;
	/**
	 * Parent table in the link rule looked up by getRelation; the rule key is built as
	 * "parent-child" from the two names.
	 */
	protected String parentTableName;
	/**
	 * Comma-separated key value or values, paired by position with primaryKeyName in
	 * getQueryFilter.
	 */
	private String primaryKeyValue;
	/**
	 * Starts as "PK_UID". setTableNames replaces it with the layer's uid field, and
	 * setPrimaryKeyName or reloadForm can then set a comma-separated list of link fields.
	 */
	private String primaryKeyName = "PK_UID";

	/**
	 * 记录编号
	 */
	private String recordGuid;
	/**
	 * Title label; its text comes from titleText, which setTableNames sets.
	 */
	private TextView titleView;
	private String titleText;
	/**
	 * Form widget taken from the ScrollFormView in initView; it loads data and reports edits
	 * through formViewListener.
	 */
	protected UniFormView formView;
	private ViewClickListener toolClickListener;
	private View rootView;
	/**
	 * Id of the frame this fragment sits in. It decides the panel parent, the keyboard dimension,
	 * which sibling fragments are removed, and which slot receives child fragments. It must be set
	 * before createView.
	 */
	private int layoutId;
	/**
	 * Cell layout of the form. reloadForm sets it to null so that setupFormView picks the layout
	 * again.
	 */
	protected CellTable form;
	protected RecordNavigationListener recordListener;
	/**
	 * Row 0 of this table in the loaded form; it supplies link values for child tables, navigation
	 * and new records.
	 */
	private DataRow currentRecord;
	private PopupWindow toolsPopupWindow;
	protected View childTableButton;
	protected TextView childTableNameView;
	/**
	 * Related layers of this table; they are used for the single-child shortcut and the child
	 * popup list.
	 */
	private ArrayList<TableDefinition> childTables;

	/**
	 * Three rows of [container, icon, label] views for the first three tools; the rest go to the
	 * "more" grid.
	 */
	private View[][] toolButtons = new View[3][3];

	/**
	 * Host activity, cast in createView; its ParentTableBean list records the chain of open parent
	 * tables.
	 */
	private DetailsActivity activity;

	/**
	 * Popup listing child tables; it is kept so it can be dismissed when a child is opened, and so
	 * a second one is not stacked.
	 */
	private PopupWindow childPopupWindow;

	/**
	 * The three fill helpers are created in createView. openChildTable and addRecord call them
	 * without null checks, so they need createView to have run.
	 */
	private AttributeAutoFiller toolHandlerOne;

	private CalculatedFieldFiller toolHandlerTwo;

	private IncreaseFieldFill toolHandlerThree;
	/** 添加记录的表单数据 */
	protected ArrayList<DataRow> recordList;

	/**
	 * Applied to the form in setupFormView, so it must be set before the view is created or
	 * reloaded to take effect.
	 */
	private boolean readOnly = false;

	/**
	 * Edit hooks cached per table file name. When this is null, edits go unhandled and both
	 * validate callbacks return false.
	 */
	private FormActionHandler eventHandler;

	/**
	 * A single click listener serves the back, child-table, "more" and list-tool buttons and
	 * dispatches on the view id.
	 */
	public DetailsSidebarFormFragment() {
		toolClickListener = new ViewClickListener() {

			@Override
			public void onClick_try(View view) {
				int resId = view.getId();
				if (resId == R.id.fl_button_full_screen_sidebar_form) {
					openFullScreen();
				} else if (resId == R.id.fl_button_back_sidebar_form) {
					goBack();
				} else if (resId == R.id.fl_button_child_table_sidebar_form) {
					onChildTableClicked(view);
				} else if (resId == R.id.fl_button_tools_sidebar_form_more) {

					// The map store gets the first chance to open a file for this table and
					// record; a true result consumes the click, so the tools grid is not shown.
					FileActionListener fileActionListener = MapzoneApplication.getInstance().getMapStore();
					if (fileActionListener != null) {
						if (fileActionListener.openFile(activity, tableName, recordGuid)) {
							return;
						}
					}

					showToolsPopup(view);
				} else if (resId == R.id.tv_list_tools_previous_record) {
					// The external listener is told first, and the fragment then moves to the
					// neighbouring record itself.
					if (recordListener != null) {
						recordListener.previous();
					}
					navigateRecord(true);
				} else if (resId == R.id.tv_list_tools_next_record) {
					if (recordListener != null) {
						recordListener.next();
					}
					navigateRecord(false);
				} else if (resId == R.id.tv_list_tools_add_record) {
					if (recordListener != null) {
						recordListener.addRecordAction();
					}
					addRecord();
				}
			}
		};
	}

	/**
	 * The activity is stored before the form is built. setPayload registers this fragment with the
	 * application, and onDestroyTry hands it back.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_sidebar_form_layout, container, false);
		activity = (DetailsActivity) getActivity();
		initView(rootView);
		MapzoneApplication.getInstance().setPayload(this);

		// The fill helpers are created after initView; nothing during view setup uses them, but
		// child opening and record adding do.
		toolHandlerOne = new AttributeAutoFiller();
		toolHandlerOne.onStatusChanged(0);

		toolHandlerTwo = new CalculatedFieldFiller();
		toolHandlerTwo.onStatusChanged(0);

		toolHandlerThree = new IncreaseFieldFill();
		toolHandlerThree.setIndex(0);

		MzLog.logDebug("DeailsSidebarFormFragment，执行侧栏表单");
		return rootView;
	}

	/**
	 * Returns the payload to the application and asks the activity to refresh its sidebar before
	 * the base teardown runs.
	 */
	@Override
	public void onDestroyTry() throws Exception {
		MapzoneApplication.getInstance().applyPayload(this);
		if (getActivity() != null) {
			((DetailsActivity) getActivity()).refreshSidebarFragment();
		}
		super.onDestroyTry();
	}

	/**
	 * Builds the form first, because setupListTools needs currentRecord and setupTools needs the
	 * table's fields.
	 */
	private void initView(View rootView) {

		// The full-screen button is hidden here and no click listener is attached to it in this
		// method.
		rootView.findViewById(R.id.fl_button_full_screen_sidebar_form).setVisibility(View.GONE);
		titleView = rootView.findViewById(R.id.tv_title_sidebar_form);
		rootView.findViewById(R.id.fl_button_back_sidebar_form).setOnClickListener(toolClickListener);
		childTableButton = rootView.findViewById(R.id.fl_button_child_table_sidebar_form);
		childTableButton.setOnClickListener(toolClickListener);
		childTableNameView = rootView.findViewById(R.id.fl_button_child_table_name);
		titleView.setText(titleText);

		ScrollFormView scrollFormView = rootView.findViewById(R.id.auto_from_view);

		formView = scrollFormView.getFormView();

		// A layoutId that matches none of the three frames leaves flCategory null, and null is
		// then passed as the panel parent.
		FrameLayout flCategory = null;
		if (layoutId == R.id.fl_layout_sidebar_form_child) {
			flCategory = getActivity().findViewById(R.id.fl_layout_sidebar_form_child);
			formView.setKeyboardShowLayoutId(R.dimen.layout_id_middle_fragmet);
		} else if (layoutId == R.id.fl_layout_sidebar_form) {
			flCategory = getActivity().findViewById(R.id.fl_layout_sidebar_form);
			formView.setKeyboardShowLayoutId(R.dimen.layout_id_lef_fragmet);

		} else if (layoutId == R.id.fl_layout_sidebar_form_third) {
			flCategory = getActivity().findViewById(R.id.fl_layout_sidebar_form_third);
			formView.setKeyboardShowLayoutId(R.dimen.layout_id_right_fragmet);
		}
		formView.setPanelParentView(flCategory);

		// This runs before the listener is attached, so the initial load does not fire the edit
		// callbacks.
		setupFormView(formView);
		formView.setFormViewListener(formViewListener);

		setupListTools(rootView);
		setupTools(rootView);
	}

	/**
	 * Shows the previous/next/add bar in portrait only, when the detail settings enable it and the
	 * relation to the parent has link columns with a label other than "0"; in every other case the
	 * bar is left as it is or hidden.
	 */
	private void setupListTools(View rootView) {
		// 列表切换控制
		if (OrientationHelper.isLandscape() || !APPConfiguration.DetailSettings.isShowChildFormEditTool) {
			rootView.findViewById(R.id.ll_list_tools).setVisibility(View.GONE);
			return;
		}

		// Relation from parentTableName to this table. Its right columns are the link fields
		// shared by sibling records.
		LinkRule defination = getRelation();
		String field = defination.rightColumns();
		String type = defination.getLabel();
		if (TextUtils.isEmpty(field) || type.equalsIgnoreCase("0")) {
			return;
		}

		// Example: link fields "XIAN,CUN" on a record with XIAN=1 and CUN=2 give "XIAN='1' and
		// CUN='2'", which selects all sibling rows for navigation.
		String where = buildWhereClause(this.currentRecord, field);

		if (TextUtils.isEmpty(where)) {
			return;
		}

		rootView.findViewById(R.id.ll_list_tools).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.tv_list_tools_previous_record).setOnClickListener(toolClickListener);
		rootView.findViewById(R.id.tv_list_tools_next_record).setOnClickListener(toolClickListener);
		rootView.findViewById(R.id.tv_list_tools_add_record).setOnClickListener(toolClickListener);

		// A visibility filter can hide only the add button, for tables it reports as not editable;
		// previous and next stay visible.
		SidebarFormChildListFragment.VisibilityFilter fragmentLister = MapzoneApplication.getInstance().getFragmentListener();
		if (fragmentLister != null && !fragmentLister.isEditable(tableName)) {
			rootView.findViewById(R.id.tv_list_tools_add_record_layout).setVisibility(View.GONE);
		}

		// Caches the sibling rows. navigateRecord steps through this list, and notifyFieldValue
		// and addRecord keep it in step with edits.
		TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
		DataRowSet rowSet = table.queryWhere("*", where);
		recordList = rowSet.getRows();
	}

	/**
	 * Loads the current key's record into the form, then records its mzguid and decides whether
	 * the child-table button is visible.
	 */
	protected void setupFormView(UniFormView formView) {
		formView.setContentFitToView(true);

		form = getOrCreateForm(formView.getWidth());

		// Asks for the form once more. If it is still null, the method returns, leaving
		// currentRecord and the child button unchanged.
		if (form == null) {
			form = getOrCreateForm(formView.getWidth());
			if (form == null) {
				return;
			}
		}

		formView.setForm(form);
		formView.loadData(tableName, getQueryFilter());
		formView.setReadOnly(readOnly);

		// Reads row 0 of this table from the loaded form. Everything keyed to the current record,
		// such as guid, links and navigation, uses this row.
		currentRecord = form.getCell(tableName, 0);
		recordGuid = currentRecord.getString("mzguid");
		TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
		childTables = new ArrayList<TableDefinition>();
		String fileName = table.getTableName();
		childTables = DataManager.getInstance().getRelatedLayers(fileName);
		String childType = table.getTableInfo().getShowSubTable();
		// The child button appears only when the sub-table setting is non-empty and not "0" and at
		// least one related layer exists. With exactly one, that layer's display name is shown on
		// the button.
		if (!TextUtils.isEmpty(childType) && !childType.equals("0")) {
			if (childTables.size() > 0) {
				childTableButton.setVisibility(View.VISIBLE);
			} else {
				childTableButton.setVisibility(View.GONE);
			}

			if (childTables.size() == 1) {
				childTableNameView.setText(AppStartup.getDisplayName(childTables.get(0)));
			}
		} else {
			childTableButton.setVisibility(View.GONE);
		}
		// Keyed by the layer's table name rather than tableName; the handler found here receives
		// all the later edit callbacks.
		eventHandler = MapzoneApplication.getInstance().getCacheEntry(fileName);
	}

	/**
	 * Re-reads the record with the current key and redraws the cells without rebuilding the tools.
	 */
	public void refresh() {
		setupFormView(formView);
		formView.reloadCells();
	}

	/**
	 * Only the text-change and validation callbacks do work. Every cell reports itself as not
	 * editable through isCellEditable.
	 */
	protected UniFormCallback formViewListener = new UniFormCallback() {

		@Override
		public void onSelectionChanged(CategoryPanelBase panel) {

		}

		@Override
		public void onRecordChanged(BasePanelFragment f) {

		}

		@Override
		public boolean isCellEditable(IndexedCell cell) {
			return false;
		}

		@Override
		public void onCellClicked(IndexedCell cell) {

		}

		@Override
		public void onCellTextChanged(Cell cell, String oldString) {

			// Runs in this order: subclass hook, then the parent list, then the table's event
			// handler with the form's current row.
			DetailsSidebarFormFragment.this.onCellTextChanged(cell, oldString);

			// The cast requires the changed cell to be an IndexedCell; its suffix is used as the
			// field name.
			IndexedCell suffixCell = (IndexedCell) cell;
			String suffix = suffixCell.getSuffix();

			notifyFieldValue(suffix, oldString);

			// A true result from onEditForm means the handler changed the form, so it is redrawn.
			if (eventHandler != null) {
				DataRow context = formView.getForm().getCell(tableName, 0);
				if (eventHandler.onEditForm(getActivity(), suffix, oldString, context, formEventListener, formView)) {
					formView.refresh();
				}
			}
		}

		// Delegates to onOpenForm with the form's current row; without a handler this returns
		// false.
		@Override
		public boolean validateCell(IndexedCell cell) {
			if (eventHandler != null) {
				DataRow context = formView.getForm().getCell(tableName, 0);
				return eventHandler.onOpenForm(getActivity(), cell.getSuffix(), context, formEventListener, formView);
			}
			return false;
		}

		// Delegates to onSaveForm with the proposed value; without a handler this returns false.
		@Override
		public boolean validateCellValue(IndexedCell pickedCell, String value) {
			if (eventHandler != null) {
				DataRow context = formView.getForm().getCell(tableName, 0);
				return eventHandler.onSaveForm(getActivity(), pickedCell.getSuffix(), value, context,
						formEventListener, formView);
			}
			return false;
		}

		@Override
		public void onCellViewCreated(Cell cell, View inputView) {

		}

		@Override
		public void onLabelViewCreated(LayoutCell cell, View labelView) {

		}
	};

	/**
	 * Empty listener that is handed to the FormActionHandler calls.
	 */
	protected FormListener formEventListener = new FormListener() {
	};

	/**
	 * Hook for subclasses, called before the parent list and event handler are notified.
	 */
	protected void onCellTextChanged(Cell cell, String oldString) {

	}

	/**
	 * Opens a 240 x 160 dp grid of the tools beyond the first three, centred under the clicked
	 * view.
	 */
	private void showToolsPopup(final View clickedView) {

		Context context = clickedView.getContext();
		float dpi = context.getResources().getDisplayMetrics().density;
		View vPopWindow = buildToolsGridView(context);

		// dp are converted to pixels with the display density: at density 2.0 the size is 480 x
		// 320 px.
		int width = (int) (240 * dpi);
		int height = (int) (160 * dpi);

		// Centres the popup on the anchor. Example: a 480 px popup under a 100 px button gives
		// -(380 / 2) = -190.
		int xOffset = -((width - clickedView.getWidth()) / 2);

		// The popup is focusable and has a transparent background, so a touch outside closes it.
		toolsPopupWindow = new PopupWindow(vPopWindow, width, height, true);
		toolsPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		toolsPopupWindow.setOutsideTouchable(true);
		toolsPopupWindow.setTouchable(true);
		toolsPopupWindow.showAsDropDown(clickedView, xOffset, 0);
	}

	/**
	 * Opens a 240 x 240 dp list of child tables under the clicked view, unless that list is
	 * already showing.
	 */
	private void showChildPopup(final View clickedView) {
		if (childPopupWindow != null && childPopupWindow.isShowing()) {
			return;
		}
		Context context = clickedView.getContext();
		float dpi = context.getResources().getDisplayMetrics().density;
		View vPopWindow = buildChildListView(context);

		int width = (int) (240 * dpi);
		int height = (int) (240 * dpi);

		int xOffset = -((width - clickedView.getWidth()) / 2);

		childPopupWindow = new PopupWindow(vPopWindow, width, height, true);
		childPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		childPopupWindow.setOutsideTouchable(true);
		childPopupWindow.setTouchable(true);
		childPopupWindow.showAsDropDown(clickedView, xOffset, 0);
	}

	/**
	 * Starts the camera for this record. getRecordIdentifier prefers the mzguid over the key
	 * value.
	 */
	protected void openDetail() {
		// 拍照
		String tableUID = getRecordIdentifier();
		MapToolHelper.startCameraPhotoWithRequest(getActivity(), tableUID, tableName, currentRecord);
	}

	/**
	 * The grid skips the first three tool names because setupTools places those on the fixed
	 * buttons.
	 */
	private View buildToolsGridView(Context context) {
		List<DetailsMenusBean> list = new ArrayList<DetailsMenusBean>();
		View contentView = LayoutInflater.from(context).inflate(R.layout.popup_tool_layout_sidebar_form, null, false);
		GridView gridView = contentView.findViewById(R.id.gl_tool_sidebar_form);

		TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
		List<String> names = getToolNames(table);

		for (int i = 3; i < names.size(); i++) {
			DetailsMenusBean bean = new DetailsMenusBean(1, names.get(i), getToolIconRes(names.get(i)));
			list.add(bean);
		}

		ToolGridAdapter adapter = new ToolGridAdapter(context, list);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClickTry(AdapterView<?> aView, View view, int position, long id) {
				DetailsMenusBean bean = (DetailsMenusBean) aView.getAdapter().getItem(position);
				// Empty placeholder beans ignore clicks and leave the popup open.
				if (bean.isEmpty()) {
					return;
				}

				// handleMenuItem gets the first chance; onToolSelected runs only when it returns
				// false.
				if (!handleMenuItem(bean)) {
					onToolSelected(bean.getMenuName());
				}
				toolsPopupWindow.dismiss();

			}
		});
		return contentView;
	}

	private View buildChildListView(Context context) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.popup_tool_layout_sidebar_child, null, false);
		ListView listView = contentView.findViewById(R.id.gl_tool_sidebar_listview);
		ToolListAdapter adapter = new ToolListAdapter(context, childTables);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClickTry(AdapterView<?> aView, View view, int position, long id) {
				// The tapped layer is opened directly; openChildTable also dismisses this popup.
				TableDefinition selectTable = (TableDefinition) aView.getAdapter().getItem(position);
				openChildTable(selectTable);
			}
		});
		return contentView;
	}

	/**
	 * 是否处理了菜单项
	 */
	public boolean handleMenuItem(DetailsMenusBean bean) {
		// The base class claims nothing, so every grid item falls through to onToolSelected;
		// subclasses return true for items they handle.
		return false;
	}

	/**
	 * A per-table ToolHandler can claim any tool by returning true from checkAccess; otherwise the
	 * name is matched against the six built-in tools.
	 */
	private void onToolSelected(String toolName) {

		ToolManager manager = ToolManager.getInstance();
		ToolHandler handler = manager.getTool(tableName);
		if (handler != null) {
			if (handler.checkAccess(getActivity(), tableName, toolName)) {
				return;
			}
		}

		switch (toolName) {
		case "拍照":
			openDetail();
			break;
		case "浏览照片":
			// 浏览照片
			String tableUID = getRecordIdentifier();
			MapToolHelper.openPhotoGridForTable(getActivity(), tableName, tableUID);
			break;
		case "数据检查":
			// 数据检查
			String filter = getQueryFilter();
			BaseDetailsActivity.runDataCheck(getActivity(), tableName, filter);
			break;
		case "获取面积":
			// 获取面积
			BaseDetailsActivity.showAreaDialog(this.formView, tableName);
			break;
		case "获取坐标":
			BaseDetailsActivity.fetchCoordinates(this.formView, tableName, getQueryFilter());
			break;
		case "自动填写":
			BaseDetailsActivity.autoFillFields(this.formView, tableName);
			break;

		// Names outside the built-in set, such as ones from a table's toolbox config, do nothing
		// here.
		default:
			break;
		}
	}

	/**
	 * The map store may import the layer instead, using the form's current row and the table's
	 * link rules; a true result stops here.
	 */
	protected void onChildTableClicked(View clickedView) {
		FileActionListener listener = MapzoneApplication.getInstance().getMapStore();
		if (listener != null) {
			DataRow values = formView.getForm().getCell(tableName, 0);
			ArrayList<LinkRule> linkRules = DataManager.getInstance().getRelationsByTable(tableName);
			if (listener.importLayer(activity, tableName, values, linkRules)) {
				return;
			}
		}

		// A single child opens at once; more than one shows the choice popup. The button is
		// visible only when at least one child exists.
		if (childTables.size() == 1) {
			openChildTable(childTables.get(0));
		} else {
			showChildPopup(clickedView);
		}
	}

	/**
	 * Opens childTable relative to the current record: it validates the link, clears slots to the
	 * right, trims the parent chain, then shows a form (label "0") or a list (label "1").
	 */
	protected void openChildTable(TableDefinition childTable) {
		TableDefinition table = DataManager.getInstance().findLayer(tableName);
		LinkRule rule = DataManager.getInstance()
				.getRelation(table.getTableName() + "-" + childTable.getTableName());

		if (childPopupWindow != null && childPopupWindow.isShowing()) {
			childPopupWindow.dismiss();
		}

		// This local shadows the field. The link value goes to the filter and the child fragments,
		// while the ParentTableBean pushed below records this form's own key through
		// this.primaryKeyValue.
		String primaryKeyValue = rule.leftValues(this.currentRecord);

		// With no link value, no child rows can be matched, so the user is told which left columns
		// are empty.
		if (TextUtils.isEmpty(primaryKeyValue)) {
			String fields = rule.leftColumns();

			DialogUtils.getInstance();
			DialogUtils.showSingleButtonDialog(getContext(), getResources().getString(R.string.app_name),
					"主子表关联字段[" + fields + "]的值为空,无法打开子表");
			return;
		}
		List<ParentTableBean> parentTableBeans = new ArrayList<ParentTableBean>();
		Fragment firstChildFragment = this.activity.getSupportFragmentManager()
				.findFragmentById(R.id.fl_layout_sidebar_form_child);
		Fragment firstChildFragmentThird = this.activity.getSupportFragmentManager()
				.findFragmentById(R.id.fl_layout_sidebar_form_third);

		// From the main slot both later slots are cleared; from the child slot only the third is
		// cleared. These removals use plain commit.
		if (layoutId == R.id.fl_layout_sidebar_form) {

			if (firstChildFragment != null) {
				FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
				transaction.remove(firstChildFragment);
				transaction.commit();
			}

			if (firstChildFragmentThird != null) {
				FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
				transaction.remove(firstChildFragmentThird);
				transaction.commit();
			}

		} else if (layoutId == R.id.fl_layout_sidebar_form_child) {

			if (firstChildFragmentThird != null) {
				FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
				transaction.remove(firstChildFragmentThird);
				transaction.commit();
			}

		}

		// Keeps the chain entries up to, but not including, the first one whose parent is this
		// table, so reopening from this level drops deeper entries.
		for (ParentTableBean parentTableBean : this.activity.getTableDefinition()) {
			if (parentTableBean.getParentTableName().equals(this.tableName)) {
				break;
			}

			parentTableBeans.add(parentTableBean);
		}

		this.activity.getTableDefinition().clear();
		this.activity.getTableDefinition().addAll(parentTableBeans);

		// Closes any open edit panel before fragments are swapped.
		PanelManager.closePanel();

		// Label "0" shows one child record as a form and creates that record first if none matches
		// the link.
		if (rule.getLabel().equals("0")) {

			this.activity.getTableDefinition().add(
					new ParentTableBean(this.primaryKeyName, this.primaryKeyValue, this.tableName, 0));

			// Pairs link columns and values by position after splitting on commas. Example:
			// columns "A,B" with value "x,y" give "A='x' and B='y'". A values array shorter than
			// the labels array throws ArrayIndexOutOfBoundsException.
			String[] labels = rule.rightColumns().split(",");
			String[] values = primaryKeyValue.split(",");
			String filter = "";
			for (int i = 0; i < labels.length; i++) {
				if (i == labels.length - 1) {
					filter += labels[i] + "='" + quoteLiteral(values[i]) + "'";
				} else {
					filter += labels[i] + "='" + quoteLiteral(values[i]) + "' and ";
				}
			}
			// 如果没有关联数据，创建一条
			DataRowSet rowSet = childTable.queryWhere("*", filter);
			// A null or empty result leads to a new row that carries an mzguid when the table has
			// that field, the link values, and the auto and calculated fills; the row is saved
			// before the form opens on it.
			if (rowSet == null || rowSet.getRowCount() == 0) {
				DataRow context = new DataRow(childTable.getName());
				if (childTable.getField("mzguid") != null) {
					context.setValue("mzguid", UUID.randomUUID().toString());
				}
				for (int i = 0; i < labels.length; i++) {
					context.setValue(labels[i], values[i]);
				}
				ArrayList<DataRow> rows = new ArrayList<DataRow>();
				rows.add(context);

				MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
				toolHandlerOne.autoFill(mapControl, childTable, rows);

				toolHandlerTwo.autoFill(mapControl, childTable, rows);

				rows.get(0).save();
			}

			// From the main slot, when the chain holds two entries after the trim and push, the
			// form goes into the child slot and this fragment stays.
			if (this.layoutId == R.id.fl_layout_sidebar_form && this.activity.getTableDefinition().size() == 2) {

				// 表单
				DetailsSidebarFormFragment fragment = createChildSidebar(tableName, childTable.getName(),
						primaryKeyValue, rule.rightColumns(), R.id.fl_layout_sidebar_form_child);

				FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fl_layout_sidebar_form_child, fragment);

				// Replacements use commitAllowingStateLoss, so they do not throw if the activity's
				// state has already been saved.
				transaction.commitAllowingStateLoss();

				return;
			} else if (this.layoutId == R.id.fl_layout_sidebar_form) {

				// Otherwise, from the main slot, this fragment is removed and the child form takes
				// over the main slot.
				FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
				transaction.remove(this);
				transaction.commit();

				// 表单
				DetailsSidebarFormFragment fragment = createChildSidebar(tableName, childTable.getName(),
						primaryKeyValue, rule.rightColumns(), R.id.fl_layout_sidebar_form);

				FragmentTransaction transaction2 = this.activity.getSupportFragmentManager().beginTransaction();
				transaction2.replace(R.id.fl_layout_sidebar_form, fragment);

				transaction2.commitAllowingStateLoss();

			} else {
				// 表单
				DetailsSidebarFormFragment fragment = createChildSidebar(tableName, childTable.getName(),
						primaryKeyValue, rule.rightColumns(), R.id.fl_layout_sidebar_form_third);

				// From the child or third slot, the child form goes into the third slot.
				FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fl_layout_sidebar_form_third, fragment);

				transaction.commitAllowingStateLoss();
			}

		} else if (rule.getLabel().equals("1")) {
			// Label "1" shows the matching child rows as a list.
			this.activity.getTableDefinition().add(
					new ParentTableBean(this.primaryKeyName, this.primaryKeyValue, this.tableName, 1));

			PanelManager.closePanel();

			// From the main slot with a chain of one, the list replaces this fragment in the main
			// slot.
			if (this.layoutId == R.id.fl_layout_sidebar_form
					&& this.activity.getTableDefinition().size() == 1) {

				// 列表
				SidebarChildListFragment fragment = this.createChildFragment(tableName, childTable.getName(),
						rule.rightColumns(), primaryKeyValue, R.id.fl_layout_sidebar_form);

				// 关闭第一个表单
				FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
				// This fragment is removed in its own transaction before the replacement is
				// committed.
				transaction.remove(this);
				transaction.commit();

				FragmentTransaction transaction2 = this.activity.getSupportFragmentManager().beginTransaction();
				transaction2.replace(R.id.fl_layout_sidebar_form, fragment);

				transaction2.commitAllowingStateLoss();

				return;
			} else if (this.layoutId == R.id.fl_layout_sidebar_form) {

				// 列表
				SidebarChildListFragment fragment = this.createChildFragment(tableName, childTable.getName(),
						rule.rightColumns(), primaryKeyValue, R.id.fl_layout_sidebar_form_child);

				// From the main slot with a longer chain, the list goes into the child slot and
				// this form stays.
				FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();

				transaction.replace(R.id.fl_layout_sidebar_form_child, fragment);

				transaction.commitAllowingStateLoss();

			} else {

				// 列表
				SidebarChildListFragment fragment = this.createChildFragment(tableName, childTable.getName(),
						rule.rightColumns(), primaryKeyValue, R.id.fl_layout_sidebar_form_child);

				// 关闭第一个表单
				FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
				// From the child or third slot, this fragment is removed and the list goes into
				// the child slot.
				transaction.remove(this);

				transaction.commit();

				FragmentTransaction transaction2 = this.activity.getSupportFragmentManager().beginTransaction();
				transaction2.replace(R.id.fl_layout_sidebar_form_child, fragment);

				transaction2.commitAllowingStateLoss();

			}
		}
	}

	/**
	 * Closes this form using the same slot clearing and chain trimming as openChildTable, then
	 * removes itself.
	 */
	public void closeFragment() {
		List<ParentTableBean> parentTableBeans = new ArrayList<ParentTableBean>();
		Fragment firstChildFragment = this.activity.getSupportFragmentManager()
				.findFragmentById(R.id.fl_layout_sidebar_form_child);
		Fragment firstChildFragmentThird = this.activity.getSupportFragmentManager()
				.findFragmentById(R.id.fl_layout_sidebar_form_third);

		if (layoutId == R.id.fl_layout_sidebar_form) {

			if (firstChildFragment != null) {
				FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
				transaction.remove(firstChildFragment);
				transaction.commit();
			}

			if (firstChildFragmentThird != null) {
				FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
				transaction.remove(firstChildFragmentThird);
				transaction.commit();
			}

		} else if (layoutId == R.id.fl_layout_sidebar_form_child) {

			if (firstChildFragmentThird != null) {
				FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
				transaction.remove(firstChildFragmentThird);
				transaction.commit();
			}
		}

		for (ParentTableBean parentTableBean : this.activity.getTableDefinition()) {
			if (parentTableBean.getParentTableName().equals(this.tableName)) {
				break;
			}

			parentTableBeans.add(parentTableBean);
		}

		this.activity.getTableDefinition().clear();
		this.activity.getTableDefinition().addAll(parentTableBeans);

		PanelManager.closePanel();

		// Uses getActivity() here instead of the cached activity field.
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.remove(this);
		transaction.commit();
	}

	/**
	 * Tells the list in the preceding slot which row, by index, now shows in this form. The main
	 * slot has no preceding slot, so nothing is told from there.
	 */
	protected void notifyRecordChanged(int index, DataRow row) {
		Fragment parentFragment = null;
		if (layoutId == R.id.fl_layout_sidebar_form_child) {
			parentFragment = this.activity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form);
		} else if (layoutId == R.id.fl_layout_sidebar_form_third) {
			parentFragment = this.activity.getSupportFragmentManager()
					.findFragmentById(R.id.fl_layout_sidebar_form_child);
		}

		if (parentFragment != null && parentFragment instanceof SidebarChildListFragment) {
			SidebarChildListFragment parent = (SidebarChildListFragment) parentFragment;
			parent.onRecordSaved(index, row);
		}
	}

	/**
	 * 更新字段值
	 */
	protected void notifyFieldValue(String suffix, String value) {
		// 通知列表更新
		Fragment parentFragment = null;
		// The child slot reports to the main slot, and the third slot reports to the child slot.
		if (layoutId == R.id.fl_layout_sidebar_form_child) {
			parentFragment = this.activity.getSupportFragmentManager().findFragmentById(R.id.fl_layout_sidebar_form);
		} else if (layoutId == R.id.fl_layout_sidebar_form_third) {
			parentFragment = this.activity.getSupportFragmentManager()
					.findFragmentById(R.id.fl_layout_sidebar_form_child);
		}

		if (parentFragment != null && parentFragment instanceof SidebarChildListFragment) {
			SidebarChildListFragment parent = (SidebarChildListFragment) parentFragment;
			parent.updateFieldValue(suffix, value);

			// 本表的请况
			if (recordList != null) {
				// Updates the cached copy of the current record, matched by key ignoring case, so
				// later navigation shows the edited value. This happens only when a parent list
				// exists.
				for (int i = 0; i < recordList.size(); i++) {
					DataRow localRow = recordList.get(i);
					if (localRow.getPrimaryKeyValue().equalsIgnoreCase(currentRecord.getPrimaryKeyValue())) {
						localRow.setValue(suffix, value);
						break;
					}
				}
			}
		}
	}

	/**
	 * Prefers the mzguid. When that is empty, it falls back to the raw key value, which may be a
	 * comma-joined list.
	 */
	private String getRecordIdentifier() {
		String tableUID = TextUtils.isEmpty(recordGuid) ? primaryKeyValue : recordGuid;
		return tableUID;
	}

	/**
	 * A layout registered under the sidebar name wins; otherwise a grid layout is generated from
	 * the table's fields.
	 */
	protected CellTable getOrCreateForm(int width) {

		String name = getSideBarName();
		CellTable table = DataManager.getInstance().getDictionary(name);
		if (table == null) {
			GridLayoutBuilder layoutBuilder = new GridLayoutBuilder();
			// The column count depends on the width the form view reports at call time.
			layoutBuilder.setColumnCount(getColumnCount(width));
			table = layoutBuilder.parse(tableName);
		}
		return table;
	}

	/**
	 * A rule checker may choose a layout name from the current record's values; an empty answer,
	 * or no checker, gives tableName + "-side".
	 */
	protected String getSideBarName() {
		RuleChecker checker = RecordManager.getInstance().getRuleChecker();
		if (checker != null) {
			// Needs a matching record: getRow(0) is read from the query by this form's key.
			DataRow context = DataManager.getInstance().getLayerByName(this.tableName)
					.queryWhere("*", getQueryFilter()).getRow(0);
			String displayName = checker.formatRuleMessage(context, tableName, tableName + "-side");
			if (TextUtils.isEmpty(displayName)) {
				displayName = tableName + "-side";
			}

			return displayName;
		} else {
			String displayName = tableName + "-side";
			return displayName;
		}
	}

	/**
	 * Allows one column per 300 dp of width, with at least one column.
	 */
	private int getColumnCount(int width) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Example: at density 2.0 each column needs 600 px, so width 1300 gives 2 and width 500
		// gives 0, which becomes 1.
		int columnCount = width / (int) (300 * metrics.density);
		columnCount = columnCount >= 1 ? columnCount : 1;
		return columnCount;
	}

	/**
	 * Fills the three fixed tool buttons from the table's tool names and adds a "more" button when
	 * there are more than three.
	 */
	private void setupTools(View contentView) {
		TableDefinition layer = DataManager.getInstance().getLayerByName(tableName);
		ArrayList<FieldDefinition> fields = layer.getFields();
		// A layer with no registered fields gets an error dialog and no tool bar setup.
		if (fields == null || fields.isEmpty()) {
			DialogUtils.showDefaultMessageDialog(getActivity(), "加载表单失败，" + layer.toString() + " 没有注册字段");
			return;
		}

		List<String> names = getToolNames(layer);

		contentView.findViewById(R.id.ll_tools_sidebar_form_tools).setVisibility(View.VISIBLE);

		toolButtons[0][0] = contentView.findViewById(R.id.fl_button_tools_sidebar_form_one);
		toolButtons[0][1] = contentView.findViewById(R.id.fl_button_tools_sidebar_form_one_img);
		toolButtons[0][2] = contentView.findViewById(R.id.fl_button_tools_sidebar_form_one_text);

		toolButtons[1][0] = contentView.findViewById(R.id.fl_button_tools_sidebar_form_two);
		toolButtons[1][1] = contentView.findViewById(R.id.fl_button_tools_sidebar_form_two_img);
		toolButtons[1][2] = contentView.findViewById(R.id.fl_button_tools_sidebar_form_two_text);

		toolButtons[2][0] = contentView.findViewById(R.id.fl_button_tools_sidebar_form_three);
		toolButtons[2][1] = contentView.findViewById(R.id.fl_button_tools_sidebar_form_three_img);
		toolButtons[2][2] = contentView.findViewById(R.id.fl_button_tools_sidebar_form_three_text);

		// The handler sees the buttons before the hide/show pass below, so that pass sets the
		// final visibility of the containers.
		bindToolViews(names, toolButtons);

		// A toolbox config made of a single empty name hides the whole tool bar.
		if (names.size() == 1 && names.get(0).equalsIgnoreCase("")) {
			contentView.findViewById(R.id.ll_tools_sidebar_form_tools).setVisibility(View.GONE);
			return;
		}

		int count = 3;

		// Resets all four buttons on every run, so a reload with fewer tools does not leave stale
		// buttons visible.
		hideToolButtons(names);

		if (names.size() < count) {
			count = names.size();
		}

		// The tag carries the tool name, which toolButtonClickListener reads to route the click.
		for (int i = 0; i < count; i++) {
			String toolName = names.get(i);
			toolButtons[i][0].setVisibility(View.VISIBLE);
			toolButtons[i][0].setTag(toolName);
			toolButtons[i][0].setOnClickListener(toolButtonClickListener);

			toolButtons[i][1].setVisibility(View.VISIBLE);
			toolButtons[i][2].setVisibility(View.VISIBLE);

			((TextView) toolButtons[i][2]).setText(toolName);

			setToolIcon((ImageView) toolButtons[i][1], toolName);
		}

		// 更多按钮
		if (names.size() > count) {
			// Its click goes through toolClickListener, which may hand off to the map store before
			// showing the grid of the remaining tools.
			View moreButton = contentView.findViewById(R.id.fl_button_tools_sidebar_form_more);
			moreButton.setVisibility(View.VISIBLE);
			moreButton.setOnClickListener(toolClickListener);
		}
	}

	/**
	 * Lets a per-table ToolHandler restyle or rewire the three button rows; subclasses may
	 * override this.
	 */
	protected void bindToolViews(List<String> names, View[][] buttons) {
		// 接口，可以自己处理
		ToolManager manager = ToolManager.getInstance();
		ToolHandler handler = manager.getTool(tableName);
		if (handler != null) {
			handler.setButtons(tableName, names, buttons);
		}
	}

	private void hideToolButtons(List<String> names) {
		rootView.findViewById(R.id.fl_button_tools_sidebar_form_one).setVisibility(View.GONE);
		rootView.findViewById(R.id.fl_button_tools_sidebar_form_two).setVisibility(View.GONE);
		rootView.findViewById(R.id.fl_button_tools_sidebar_form_three).setVisibility(View.GONE);
		rootView.findViewById(R.id.fl_button_tools_sidebar_form_more).setVisibility(View.GONE);
	}

	/** 表单的工具 */
	private void setToolIcon(ImageView imageView, String toolName) {

		// Unknown names keep whatever icon the layout gives the ImageView.
		switch (toolName) {
		case "浏览照片":
			imageView.setImageResource(R.drawable.ic_showphoto_pressed);
			break;
		case "拍照":
			imageView.setImageResource(R.drawable.ic_picture_pressed_a);
			break;
		case "自动填写":
			imageView.setImageResource(R.drawable.ic_field_pressed);
			break;
		case "获取面积":
			imageView.setImageResource(R.drawable.ic_gain_arealength_normal);
			break;
		case "获取坐标":
			imageView.setImageResource(R.drawable.ic_get_coordinate_normal);
			break;
		case "数据检查":
			imageView.setImageResource(R.drawable.ic_data_check_normal);
			break;

		default:
			break;
		}
	}

	/** 表单的工具 */
	private int getToolIconRes(String toolName) {

		// Gives the grid items their icons; names outside the six built-in tools get the generic
		// tool icon.
		switch (toolName) {
		case "浏览照片":
			return R.drawable.ic_showphoto_pressed;
		case "拍照":
			return R.drawable.ic_picture_pressed_a;
		case "自动填写":
			return R.drawable.ic_field_pressed;
		case "获取面积":
			return R.drawable.ic_gain_arealength_normal;
		case "获取坐标":
			return R.drawable.ic_get_coordinate_normal;
		case "数据检查":
			return R.drawable.ic_data_check_normal;
		default:
			break;
		}

		return R.drawable.ic_property_tool_button_pressed;
	}

	/**
	 * A non-empty configured toolbox is returned as it is. Otherwise the six built-in tools are
	 * added in a fixed order, each one only when its detail setting is on.
	 */
	public List<String> getToolNames(TableDefinition layer) {
		List<String> names = layer.getTableInfo().getToolboxConfig();
		if (names == null || names.size() == 0) {
			if (names == null) {
				names = new ArrayList<String>();
			}

			if (APPConfiguration.DetailSettings.isShowCamera) {
				names.add("拍照");
			}

			if (APPConfiguration.DetailSettings.isShowPhotos) {
				names.add("浏览照片");
			}

			if (APPConfiguration.DetailSettings.isShowDataCheck) {
				names.add("数据检查");
			}

			if (APPConfiguration.DetailSettings.isShowGetAreaLength) {
				names.add("获取面积");
			}

			if (APPConfiguration.DetailSettings.isShowGetCoordinate) {
				names.add("获取坐标");
			}

			if (APPConfiguration.DetailSettings.isShowDetailAutoFillFields) {
				names.add("自动填写");
			}

		}
		return names;
	}

	/**
	 * Builds a SQL-style filter from the key fields and values. Example: "PK_UID" and "12" give
	 * "PK_UID='12'"; "A,B" and "1,2" give "A='1' and B='2'".
	 */
	public String getQueryFilter() {

		MzLog.logDebug("DeailsSidebarFormFragment，执行getQueryFilter primaryKeyFieldName ："
				+ primaryKeyName + " primaryKeyValue: " + primaryKeyValue);

		// Both sides are split on commas and paired by position. A null primaryKeyValue makes the
		// split throw NullPointerException.
		String[] primaryKeyFiledArr = primaryKeyName.split(",");
		String[] primaryKeyValueArr = primaryKeyValue.split(",");
		String filter = "";
		for (int i = 0; i < primaryKeyFiledArr.length; i++) {
			if (i == primaryKeyFiledArr.length - 1) {
				filter += primaryKeyFiledArr[i] + "='" + quoteLiteral(primaryKeyValueArr[i]) + "'";
			} else {
				filter += primaryKeyFiledArr[i] + "='" + quoteLiteral(primaryKeyValueArr[i]) + "' and ";
			}
		}

		return filter;
	}

	/**
	 * Shared by the three fixed tool buttons; the tool name comes from the view tag set in
	 * setupTools.
	 */
	private ViewClickListener toolButtonClickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View v) {
			String name = (String) v.getTag();
			onToolSelected(name);
		}
	};

	public void setPrimaryKeyName(String primaryKeyName) {
		this.primaryKeyName = primaryKeyName;
	}

	/**
	 * Read in setupFormView, so call it before the view is created or reloaded.
	 */
	public void setReadOnly(boolean isReadOnly) {
		this.readOnly = isReadOnly;
	}

	/**
	 * Opens a separate DetailsActivity on the same table and key through bundle extras.
	 */
	private void openFullScreen() {
		Intent intent = new Intent(getActivity(), DetailsActivity.class);

		Bundle b = new Bundle();
		b.putString("tableName", this.tableName);
		b.putString("PRIMARY_KEY", this.primaryKeyValue);
		b.putString("PRIMARY_NAME", this.primaryKeyName);
		intent.putExtras(b);

		startActivity(intent);
	}

	private void goBack() {
		ToolManager manager = ToolManager.getInstance();
		ToolHandler handler = manager.getTool(tableName);
		// A per-table ToolHandler can take over the back action by returning true from
		// showFragment; otherwise this form is closed.
		if (handler != null) {
			if (handler.showFragment(getActivity(), tableName)) {
				return;
			}
		}
		closeFragment();
	}

	/**
	 * Copies the link-field values of currentRecord into context and returns them joined by
	 * commas. Example: fields "XIAN,CUN" with values 1 and 2 set both on context and return "1,2".
	 */
	private String fillRecordValues(LinkRule rule, DataRow context) {
		String newPk = "";
		// A null rule or a rule without right columns copies nothing and returns an empty string,
		// which callers treat as "no link key".
		if (rule != null && !TextUtils.isEmpty(rule.rightColumns())) {
			String[] array = rule.rightColumns().split(",");
			for (int i = 0; i < array.length; i++) {
				String field = array[i];
				String value = currentRecord.getString(field);
				context.setValue(field, value);

				if (i == array.length - 1) {
					newPk += value;
				} else {
					newPk += value + ",";
				}
			}
		}

		return newPk;
	}

	/**
	 * Builds "key='value'" terms joined by " and ", with values read from context and quotes
	 * doubled.
	 */
	public String buildWhereClause(DataRow context, String primaryKeyFields) {
		String[] labels = primaryKeyFields.split(",");
		String filter = "";
		for (int i = 0; i < labels.length; i++) {
			String key = labels[i];
			String value = quoteLiteral(context.getString(key));
			if (i == labels.length - 1) {
				filter = filter + key + "='" + value + "'";
			} else {
				filter = filter + key + "='" + value + "' and ";
			}
		}

		return filter;
	}

	/**
	 * Doubles single quotes so a value can sit inside '...'; for example, O'Neil becomes O''Neil.
	 * Null passes through.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/** 切换到上一条或下一条关联记录 */
	private void navigateRecord(boolean previous) {
		// Does nothing when the sibling list is null or empty.
		if (recordList != null && recordList.size() != 0 && !recordList.isEmpty()) {
			String currentPk = currentRecord.getPrimaryKeyValue();
			int index = 0;
			// Finds the current record by key, ignoring case; if it is not found, the index stays
			// 0.
			for (int i = 0; i < recordList.size(); i++) {
				if (recordList.get(i).getPrimaryKeyValue().equalsIgnoreCase(currentPk)) {
					index = i;
					break;
				}
			}

			int lastIndex = recordList.size() - 1;
			if (previous) {
				index--;
			} else {
				index++;
			}

			// Stepping past either end shows a toast and leaves the form as it is. Example: with 3
			// rows at index 2, "next" gives 3, which is above lastIndex 2.
			if (previous) {
				if (index < 0) {
					DialogUtils.showShortToast(activity, "当前是第一条记录");
					return;
				}
			} else if (index > lastIndex) {
				DialogUtils.showShortToast(activity, "当前是最后一条记录");
				return;
			}

			DataRow row = recordList.get(index);
			LinkRule defination = getRelation();
			String leftLabels = defination.rightColumns();
			// Writes the current record's link values onto the target row and returns them joined
			// by commas.
			String newPk = fillRecordValues(defination, row);
			if (!TextUtils.isEmpty(newPk)) {
				// The key becomes the link fields plus PK_UID. Example: "XIAN,CUN,PK_UID" with
				// "1,2,57" picks exactly the sibling row 57.
				leftLabels = leftLabels + ",PK_UID";
				newPk = newPk + "," + row.getPrimaryKeyValue();

				// With a rule checker the layout may differ per record, so the form is rebuilt;
				// otherwise only the data is reloaded.
				if (RecordManager.getInstance().getRuleChecker() != null) {
					reloadForm(parentTableName, tableName, leftLabels, newPk, true);
				} else {
					refreshRecord(parentTableName, tableName, leftLabels, newPk);
				}
				// Passes the new index to the parent list.
				notifyRecordChanged(index, row);
			}
		}
	}

	/** 添加数据 */
	private void addRecord() {
		// Builds a new sibling row: guid, link values, parent-config fields, rule defaults,
		// map-store data and the three fill helpers, in that order, then saves it.
		DataRow context = new DataRow(tableName);

		TableDefinition table = DataManager.getInstance().getLayerByName(tableName);
		if (table.getField("mzguid") != null) {
			context.setValue("mzguid", UUID.randomUUID().toString());
		}

		LinkRule defination = getRelation();

		String leftLabels = defination.rightColumns();

		String newPk = fillRecordValues(defination, context);

		// When the table's parent config lists fields, their values are filled in by
		// FieldValueCopier.copyMaxValueFields before the rule checker runs.
		ValueGroup maxFields = table.getTableInfo().getParentConfig();

		if (!maxFields.isEmpty()) {
			FieldValueCopier.copyMaxValueFields(context, maxFields);
		}

		RuleChecker checker = RecordManager.getInstance().getRuleChecker();
		if (checker != null) {
			checker.applyRule(context);
		}

		FileActionListener listener = MapzoneApplication.getInstance().getMapStore();
		if (listener != null) listener.setTargetData(tableName, context);

		ArrayList<DataRow> rows = new ArrayList<>();
		rows.add(context);

		MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
		toolHandlerOne.autoFill(mapControl, table, rows);
		toolHandlerTwo.autoFill(mapControl, table, rows);
		toolHandlerThree.fillIncrease(mapControl, table, rows);

		// Nothing below runs if the save fails; the form stays on the current record.
		if (rows.get(0).save()) {
			DataRow dataRow = rows.get(0);

			// Without link columns the row is still saved, but the form does not switch to it.
			if (TextUtils.isEmpty(newPk)) return;
			leftLabels = leftLabels + "," + "PK_UID";
			newPk = newPk + "," + context.getPrimaryKeyValue();

			// Switches the form to the saved row using the same key shape as navigateRecord.
			if (RecordManager.getInstance().getRuleChecker() != null) {
				reloadForm(parentTableName, tableName, leftLabels, newPk, true);
			} else {
				refreshRecord(parentTableName, tableName, leftLabels, newPk);
			}

			if (recordList != null) {
				// A reload may already have requeried the list with the new row; otherwise it is
				// appended at the end, and its position is passed to the parent list.
				int index = -1;
				for (int i = 0; i < recordList.size(); i++) {
					if (recordList.get(i).getPrimaryKeyValue().equalsIgnoreCase(dataRow.getPrimaryKeyValue())) {
						index = i;
						break;
					}
				}
				if (index < 0) {
					recordList.add(dataRow);
					index = recordList.size() - 1;
				}
				notifyRecordChanged(index, dataRow);
			}
		}
	}

	/**
	 * 重用表单界面，不用每次都销毁
	 */
	public void reloadForm(String parentTableName, String tableName, String leftLabels, String newPk,
			boolean callRuleChecker) {
		// Clearing form makes setupFormView choose the layout again, which a rule checker may make
		// depend on the new record.
		form = null;
		// setTableNames resets primaryKeyName to the layer's uid field, so the link field names
		// must be set after it, as in the block below.
		setTableNames(parentTableName, tableName);
		if (!TextUtils.isEmpty(newPk)) {
			titleView.setText(titleText);
			setPrimaryKeyName(leftLabels);
			setPrimaryKeyValue(newPk);
		}

		// Load the record first, then rebuild the form.
		this.setupFormView(formView);

		formView.rebuildForm();

		// Rerunning the list tools also requeries recordList for the new record's link values.
		if (rootView != null) {
			setupListTools(rootView);
			setupTools(rootView);
		}
	}

	/**
	 * Keeps the current layout and key field names. newPk must list its values in the same order
	 * and count as primaryKeyName.
	 */
	private void refreshRecord(String parentTableName, String tableName, String leftLabels, String newPk) {
		if (!TextUtils.isEmpty(newPk)) {
			setPrimaryKeyValue(newPk);
		}
		// Reloads by the new key, then takes row 0 as the current record so the guid and links
		// follow it.
		formView.loadData(tableName, getQueryFilter());
		DataRow context = form.getCell(tableName, 0);
		currentRecord = context;
		recordGuid = currentRecord.getString("mzguid");

		formView.reloadCells();
	}

	/**
	 * The key value comes before the field names here; createChildFragment takes them the other
	 * way round.
	 */
	private DetailsSidebarFormFragment createChildSidebar(String parentTableName, String tableName,
			String primaryKeyValue, String primaryKeyName, int layoutId) {

		// 表单
		DetailsSidebarFormFragment fragment = FragmentRouter.getInstance().createFeatureFragmentWithTitle(
				parentTableName, tableName, primaryKeyValue, primaryKeyName, layoutId);
		return fragment;
	}

	/**
	 * The field names come before the key value, and callers pass rule.rightColumns() first.
	 */
	private SidebarChildListFragment createChildFragment(String parentTableName, String tableName,
			String primaryKeyName, String primaryKeyValue, int layoutId) {

		// 列表
		SidebarChildListFragment fragment = FragmentRouter.getInstance().createSurveyFragment(parentTableName,
				tableName, primaryKeyName, primaryKeyValue, layoutId);

		return fragment;
	}

	private LinkRule getRelation() {
		TableDefinition parent = DataManager.getInstance().findLayer(parentTableName);
		TableDefinition current = DataManager.getInstance().findLayer(tableName);

		// The relation is looked up by "parentTable-childTable", using the layers' table names.
		LinkRule rule = DataManager.getInstance().getRelation(parent.getTableName() + "-" + current.getTableName());
		return rule;
	}

	public static DetailsSidebarFormFragment newInstance(String parentTableName, String tableName,
			String primaryKeyValue, String primaryKeyFields, int layoutId) {
		DetailsSidebarFormFragment fragment = new DetailsSidebarFormFragment();
		fragment.setTableNames(parentTableName, tableName);
		fragment.setPrimaryKeyValue(primaryKeyValue);
		fragment.setLayoutId(layoutId);
		// Runs after setTableNames, which resets primaryKeyName to the layer's uid field, so the
		// fields passed in take precedence.
		fragment.setPrimaryKeyName(primaryKeyFields);
		return fragment;
	}

	public void setTableNames(String parentTableName, String tableName) {
		this.parentTableName = parentTableName;
		this.tableName = tableName;
		// The title defaults to the table name and becomes the layer's display string when the
		// layer is found.
		this.titleText = tableName;
		TableDefinition definition = DataManager.getInstance().findLayer(tableName);
		if (definition != null) {
			this.primaryKeyName = definition.getUidField();
			this.titleText = definition.toString();
		}
	}

	public void setPrimaryKeyValue(String primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	/**
	 * Read by initView and by every slot decision, so set it before the view is created.
	 */
	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}
}
