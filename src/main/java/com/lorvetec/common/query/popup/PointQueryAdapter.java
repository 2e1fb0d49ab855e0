/*
 * Lists a query group's form fields as title and value rows in a RecyclerView. setQuery rebuilds
 * the rows from the form's first section only when the form name differs from the one last built.
 * It replaces the record on every call. buildItems chooses and orders the rows by matching
 * trimmed, upper-cased data keys against the group's hidden and visible names. Values are read
 * from the current record when each row is bound. PointQueryPopup calls notifyDataSetChanged after
 * setQuery.
 */
package com.lorvetec.common.query.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.formview.view.CellView;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.query.model.QueryGroup;
import com.calvira.dradavo.util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PointQueryAdapter extends RecyclerView.Adapter<PointQueryAdapter.ItemViewHolder> {

	private Context context;
	/**
	 * Record whose values fill the rows. getItemCount is zero until setQuery runs, so no row is
	 * bound before this is set.
	 */
	private RecordModel data;
	private List<FormCell> items;
	/**
	 * Starts empty, so the first setQuery builds rows unless the form's name is itself empty.
	 */
	private String lastFormName;

	public PointQueryAdapter(Context context) {
		this.context = context;
		this.lastFormName = "";
		this.items = new ArrayList<>();
	}

	/**
	 * Hidden names are first removed from a key index. Visible names are then taken in their
	 * listed order, and the remaining fields follow in form order. Example: fields A, B, C, D with
	 * hidden [B] and visible [d, c] give D, C, A. A name that is both hidden and visible is
	 * dropped.
	 */
	private List<FormCell> buildItems(QueryGroup group) {
		FormPage form = group.getForm();
		List<FormCell> formCells = form.getSection(0).getFields();
		List<String> hiddenNames = group.getHiddenNames();
		List<String> visibleNames = group.getVisibleNames();
		// 如果没有限制隐藏和显示的字段，则把所有字段展示出来。
		if (ListUtils.isEmpty(visibleNames) && ListUtils.isEmpty(hiddenNames)) {
			// With no restrictions, the first section's field list is returned without filtering.
			return formCells;
		}

		List<FormCell> result = new ArrayList<>();
		HashMap<String, FormCell> map = PointQueryAdapter.indexByName(group);
		// 先移走隐藏的字段
		if (!ListUtils.isEmpty(hiddenNames)) {
			// Hidden names are matched after trim and upper-casing; names not in the form are
			// ignored.
			Iterator removeIterator = hiddenNames.iterator();
			while (removeIterator.hasNext()) {
				String name = ((String) removeIterator.next()).trim().toUpperCase();
				map.remove(name);
			}
		}

		// 如果设置了显示字段列表，则按照显示字段列表显示。
		if (!ListUtils.isEmpty(visibleNames)) {
			Iterator iterator = visibleNames.iterator();
			while (iterator.hasNext()) {
				String name = ((String) iterator.next()).trim().toUpperCase();
				// Removing the entry keeps a name listed twice from appearing twice and stops the
				// final loop from adding the field again.
				FormCell generalFormCell = map.remove(name);
				if (generalFormCell != null) {
					result.add(generalFormCell);
				}
			}
		}

		// 如果显示字段列表中没包含剩余字段，则会有有效字段被遗漏的风险，所以需要把有用的字段列表都挑选出来。
		for (FormCell generalFormCell : formCells) {
			// Only fields still in the index, those neither hidden nor already placed, are
			// appended in form order.
			if (map.containsKey(generalFormCell.getDataKey().trim().toUpperCase())) {
				result.add(generalFormCell);
			}
		}

		return result;
	}

	/**
	 * Rows are rebuilt only when the form name changes, so a new group for a same-named form keeps
	 * the old rows even if its hidden or visible names differ.
	 */
	public void setQuery(QueryGroup group) {
		FormPage form = group.getForm();
		if (lastFormName.equals(form.getName())) {
			// 如果表单没有变化，则只需要更新表单数据。
		} else {
			// 如果表单发生变化，则需要重新初始化列表
			this.items = buildItems(group);
			this.lastFormName = form.getName();
		}
		this.data = group.getData();
	}

	/**
	 * Keys are the trimmed, upper-cased data keys of the first section; when two fields share a
	 * key, the later one wins.
	 */
	public static HashMap<String, FormCell> indexByName(QueryGroup group) {
		List<FormCell> formCells = group.getForm().getSection(0).getFields();
		HashMap<String, FormCell> map = new HashMap<>();
		for (FormCell cell : formCells) {
			map.put(cell.getDataKey().trim().toUpperCase(), cell);
		}
		return map;
	}

	@Override
	public void onBindViewHolder(PointQueryAdapter.ItemViewHolder holder, int position) {
		holder.bind(this.items.get(position), position);
	}

	@Override
	public PointQueryAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = inflater.inflate(R.layout.item_view_point_query, parent, false);
		return new ItemViewHolder(view, viewType);
	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	class ItemViewHolder extends RecyclerView.ViewHolder {
		private TextView titleView;
		private TextView valueView;

		public ItemViewHolder(View view, int viewType) {
			super(view);
			// getItemViewType is not overridden, so the type is the default 0 and both views are
			// always looked up.
			if (viewType == 0) {
				this.titleView = view.findViewById(R.id.tv_title_name_group_child_point_query);
				this.valueView = view.findViewById(R.id.tv_value_name_group_child_point_query);
			}
		}

		public void bind(FormCell cell, int position) {
			this.titleView.setText(cell.getTitle());
			this.titleView.setTag(Integer.valueOf(position));
			if (this.valueView != null) {
				String value = data.getValue(cell.getDataKey());
				// A null value, or the literal text "null", shows as empty; other values are
				// trimmed.
				if (value != null && !value.equals("null")) {
					value = value.trim();
				} else {
					value = "";
				}

				if (!TextUtils.isEmpty(value)) {
					int showDecimals = cell.getShowDecimals();
					// Only a positive decimals setting reformats a non-empty value.
					if (showDecimals > 0) {
						value = CellView.formatText(value, showDecimals);
					}
				}

				this.valueView.setText(value);
			}

		}
	}
}
