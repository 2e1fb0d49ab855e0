/*
 * Presents a DataRowSet as an editable table and acts as its CellSource. setValue writes a cell
 * into the DataRow at the cell's index, saves the row and refreshes the adapter, and getValue
 * reads the value back through getCell. Paging shares pageSize, currentPage, pageCount and
 * totalCount, where pageCount holds the zero-based index of the last page. Column widths split the
 * measured width, less the action menu when it is shown, among the editable columns only.
 */
package com.draderio.mapzone.widget.listview;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.draderio.R;
import com.draderio.grid.cell.CellSource;
import com.draderio.grid.cell.CellStyle;
import com.draderio.grid.cell.IndexedCell;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.TableDefinition;
import com.draderio.screen.DisplayUtil;
import com.draderio.library.PullToRefreshExpandableListView;
import com.calvira.dradavo.util.MapSettings;

import java.util.Map;

public class EditableListView extends LinearLayout implements ListViewCallback,
		CellSource {
	public enum ListLoadMode {
		LoadMode_Page, LoadMode_Pull, LoadMode_None
	}

	private Context context;
	public boolean editable;
	private boolean showMoreActionMenu;
	public boolean addMoreButtonShow;

	private DataRowSet currentData;

	private int allWidth;

	// 默认的填充空白记录的长度
	private int initBlankRows;

	// 每页显示的数据
	private int pageSize;
	// 获取当前的页数
	private int currentPage;
	// 多少页
	public int pageCount;
	// 获取数据的总量
	public int totalCount;
	// 每次添加的行数
	private int addNewRowsStep;

	// 设置数据库表
	public String table;
	// 字段排序
	private String sortField;
	// 设置过滤条件
	private String filter;

	// 监听器
	private ListViewListener listViewListener;

	private PullToRefreshExpandableListView listView;
	private RecordListAdapter adapter;

	Map<String, Integer> columnWeights;

	static {
		// Static initializers run in textual order. This runs before the defaultValueFormat
		// declaration below, and the style survives only because that field has no initializer. A
		// stored size of -1 means no setting and leaves the style null.
		int defaultFormTextSize = MapSettings.getInstanceNoContext()
				.getIntSetting(DisplayUtil.formTextSizeKey, -1);
		if (defaultFormTextSize != -1) {
			setDefaultValueFormatSize(defaultFormTextSize);
		}
	}

	private static CellStyle defaultValueFormat;

	public static void clearDefaultValueFormat() {
		defaultValueFormat = null;
	}

	private boolean hasPrePage() {
		if (currentPage - 1 >= 0)
			return true;
		return false;
	}

	private boolean hasNextPage() {
		// currentPage + 1 must not pass the last page index. With 25 rows at 10 per page the last
		// index is 2, so page 1 has a next page and page 2 does not.
		if (currentPage + 1 <= getPageCount())
			return true;
		return false;
	}

	private int getDefaultColumnWidth() {
		allWidth = getAllWidth();

		// A width of 0 means the view is not measured yet, so the fixed 160 is used. Otherwise 800
		// pixels over 4 editable columns gives 200 each.
		if (allWidth != 0) {
			int column = getVisibleFieldCount();
			return allWidth / column;
		}

		// 获取平分长度宽度
		return (int) ListViewDefaults.defaultColumnWidth;
	}

	public static CellStyle getDefaultValueFormat() {
		return defaultValueFormat;
	}

	private void getNextData() {
		// 添加行没有更新数据时执行

		if (currentData.getRow(0) != null) {
			// Runs only when a first row exists, and the table name comes from that row. The
			// queried page replaces currentData rather than appending to it. On the last page
			// currentPage stays put, so the same page is queried again.
			table = currentData.getRow(0).getTableName();

			TableDefinition tableDef = DataManager.getInstance().findLayer(
					table);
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

	// 获取当前的页数
	private int getPageCount() {
		if (pageCount >= 0 && totalCount != 0) {
			// Yields the zero-based index of the last page: 20 rows at 10 per page gives 1 (pages
			// 0 and 1), and 25 rows gives 2. With no rows it returns 0 and leaves the field as it
			// was.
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

	// 获取当前页的前一页
	private int getPrePage() {
		if (hasPrePage()) {
			currentPage--;
			return currentPage;
		} else {
			return currentPage;
		}
	}

	private int getSumWeight() {
		int weight = 0;
		for (String key : columnWeights.keySet()) {
			int w = columnWeights.get(key);
			weight += w;
		}
		// Each editable column without a configured weight counts as weight 1. Weights 2 and 3
		// with 5 editable columns give 5 + 3 = 8.
		weight += getVisibleFieldCount() - columnWeights.size();
		return weight;
	}

	private int getTotalCount() {

		// An empty table name gives 0 without querying the data layer. Otherwise the count applies
		// the current filter.
		if (table.equals("")) {
			totalCount = 0;
			return totalCount;
		} else {
			totalCount = DataManager.getInstance().findLayer(table)
					.countRows(filter);
			return totalCount;
		}

	}

	public static void setDefaultValueFormatSize(int textSize) {
		if (defaultValueFormat == null) {
			defaultValueFormat = CellStyle.defaultStyleWithColumnSpan();
		}
		defaultValueFormat.setTextSize(textSize);
	}

	public boolean isShowMoreActionMenu() {
		return showMoreActionMenu;
	}

	private Scroller scroller;

	// 计算偏移量
	@Override
	public void computeScroll() {

		super.computeScroll();

		// Each frame scrolls to the scroller's current Y and posts an invalidate, so computeScroll
		// runs again until the animation ends.
		if (scroller != null && scroller.computeScrollOffset()) {
			// 平滑滚动
			scrollTo(0, scroller.getCurrY());
			postInvalidate();
		}
	}

	public int getAddNewRowsStep() {
		return addNewRowsStep;
	}

	public int getAllWidth() {
		// When the menu is shown, the listview_action_width dimension is taken off the measured
		// width.
		if (isShowMoreActionMenu()) {
			return (int) (getMeasuredWidth() - context.getResources()
					.getDimension(R.dimen.listview_action_width));
		} else {
			return getMeasuredWidth();
		}
	}

	public boolean getEditable() {
		return editable;
	}

	public int getFieldCount() {
		if (currentData == null) {
			return 0;
		}

		return currentData.getColumnCount();
	}

	public int getInitBlankRows() {
		return initBlankRows;
	}

	public ListViewListener getListViewListener() {
		return listViewListener;
	}

	public int getMoreActionWidth() {

		return (int) context.getResources().getDimension(
				R.dimen.listview_action_width);
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getRowsPerPage() {
		return pageSize;
	}

	public String getTable() {
		return table;
	}

	public int getVisibleFieldCount() {
		if (currentData == null) {
			return 0;
		} else {
			int editableCount = 0;
			for (int i = 0; i < getFieldCount(); i++) {
				if (currentData.isColumnEditable(i)) {
					editableCount += 1;
				}
			}
			return editableCount;
		}
	}

	public void setAddMoreButtonShow(boolean addMoreButtonShow) {
		this.addMoreButtonShow = addMoreButtonShow;
		if (this.addMoreButtonShow) {
			// Showing the add-more button turns pull-to-refresh off. Passing false leaves the mode
			// unchanged.
			listView.setMode(com.draderio.library.PullToRefreshBase.Mode.DISABLED);
		}

	}

	public void setAddNewRowsStep(int addNewRowsStep) {
		this.addNewRowsStep = addNewRowsStep;
	}

	public void setColumnsWith(float[] columnWeights) {
		// TODO 没有实现该方法
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setInitBlankRows(int initBlankRows) {
		this.initBlankRows = initBlankRows;
	}

	public void setIsShowMoreActionMenu(boolean isShow) {
		this.showMoreActionMenu = isShow;
	}

	public void setLoadMode(ListLoadMode loadMode) {
		// TODO 没有实现该方法
	}

	public void setListViewListener(ListViewListener listViewListener) {
		this.listViewListener = listViewListener;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setRowsPerPage(int rowsPerPage) {
		this.pageSize = rowsPerPage;
	}

	public void setSelectItem(int selectItem) {
		adapter.selectItem(selectItem);
	}

	protected EditableListView(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void setValue(IndexedCell cell, String value) {
		DataRow row = currentData.getRows().get(cell.getIndex());
		// The cell's index picks the row in currentData and its suffix picks the column. The value
		// is set before save so the saved row includes it, and the adapter is notified last.
		row.setValue(cell.getSuffix(), value);// 先设置值
		row.save();// 后保存
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public DataRow getCell(String index, int index2) {
		// Only the integer row index is used; the string key is ignored.
		return currentData.getRow(index2);
	}

	@Override
	public String getValue(IndexedCell cell) {
		return getCell(cell.getRowKey(), cell.getIndex()).getString(
				cell.getSuffix());
	}

	public void setItemSelectable(boolean selectable) {
	}

	public void setExpandableListViewChildClick(boolean open) {
	}
}
