/*
 * A filter bar that, depending on its type, shows a text search box, a row of per-record filter
 * views with a reset button, or both, and reports the user's input to a FilterBarListener. setType
 * and setFilterItems both call refreshFilters, so they can come in either order, and nothing is
 * built while type is still -1. Each ReportRecord gets a FilterView keyed by its title, and a
 * click dispatches on the record's status to a dictionary dialog, a two-value toggle, a date panel
 * or the listener. Dialog callbacks find the view by tag, store the choice on the record and pass
 * the listener the records that now hold input.
 */
package com.lorvetec.common.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetec.common.R;
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.dialog.DatePanel;
import com.lorvetec.common.dialog.DictDialog;
import com.lorvetec.common.dialog.PanelUtils;
import com.lorvetec.common.form.BinaryChoice;
import com.lorvetec.common.form.ReportRecord;
import com.calvira.dradavo.listener.ViewClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/** 筛选栏，提供筛选输入，清除筛选条件，并面板化显示各筛选项，以便能直接对筛选项进行选择输入。 */
public class MzFilterBar extends FrameLayout implements TextWatcher,
		DictDialog.DictDialogListener, DatePanel.DateSelectListener {

	/** 筛选栏的事件监听器。 */
	public interface FilterBarListener {
		/** 用户输入的筛选项发生变化。 */
		void onItemChanged(ReportRecord item, List<ReportRecord> items);

		/** 点击某项，之后应自行实现对该筛选项的操作。 */
		void onItemClicked(FilterView view, ReportRecord item);

		/** 查询 {@link DictDialog} 所需字典数据。 */
		CodeTree queryDictionary(List<ReportRecord> items, String name);

		/** 用户输入条件。 */
		void onTextInput(List<ReportRecord> items, String condition);

		/** 重设了筛选栏。 */
		void onReset();
	}

	private ViewGroup filterLayout;

	private ViewGroup searchLayout;

	private EditText searchInput;

	private TextView allDataButton;

	/**
	 * These records are shared with the caller: selections are written onto them, and
	 * filterVisibleItems reads them back to decide what the listener receives.
	 */
	private List<ReportRecord> filterItems;

	/**
	 * -1 means no type has been set yet; 0 is search only, 1 is filters only and 2 is both, as
	 * handled in updateSearchMode.
	 */
	private int type = -1;

	private FilterBarListener listener;

	private SimpleDateFormat dateFormat;

	private ViewClickListener itemClickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View v) {
			FilterView view = (FilterView) v;

			ReportRecord item = view.getFilterItem();

			// Status picks the input style: 0 opens a dictionary dialog, 1 toggles between two
			// dictionary values, 2 opens a date panel and 3 is left to the listener. Any other
			// value does nothing.
			switch (item.getStatus()) {
			case 0:
				showDictDialog(view.getContext(), item);
				break;
			case 1:
				applySingleSelect(view, item);
				break;
			case 2:
				showFilterDialog(view.getContext(), item);
				break;
			case 3:
				if (listener != null) {
					listener.onItemClicked(view, item);
				}

				break;
			default:
				break;
			}

		}

	};
	
	private ViewClickListener allDataClickListener = new ViewClickListener() {
		
		@Override
		public void onClick_try(View v) {
			// 重设筛选栏
			resetFilters();

			// resetFilters has already cleared every view and attachment by the time onReset
			// fires.
			if (listener != null) {
				listener.onReset();
			}
		}
	};

	/**
	 * Maps each item title to its view. Dialog callbacks use their tag as the key, so a tag that
	 * is not a title yields null. With duplicate titles only the last view is kept here, although
	 * every view is still added to the layout.
	 */
	private HashMap<String, FilterView> itemViews = new HashMap<String, FilterView>();

	public MzFilterBar(Context context) {
		this(context, null, 0);
	}

	/** 根据滤项重新构建视图。 */
	private void buildFilterViews() {
		// removeAllViewsInLayout does not request a new layout, which is why refreshFilters calls
		// requestLayout itself when the list is empty.
		filterLayout.removeAllViewsInLayout();

		if (filterItems == null || filterItems.size() < 0) {
			return;
		}

		itemViews.clear();

		float density = getContext().getResources().getDisplayMetrics().density;
		// 8 dp in pixels, for example 16 at density 2, used as the left, top and bottom margin of
		// each item.
		int withMarginWidth = (int) (8 * density);

		for (ReportRecord item : filterItems) {
			FilterView filterView = createItemView(item);

			filterView.setOnClickListener(itemClickListener);

			LinearLayout.LayoutParams lParams;

			// Examples: count 80 at density 2 gives a fixed 160 px. Count -2 gives width 0 with
			// weight 2, so the item shares free space with the other weighted items.
			if (item.getCount() > 0) {
				// count 大于 0 时，直接设置固定宽度。
				lParams = new LinearLayout.LayoutParams((int) (item.getCount() * density),
						LayoutParams.MATCH_PARENT);
			} else if (item.getCount() == 0) {
				// count 等于 0 时，自适应宽度。
				lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.MATCH_PARENT);
			} else {
				// count 小于 0 时，以其绝对值作为权重
				lParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
				lParams.weight = item.getCount() * -1;
			}

			lParams.setMargins(withMarginWidth, withMarginWidth, 0,
					withMarginWidth);

			itemViews.put(item.getTitle(), filterView);
			filterLayout.addView(filterView, lParams);
		}
	}

	/** 根据筛选类型确定筛选样式。 */
	private void refreshFilters() {
		// With no type yet, calling setFilterItems first builds nothing until setType is called.
		if (type == -1) {
			return;
		}

		if (type == 0) {
			// 输入搜索
			updateSearchMode(type);
		} else if (filterItems != null && !filterItems.isEmpty()) {
			// For type 1 or 2 with items, the layout mode is applied before the views are built.
			// Type 0 ignores the items entirely.
			updateSearchMode(type);
			buildFilterViews();
		} else if (filterItems != null) {
			// An empty list only clears the old views; the mode is not switched on this branch.
			buildFilterViews();
			filterLayout.requestLayout();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Fires after every edit with the whole text and the records that hold input, or with an
		// empty list when no records have been set.
		if (listener != null) {
			listener.onTextInput(filterItems != null ? filterVisibleItems(filterItems)
					: new ArrayList<ReportRecord>(), s.toString());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Requires filterItems to be set, since the second loop walks it directly.
	 */
	public void resetFilters() {
		Iterator<FilterView> iterator = itemViews.values().iterator();

		while (iterator.hasNext()) {
			iterator.next().reset();
		}

		for (ReportRecord item : filterItems) {
			item.clearAttachments();
		}
	}

	/** 获取所有用户输入过的筛选项。 */
	public List<ReportRecord> getInputFilterItems() {
		// Returns a new list on each call, but the records inside it are the shared ones.
		return filterVisibleItems(filterItems);
	}

	public int getType() {
		return type;
	}

	/** 设置日期格式化器。 */
	public void setDateFormat(String pattern) {
		// Only dates confirmed after this call use the new pattern; text already shown is not
		// reformatted.
		dateFormat = new SimpleDateFormat(pattern);
	}

	/** 设置筛选栏的事件监听器。 */
	public void setFilterBarListen(FilterBarListener listen) {
		this.listener = listen;
	}

	/** 设置滤项信息。 */
	public void setFilterItems(List<ReportRecord> items) {
		this.filterItems = items;

		refreshFilters();
	}

	/** 设置筛选栏宽度，单位：dp；小于等于 0 时直接作为布局宽度。 */
	public void setFilterLayoutWidth(int width) {
		// Changes the existing params in place, so the new size applies at the next layout pass.
		// Non-positive values are used as raw widths, which lets MATCH_PARENT (-1) or WRAP_CONTENT
		// (-2) pass through. Positive values are dp, so 100 at density 3 gives 300 px.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) filterLayout
				.getLayoutParams();

		if (width <= 0) {
			layoutParams.width = width;
			layoutParams.weight = 0;
		} else {
			float density = getResources().getDisplayMetrics().density;
			layoutParams.width = (int) (width * density);
			layoutParams.weight = 0;
		}
	}

	/** 设置搜索栏宽度，单位：DP。*/
	public void setSearchLayoutWidth(int width) {
		// searchLayout is only looked up in updateSearchMode, so this must follow a setType call
		// that reached that method.
		float density = getResources().getDisplayMetrics().density;
		int px = (int) (width * density);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchLayout.getLayoutParams();
		params.width = px;
		params.weight = 0;
	}

	/** 设置筛选类型。 */
	public void setType(int type) {
		this.type = type;

		refreshFilters();
	}

	public MzFilterBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void showFilterDialog(Context context, ReportRecord item) {
		// The bar itself is the listener, and its onConfirmDate looks the view up by the panel's
		// tag.
		DatePanel dialog = new DatePanel(context, item.getTitle(),
				1, item.getCode());
		dialog.setListener(this);
		dialog.show();
	}

	public MzFilterBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Default pattern, used until setDateFormat replaces it.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// 添加视图
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.view_filter_bar_layout, this, true);

		// The inflated layout is attached to this bar, so findViewById finds its children. The
		// search views are looked up later, in updateSearchMode.
		filterLayout = (ViewGroup) findViewById(R.id.ll_filter_top_layout_filter_view);
		allDataButton = (TextView) findViewById(R.id.btn_all_data_filter_bar);
		allDataButton.setOnClickListener(allDataClickListener);
	}

	/** 显示字典对话框，如果没有获取到对应的字典，则弹出提示。 */
	private void showDictDialog(Context context, ReportRecord item) {
		CodeTree tree = findDictionary(item);

		// A null tree covers both cases: no listener is set, or the listener has no dictionary for
		// this title.
		if (tree != null) {
			DictDialog dict = new DictDialog(context, item.getTitle(),
					item.getCode());
			// Passes the codes of the record's current attachments along with the tree.
			dict.setData(tree, collectNames(item.getAttachments()));
			dict.setHandler(this);
			dict.show();
		} else {
			Toast.makeText(context,
					"没有获取到 " + item.getCode() + " 的字典。", Toast.LENGTH_LONG)
					.show();
		}
	}

	/** 在所有滤项中筛选出拥有用户输入的项目。 */
	private List<ReportRecord> filterVisibleItems(List<ReportRecord> items) {
		// Keeps the original order. An empty input gives an empty list, and a new list is built on
		// each call.
		List<ReportRecord> list = new ArrayList<ReportRecord>();

		for (ReportRecord item : items) {
			if (!item.isEmpty()) {
				list.add(item);
			}
		}

		return list;
	}

	/** 构建二选项目。 */
	private BinaryChoice buildSelection(ReportRecord item) {
		CodeTree tree = findDictionary(item);

		if (tree != null) {
			List<CodeNode> nodes = tree.getNodes();
			// Fewer than two nodes gives null, which applySingleSelect reports with a toast. Nodes
			// after the second are ignored, and the first two are passed second-then-first.
			if (nodes != null && nodes.size() >= 2) {
				CodeNode node1 = nodes.get(0);
				CodeNode node2 = nodes.get(1);
				return new BinaryChoice(true, node2, node1);
			}
		}

		return null;
	}

	/** 查找字典。 */
	private CodeTree findDictionary(ReportRecord item) {
		// The listener receives the records that currently hold input along with the title.
		return listener != null ? listener.queryDictionary(
				filterVisibleItems(filterItems), item.getTitle()) : null;
	}

	/** 将字典项的代码收集到列表。 */
	private List<String> collectNames(List<CodeNode> nodes) {
		// Collects each node's code, not its name; a null list gives an empty result.
		List<String> list = new ArrayList<String>();

		if (nodes != null) {
			for (CodeNode node : nodes) {
				list.add(node.getCode());
			}
		}

		return list;
	}

	@Override
	public boolean onCompleted() {
		return false;
	}

	@Override
	public boolean onClearDate(String tag, Date start, Date end) {
		return false;
	}

	@Override
	public boolean onConfirmDate(String tag, Date start, Date end) {
		// The tag must be a title in itemViews, otherwise view is null.
		FilterView view = itemViews.get(tag);

		ReportRecord item = view.getFilterItem();

		item.setTime(start, end);

		// With both start and end, the view shows two lines at text size 14. With start only, it
		// shows one line at size 16. With no start, the view is deselected and shows the item code
		// again.
		if (start != null) {
			String text = dateFormat.format(start);
			if (end != null) {
				text += "\n" + dateFormat.format(end);
				view.setMaxLines(2);
				view.setTextSize(14);
			} else {
				view.setMaxLines(1);
				view.setTextSize(16);
			}
			view.setValue(text);
			view.setSelected(true);
		} else {
			view.setSelected(false);
			view.setValue(item.getCode());
		}

		if (listener != null) {
			// The listener is notified after the record and view are updated, so the list it gets
			// already includes this change.
			listener.onItemChanged(item, filterVisibleItems(filterItems));
		}

		return false;
	}

	/** 构建单选项目，并实现简单的单选逻辑。 */
	private void applySingleSelect(FilterView view, ReportRecord item) {
		// The BinaryChoice is cached on the record, so later clicks toggle the same pair instead
		// of querying the dictionary again.
		BinaryChoice ownner = item.getOwner();

		if (ownner == null) {
			ownner = buildSelection(item);
			if (ownner == null) {
				Toast.makeText(view.getContext(),
						"没有获取到 " + item.getCode() + " 的字典", Toast.LENGTH_LONG)
						.show();
				return;
			}
			item.setOwner(ownner);
		}

		// Each click toggles the choice, and the current node becomes the record's only
		// attachment.
		ownner.toggle();
		CodeNode current = ownner.current();
		List<CodeNode> attachments = new ArrayList<CodeNode>();

		attachments.add(current);

		item.setAttachments(attachments);
		view.setValue(current.toString());
		view.setSelected(true);

		if (listener != null) {
			listener.onItemChanged(item, filterVisibleItems(filterItems));
		}
	}

	private void updateSearchMode(int type) {
		switch (type) {
		case 0:
			// Search only: the reset button and filter row are hidden, and the search box gets 16
			// dp side margins and 8 dp top and bottom margins (32 and 16 px at density 2).
			allDataButton.setVisibility(View.GONE);
			filterLayout.setVisibility(View.GONE);
			searchLayout = (ViewGroup) findViewById(R.id.ll_search_top_layout_filter_view);
			searchLayout.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchLayout
					.getLayoutParams();
			float density = getResources().getDisplayMetrics().density;
			int withMarginWidth = (int) (16 * density);
			int height = (int) (8 * density);
			layoutParams.setMargins(withMarginWidth, height, withMarginWidth,
					height);

			searchInput = (EditText) findViewById(R.id.et_input_top_filter_bar);
			// The watcher is removed before it is added, so repeated calls register it only once.
			searchInput.removeTextChangedListener(this);
			searchInput.addTextChangedListener(this);
			break;
		case 1:
			searchLayout = (ViewGroup) findViewById(R.id.ll_search_top_layout_filter_view);
			// Filters only: the search box is hidden, and the reset button and filter row are
			// shown.
			searchLayout.setVisibility(View.GONE);
			allDataButton.setVisibility(View.VISIBLE);
			filterLayout.setVisibility(View.VISIBLE);
			break;
		case 2:
			// Both modes: everything is shown and the watcher is attached. The type 0 search
			// margins are not applied here.
			allDataButton.setVisibility(View.VISIBLE);
			filterLayout.setVisibility(View.VISIBLE);
			searchLayout = (ViewGroup) findViewById(R.id.ll_search_top_layout_filter_view);

			searchInput = (EditText) findViewById(R.id.et_input_top_filter_bar);
			searchLayout.setVisibility(View.VISIBLE);
			searchInput.removeTextChangedListener(this);
			searchInput.addTextChangedListener(this);
			break;
		default:
			break;
		}
	}

	/** 创建筛选项的视图。 */
	private FilterView createItemView(ReportRecord item) {
		FilterView view = new FilterView(getContext());
		view.setFilterItem(item);
		return view;
	}

	@Override
	public boolean onConfirm(String tag, List<CodeNode> items) {
		FilterView view = itemViews.get(tag);

		ReportRecord item = view.getFilterItem();

		item.setAttachments(items);

		// Null or empty attachments still overwrite the record, and the view goes back to showing
		// the item code, unselected.
		if (items != null && !items.isEmpty()) {
			String value = "";
			int index = 0;

			// Joins the node texts with commas, so nodes A and B give A,B.
			for (CodeNode node : items) {
				if (index++ != 0) {
					value += ",";
				}
				value += node.toString();
			}
			view.setValue(value);
			view.setSelected(true);
		} else {
			view.setValue(item.getCode());
			view.setSelected(false);
		}

		if (listener != null) {
			listener.onItemChanged(item, filterVisibleItems(filterItems));
		}

		return false;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public boolean onValidate(String tag, List<CodeNode> items) {
		return false;
	}

	@Override
	public void onNextRequest() {
		PanelUtils.releaseListener(this);
	}

}
