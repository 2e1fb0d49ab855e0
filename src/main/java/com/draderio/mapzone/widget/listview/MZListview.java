/*
 * Shows a paged table of DataRowSet records, with a row of column titles and a footer that either
 * pages through the table or adds records. Each constructor registers a pre-draw listener that
 * records the measured width and calls initHeadingRow. That method builds the headers once, then
 * sets up the paging footer or, outside page mode, pull-to-refresh. Paging buttons and
 * pull-to-refresh share currentPage, pageCount, totalCount and currentData, requery through
 * TableDefinition.queryPage with the current sort, filter and page size, and pass the new page to
 * the adapter. Views are looked up by id, so the layout must contain heading_row, the footer
 * buttons and bottom_ll.
 */
package com.draderio.mapzone.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.draderio.R;
import com.draderio.action.Actionable;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.TableDefinition;
import com.draderio.library.PullToRefreshExpandableListView;
import com.calvira.dradavo.listener.ViewClickListener;

public class MZListview extends LinearLayout implements ListViewHost {

	public enum LoadMode {
		LoadMode_Page, LoadMode_Pull, LoadMode_None
	}

	// 字段排序
	private String sortField;

	private LinearLayout headingRow;
	private Context context;
	// 先获取父控件的宽度
	private int measuredWidth = 0;
	private boolean measured = false;

	private LoadMode loadMode = LoadMode.LoadMode_Page;

	// 是否自动设置列宽
	private boolean autoFitColumns = true;

	private boolean expandableListViewChildClick = true;

	// 表头是否已创建
	private boolean headingBuilt;

	// 过滤条件
	private String filter = "";

	/**
	 * Builds new records for addRecords. getNewRecordIndex is asked again before each record, so
	 * it sees rows already added in the same batch.
	 */
	public static interface RecordSelector {
		DataRow createRecord(int pageIndex);

		// 自增长的字段值
		int getNewRecordIndex(DataRowSet table);
	}

	public MZListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		registerPreDrawListener();
	}

	public MZListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		registerPreDrawListener();
	}

	public MZListview(Context context) {
		super(context);
		this.context = context;
		registerPreDrawListener();
	}

	private Actionable actionListener;

	public Actionable getActionListener() {
		return actionListener;
	}

	/**
	 * @param context
	 *            上下文
	 * @param actionable
	 *            动作监听器
	 */
	public MZListview(Context context,
			Actionable actionable) {
		super(context);
		this.context = context;
		actionListener = actionable;
		registerPreDrawListener();
	}

	public void setActionIsOpen(boolean isopen) {
	}

	// 默认一条记录
	private int defaultListViewRecord = 1;
	// 页面进行添加记录时默认添加一条记录
	private int addListViewRecord = 1;

	public int getAddListViewRecord() {
		return addListViewRecord;
	}

	public void setAddListViewRecord(int addListViewRecord) {
		this.addListViewRecord = addListViewRecord;
	}

	// 获取默认添加的记录数目
	public int getDefalutListViewRecord() {
		return defaultListViewRecord;
	}

	// 设置默认添加的记录数目
	public void setDefalutListViewRecord(int defalutListViewRecord) {
		this.defaultListViewRecord = defalutListViewRecord;
	}

	public void setMZListViewListener(MZListViewListener mzListViewListener) {
	}

	// 一页中展示的数据量
	private int pageSize = 10;

	public int getPageSize() {
		return pageSize;
	}

	// 设置每页显示的行数
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * table starts empty, so getTotalCount returns 0 until initFooter or getNextData copies the
	 * name from the first row.
	 */
	public int totalCount = -1;
	public String table = "";
	private DataRowSet currentData;

	private MZListViewListener.ListViewAdapter adapter;

	private Button homePageButton;
	private Button previousPageButton, totalPageButton, nextPageButton,
			endPageButton, addRecordButton;

	/**
	 * Zero-based index of the page shown. pageCount holds the index of the last page, not the
	 * number of pages.
	 */
	private int currentPage;
	public int pageCount;

	public void setSelectItemExist(boolean isSelectItemExist) {
	}

	public int getColumnCount() {
		if (currentData == null) {
			return 0;
		}

		return currentData.getColumnCount();
	}

	private void getNextData() {
		// 添加行没有更新数据时执行

		if (currentData.getRow(0) != null) {
			// Runs only when a first row exists. The queried page replaces currentData, and on the
			// last page the same page is queried again.
			table = currentData.getRow(0).getTableName();

			TableDefinition tableDef = DataManager.getInstance()
					.getLayerByName(table);
			// 获取下一页的数据，需要更新一下总页数和当前页数数据
			totalCount = getTotalCount();
			pageCount = getPageCount();
			// 根据当前页数以及下一页，获取下一页的滑动的数据
			currentPage = getNextPage();
			currentData = tableDef.queryPage(sortField, filter, pageSize,
					currentPage);
		}
	}

	// 获取当前页的下一页
	private int getNextPage() {
		if (hasNextPage()) {
			currentPage++;
			return currentPage;
		} else {

			return currentPage;
		}

	}

	// 获取当前页的前一页
	private int getPrePage() {
		if (hasPrePage()) {
			currentPage--;
			return currentPage;
		} else {
			return currentPage;
		}
	}

	// 获取当前的页数
	private int getPageCount() {
		if (pageCount >= 0 && totalCount != 0) {
			// Gives the last page index: 20 rows at 10 per page gives 1, and 25 rows gives 2. With
			// no rows it returns 0 without touching the field.
			if (totalCount % pageSize == 0) {
				pageCount = (totalCount / pageSize) - 1;
			} else {
				pageCount = totalCount / pageSize;

			}
			return pageCount;
		} else {

			return 0;
		}

	}

	// 判断是否有前一页
	private boolean hasPrePage() {
		if (currentPage - 1 >= 0) {
			return true;
		} else {
			return false;
		}

	}

	// 判断是否有下一页
	private boolean hasNextPage() {
		// Compares against the last page index, which is recomputed on every call.
		if (currentPage + 1 <= getPageCount()) {
			return true;
		} else {
			return false;
		}

	}

	// 获取总数据量
	private int getTotalCount() {

		// An empty table name gives 0 without a query. Otherwise rows matching the current filter
		// are counted.
		if (table.equals("")) {
			totalCount = 0;
			return totalCount;
		} else {
			totalCount = DataManager.getInstance().getLayerByName(table)
					.countRows(filter);
			return totalCount;
		}

	}

	private PannelListener pannelListener;

	public PannelListener getPannelListener() {
		return pannelListener;
	}

	public void setPannelListener(PannelListener pannelListener) {
		this.pannelListener = pannelListener;
	}

	private PullToRefreshExpandableListView listView;

	private void registerPreDrawListener() {
		ViewTreeObserver vto = getViewTreeObserver();
		// Runs before every draw. The width is reread until a nonzero value is seen, and
		// initHeadingRow returns early once the headers exist. Returning true lets the draw go
		// ahead.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreDraw() {

				// 只获取一次父控件的宽度
				if (!measured || measuredWidth == 0) {
					measuredWidth = getMeasuredWidth();
					measured = true;
				}
				// 为中间列表添加列标题

				initHeadingRow();

				return true;
			}
		});
	}

	// 初始化底部数据
	private void initFooter() {
		// Needs at least one row, because the table name used for counting and paging comes from
		// the first row.
		if (currentData == null || currentData.getRow(0) == null) {
			return;
		}
		table = currentData.getRow(0).getTableName();
		// In closed mode the footer shows either the add-record button or the paging buttons,
		// never both. In open mode only the add-record button can appear, and only when it is
		// enabled.
		if (editMode == EditMode.EditModeClose) {
			// 默认不展示添加更多按钮
			if (this.isAddMoreButtonShow()) {
				findViewById(R.id.add_record_btn).setVisibility(View.VISIBLE);
				// 点击添加更多按钮添加记录
				addRecordButton = (Button) findViewById(R.id.add_record_btn);
				addRecordButton.setOnClickListener(new ViewClickListener() {

					@Override
					public void onClick_try(View v) throws Exception {
						addRecord();
					}
				});

			} else {
				findViewById(R.id.footer_row).setVisibility(View.VISIBLE);
				homePageButton = (Button) findViewById(R.id.listview_home_page_button);
				previousPageButton = (Button) findViewById(R.id.listview_previous_page_button);
				totalPageButton = (Button) findViewById(R.id.listview_current_total_page);
				nextPageButton = (Button) findViewById(R.id.listview_next_page_button);
				endPageButton = (Button) findViewById(R.id.listview_end_page_button);
				refreshPageInfo(currentPage);
				homePageButton.setOnClickListener(pageClickListener);
				previousPageButton.setOnClickListener(pageClickListener);
				nextPageButton.setOnClickListener(pageClickListener);
				endPageButton.setOnClickListener(pageClickListener);
			}

		}
		if (editMode == EditMode.EditModeOpen) {
			if (this.isAddMoreButtonShow()) {
				findViewById(R.id.add_record_btn).setVisibility(View.VISIBLE);
				// 点击添加更多按钮添加记录
				addRecordButton = (Button) findViewById(R.id.add_record_btn);
				addRecordButton.setOnClickListener(new ViewClickListener() {

					@Override
					public void onClick_try(View v) throws Exception {
						addRecord();
					}
				});
			}

		}
	}

	public enum EditMode {

		/*
		 * 可编辑模式
		 */
		EditModeOpen,

		/*
		 * 关闭可编辑模式
		 */
		EditModeClose;
	}

	// 可编辑模式
	public EditMode editMode = EditMode.EditModeClose;

	public EditMode getEditMode() {
		return editMode;
	}

	// 传入true时开启可编辑模式
	public void setEditModeOpen(boolean open) {
		// Passing false leaves the mode as it was.
		if (open) {
			editMode = EditMode.EditModeOpen;
		}
	}

	private void addRecord() {

		// Does nothing without a RecordSelector. It appends getAddListViewRecord() rows (1 by
		// default) to currentData, then selects the last group so the newest record is shown.
		if (recordSelector != null) {
			currentData = addRecords(currentData, recordSelector,
					getAddListViewRecord());
			// 添加数据显示成功后，默认显示当前属性列表，展示最后一条数据
			adapter.selectGroup(currentData.getRowCount() - 1);
		}
	}

	public DataRowSet addRecords(DataRowSet table, RecordSelector selector,
			int count) {

		int i = 0;
		// Modifies and returns the same DataRowSet. A count of 0 or less adds nothing.
		while (i < count) {
			DataRow record = selector
					.createRecord(selector.getNewRecordIndex(table));
			table.addRow(record);
			i++;
		}
		return table;

	}

	public boolean addMoreButtonShow = false;

	public boolean isAddMoreButtonShow() {
		return addMoreButtonShow;
	}

	public void setAddMoreButtonShow(boolean b) {
		this.addMoreButtonShow = b;

	}

	// 刷新分页按钮文字显示
	private void refreshPageInfo(int currentPage) {

		totalCount = getTotalCount();
		pageCount = getPageCount();
		// Both numbers are shown one-based, so page index 0 with last index 2 reads "1/3".
		totalPageButton.setText(currentPage + 1 + "/" + (pageCount + 1));
	}

	private int selectGroupPosition = 0;

	public void setSelectGroupPosition(int selectGroupPosition) {
		this.selectGroupPosition = selectGroupPosition;
	}

	public int getSelectGroupPosition() {
		return selectGroupPosition;
	}

	// 分页按钮点击监听

	public ViewClickListener pageClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			TableDefinition td = DataManager.getInstance()
					.getLayerByName(table);
			// The count and last page index are refreshed on every click, so the end and next
			// buttons follow rows added or removed since the last query.
			totalCount = getTotalCount();
			pageCount = getPageCount();
			// 默认展示第一页
			if (v.getId() == R.id.listview_home_page_button) {
				currentPage = 0;
				currentData = td.queryPage(sortField, filter, pageSize,
						currentPage);

			}

			if (v.getId() == R.id.listview_previous_page_button) {
				// At either end, previous and next stay on the current page, but that page is
				// still queried again.
				currentPage = getPrePage();
				currentData = td.queryPage(sortField, filter, pageSize,
						currentPage);
			}
			if (v.getId() == R.id.listview_next_page_button) {
				currentPage = getNextPage();
				currentData = td.queryPage(sortField, filter, pageSize,
						currentPage);

			}

			if (v.getId() == R.id.listview_end_page_button) {
				// End jumps to the last page index; 25 rows at 10 per page gives page 2.
				currentPage = getPageCount();
				currentData = td.queryPage(sortField, filter, pageSize,
						currentPage);
			}

			// Runs after whichever branch matched, so the label and adapter follow the page just
			// queried.
			refreshPageInfo(currentPage);
			adapter.setTable(currentData);
		}
	};

	private void initRefreshListener() {

		listView.setOnRefreshListener(
				new com.draderio.library.PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

					@Override
					public void onRefresh(
							com.draderio.library.PullToRefreshBase<ExpandableListView> ptrBase) {
						// 添加数据
						getNextData();
						adapter.setTable(currentData);
					}

				});
	}

	private RecordSelector recordSelector;

	private void initHeadingRow() {
		headingRow = (LinearLayout) findViewById(R.id.heading_row);
		// The lookup repeats on every pre-draw, but the headers are built only once.
		if (headingBuilt) {
			return;
		}
		headingRow.removeAllViews();

		for (int i = 0, count = getColumnCount(); i < count; i++) {

			// 若为不可编辑字段，初始化表头的时候不需要显示
			if (!currentData.isColumnEditable(i)) {
				continue;
			}
			ColumnHeaderView tv = new ColumnHeaderView(context);
			tv.setTileSize(ColumnHeaderView.TileSize.TileSizeH1);
			tv.setText(getColumnName(i));
			tv.setWidth(getDefaultColumnWidth());
			tv.setTextAlign(Gravity.CENTER);// 文字居中
			headingRow.addView(tv);
		}

		// Page mode sets up the footer. Any other mode hides bottom_ll and relies on
		// pull-to-refresh.
		if (loadMode == LoadMode.LoadMode_Page) {
			initFooter();
		} else {
			findViewById(R.id.bottom_ll).setVisibility(View.GONE);
			initRefreshListener();
		}

		// Set last, so later pre-draws skip the rebuild only once the headers and the footer or
		// refresh listener are in place.
		headingBuilt = true;
	}

	private String getColumnName(int i) {
		if (currentData == null) {
			return null;
		} else {
			return currentData.getColumnDisplayName(i);
		}

	}

	protected int getDefaultColumnWidth() {
		measuredWidth = getMeasuredWidth();

		// For example, 900 pixels over 3 editable columns gives 300 each. Before measuring, or
		// with auto-fit off, every column gets the fixed 160.
		if (autoFitColumns && measuredWidth != 0) {
			int fieldCount = getShowFieldColumnCount();
			return measuredWidth / fieldCount;
		} else {
			// 获取平分长度宽度
			return (int) ListViewDefaults.defaultColumnWidth;
		}
	}

	public int getShowFieldColumnCount() {
		if (currentData == null) {
			return 0;
		} else {
			int editableCount = 0;
			// Counts only editable columns, matching the headers that initHeadingRow builds.
			for (int i = 0; i < getColumnCount(); i++) {
				if (this.currentData.isColumnEditable(i)) {
					editableCount += 1;
				}
			}
			return editableCount;
		}
	}

	public void setLoadMode(LoadMode loadMode) {
		this.loadMode = loadMode;
	}

	public void setAutoFitColumns(boolean autoFitColumns) {
		this.autoFitColumns = autoFitColumns;
	}

	public void setExpandableListViewChildClick(
			boolean expandableListViewChildClick) {
		this.expandableListViewChildClick = expandableListViewChildClick;
	}

}
