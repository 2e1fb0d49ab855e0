/*
 * Wraps subclass-supplied row content in a shared row frame holding a checkbox, an optional extra
 * button and a split line, and keeps the selection as a SparseBooleanArray keyed by item position.
 * getView inflates the frame once and asks newItemView for content: first with a null convertView,
 * later with the existing content view to refill. It places that content between the checkbox and
 * the button, then clears and reattaches listeners for the current position on every bind.
 * Selection changes through the checkbox listener when checkable is set, through row clicks in a
 * choice mode, or through the bulk methods. Row clicks go to onItemAction in CHOICE_MODE_NONE or
 * when forceItemAction is set, and extra-button clicks go to onItemClick. removeSelectedItems
 * compacts the list and then clears the position-keyed selection.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.constants.MapSourceConfig;

import com.calvira.dradavo.listener.CheckedChangeListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 可选择列表支持适配器
 * 
 * <pre>
 * 1.可切换[单选][多选]模式
 * 2.支持任意类型数据项
 * 3.可定制扩展按钮显示
 * 4.设置复选框监听能关闭
 * 5.设置列表项点击能关闭
 * 6.支持强制设置点击触发列表项动作
 * 7.支持提供一键全选获取选中列表和移除选中/全选项
 * 8.支持设置固定高度
 * </pre>
 * 
 * @param <T> 被封装的数据项类型
 */
public abstract class SelectableListAdapter<T> extends BaseAdapter {
	/**
	 * Shared by both click listeners, which drop clicks arriving within 130 ms of the last
	 * accepted one. Only the extra button and the no-choice row path update it.
	 */
	private long lastClickTime = 0;

	/**
	 * -1 keeps the layout's own row height; any other value overrides the row root's height in
	 * getView.
	 */
	protected int itemHeight = -1;

	/** true:列表项响应点击，false:禁止列表项点击 */
	protected boolean itemClickable = true;

	/** true:复选框可点击并监听选中变化 */
	protected boolean checkable = true;

	/** 强制触发列表项点击动作 */
	protected boolean forceItemAction = false;

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 数据项绑定视图
	 * 
	 * @return 列表项
	 */
	protected abstract View newItemView(int position, View convertView,
			ViewGroup parent);

	/*
	 * 列表项附加按钮点击时触发
	 */
	protected abstract void onItemClick(View itemView, int position);

	/*
	 * 列表项点击时触发
	 */
	protected abstract void onItemAction(View itemView, int position);

	/*
	 * 列表项附加按钮点击时触发
	 */
	private ViewClickListener extraButtonListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastClickTime > 130) {
				lastClickTime = currentTime;
				// The position comes from the plain tag that bind sets on the extra button.
				onItemClick(v, (Integer) v.getTag());
			}
		}
	};

	/*
	 * 添/删选中项列表
	 */
	private CheckedChangeListener checkChangeListener = new CheckedChangeListener() {
		@Override
		public void onCheckedChangedTry(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				// The tag is the row position set in bind, so the key is the item's index in
				// items.
				checkedItems.put((Integer) buttonView.getTag(), true);
			} else {
				checkedItems.delete((Integer) buttonView.getTag());
			}
		}
	};

	/*
	 * 列表项点击响应
	 */
	private ViewClickListener itemClickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View view) throws Exception {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastClickTime > 130) {
				// Read from the tag keyed by the view's id, because the row root's plain tag holds
				// its ViewHolder.
				int position = (Integer) view.getTag(view.getId());

				// 无选择模式直接触发点击事件
				if (choiceMode == CHOICE_MODE_NONE) {
					lastClickTime = currentTime;
					onItemAction(view, position);
					return;
				}

				// 如果设置为强制开放事件
				if (forceItemAction) {
					onItemAction(view, position);
					return;
				}

				// 如果无强制开放事件模式
				if (checkedItems.get(position)) {
					checkedItems.delete(position);
				} else
					checkedItems.put(position, true);
				// 必须调用，用于重绘checkbox
				notifyDataSetChanged();
			}
		}
	};

	public SelectableListAdapter(Context context, List<T> mParcels) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// A null list becomes an empty one; otherwise the caller's list object is kept, so
		// removeSelectedItems and appendItems change that same list.
		this.items = mParcels != null ? mParcels : new ArrayList<T>();
		checkedItems = new SparseBooleanArray();
	}

	/**
	 * 获取选择项列表
	 * 
	 * @return 选中项的数据
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<T> getSelectedItems() {
		// SparseBooleanArray keeps keys sorted, so results follow list order: checked {3, 0}
		// returns item 0 and then item 3.
		ArrayList<T> items = new ArrayList<T>();
		for (int i = 0; i < checkedItems.size(); i++)
			items.add(this.items.get(checkedItems.keyAt(i)));

		return items;
	}

	/**
	 * 是否有选中项
	 * 
	 * @return true:有选中项
	 */
	public boolean hasSelection() {
		return checkedItems.size() > 0;
	}

	/**
	 * 反选所有项：已选中的取消选中，未选中的选中
	 */
	public void toggleSelectAll() {
		// Example: three items with {1} checked become {0, 2} checked.
		if (items == null || items.size() == 0) {
			return;
		}

		for (int i = 0; i < items.size(); i++) {
			if (checkedItems.get(i)) {
				checkedItems.delete(i);
			} else {
				checkedItems.put(i, true);
			}
		}

		notifyDataSetChanged();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public T getItem(int position) {
		if (items != null && items.size() > 0) {
			if (position <= items.size()) {
				return items.get(position);
			}
		}

		return null;
	}

	protected class ViewHolder {
		View itemView;
		View contentView;
		CheckBox checkBox;
		View extraButton;
		View splitLine;

		/**
		 * Runs before the state is restored, so the setChecked call in getView cannot fire the
		 * listener left over from the row's previous position.
		 */
		void unbind() {
			checkBox.setOnCheckedChangeListener(null);

			if (showExtraButton)
				extraButton.setOnClickListener(null);

			itemView.setOnClickListener(null);
		}

		void bind(int position) {
			// Stored under the view id as key, leaving the root's plain tag for the ViewHolder.
			itemView.setTag(itemView.getId(), position);
			checkBox.setTag(position);

			// 仅当处于可选状态时生效
			if (checkable) {
				checkBox.setClickable(true);
				checkBox.setOnCheckedChangeListener(checkChangeListener);
			}

			if (showExtraButton) {
				extraButton.setTag(position);
				extraButton.setOnClickListener(extraButtonListener);
			}

			if (itemClickable)
				itemView.setOnClickListener(itemClickListener);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup itemRoot = null;
		ViewHolder holder = null;
		if (convertView == null) {
			itemRoot = (ViewGroup) inflater.inflate(R.layout.mlist_item_main,
					parent, false);
			holder = new ViewHolder();
			// The frame layout must hold the checkbox at child 0 and the extra button at child 1;
			// inserting the content at index 1 then pushes the button to index 2.
			holder.checkBox = (CheckBox) itemRoot.getChildAt(0);
			holder.extraButton = itemRoot.getChildAt(1);
			holder.splitLine = itemRoot.findViewById(R.id.mlist_item_splitline);
			// Passing itemRoot as parent lets the subclass inflate content with layout params from
			// itemRoot; the RelativeLayout cast below depends on those params.
			holder.contentView = newItemView(position, null, itemRoot);
			holder.itemView = itemRoot;
			itemRoot.addView(holder.contentView, 1);// 索引插入,必须在checkbox后
			RelativeLayout.LayoutParams rightParam = (RelativeLayout.LayoutParams) holder.contentView
					.getLayoutParams();
			rightParam.addRule(RelativeLayout.RIGHT_OF, holder.checkBox.getId());
			rightParam.addRule(RelativeLayout.LEFT_OF,
					holder.extraButton.getId());
			holder.contentView.setLayoutParams(rightParam);
			itemRoot.setTag(holder);
		} else {
			itemRoot = (ViewGroup) convertView;
			holder = (ViewHolder) itemRoot.getTag();
			// On reuse the subclass refills the existing content view, and its return value is
			// ignored.
			newItemView(position, holder.contentView, itemRoot);
			holder.unbind();
		}
		if (itemHeight != -1)
			itemRoot.getLayoutParams().height = itemHeight;

		// 处理展示分割线
		if (position == items.size() - 1)
			holder.splitLine.setVisibility(View.GONE);
		else
			holder.splitLine.setVisibility(View.VISIBLE);

		if (showExtraButton)
			holder.extraButton.setVisibility(View.VISIBLE);
		else
			holder.extraButton.setVisibility(View.GONE);

		if (choiceMode == CHOICE_MODE_NONE)
			holder.checkBox.setVisibility(View.GONE);
		else {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(checkedItems.get(position));
		}
		holder.bind(position);

		return itemRoot;
	}

	/** 全选所有项 */
	public void selectAll() {
		if (items == null) {
			return;
		}
		int length = items.size();
		if (length != 0) {
			// Treats a checked count equal to the item count as already all selected, e.g. 5 items
			// with 5 checked returns with no refresh.
			if (length == checkedItems.size()) {
				return;
			}
			for (int i = 0; i < length; i++) {
				checkedItems.put(i, true);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * 解除所有项选中状态
	 */
	public void clearSelection() {
		// There is no refresh here, so visible checkboxes keep their old state until the list
		// redraws.
		checkedItems.clear();
	}

	/**
	 * 确认后删除当前选中项并且刷新列表
	 */
	public void confirmDeleteSelected() {
		if (checkedItems.size() == 0) {
			DialogUtils.getInstance().showMessageDialog(context, "请先选择删除项。");
			return;
		}

		DialogUtils.getInstance().showMessageDialogOptional(context,
				MapSourceConfig.appName, "确定删除当前选中项？", false,
				new DialogUtils.ClickHandler() {
					@Override
					public void onClickListener_try(View v,
							Dialog dialog) {
						dialog.dismiss();
						// Any click other than the cancel button goes on to delete.
						if (v.getId() == R.id.dialog_cancel) {
							return;
						}

						removeSelectedItems();

						notifyDataSetChanged();
					}
				});
	}

	/**
	 * 移除当前选中项
	 */
	public void removeSelectedItems() {
		// Example: items [A, B, C, D] with {1, 3} checked leave {0:A, 2:C} after the deletes, and
		// the list is refilled in place as [A, C].
		SparseArray<T> allItems = new SparseArray<T>();
		for (int i = 0; i < items.size(); i++)
			allItems.put(i, items.get(i));

		items.clear();

		for (int i = 0; i < checkedItems.size(); i++)
			allItems.delete(checkedItems.keyAt(i));

		for (int i = 0; i < allItems.size(); i++)
			items.add(allItems.valueAt(i));

		checkedItems.clear();
	}

	/**
	 * 设置数据源
	 * 
	 * <p>
	 * 请注意：此方法会直接替换原来数据源，并且刷新列表
	 * </p>
	 */
	public void setItems(List<T> mParcels) {
		this.items = mParcels;
		notifyDataSetChanged();
	}

	/**
	 * 为列表尾部追加元素项
	 * 
	 * @param isRemoveExisted 是否强制移除旧项
	 */
	public void appendItems(List<T> mParcels, boolean isRemoveExisted) {
		if (mParcels != null && this.items != null) {
			// With existing items, the list reference is replaced; when the current list is empty,
			// the new items are appended to it. A null argument only triggers the refresh.
			if (isRemoveExisted && this.items.size() > 0) {
				this.items = mParcels;
			} else
				this.items.addAll(mParcels);
		}

		// 必须调用，用于重绘checkbox
		notifyDataSetChanged();
	}

	/**
	 * 控制显示按钮
	 * 
	 * @param showExtraButton true:显示，false:隐藏
	 */
	public void setShowExtraButton(boolean showExtraButton) {
		// There is no refresh here; the new setting applies on the next getView.
		this.showExtraButton = showExtraButton;
	}

	/**
	 * 选择模式切换，慎用！！！原模式为选择模式时，重新分配选择器
	 * 
	 * <pre>
	 * 选择模式切换时一键刷新列表<br/>
	 * <strong>注意：原模式为选择模式时，重新分配选择器用以容纳选中项索引。</strong><br/><br/>
	 *  
	 * 可用参数-{@link CHOICE_MODE_NONE}：无选择  
	 * 可用参数-{@link CHOICE_MODE_SINGLE}：单选模式  
	 * 可用参数-{@link CHOICE_MODE_MULTIPLE}：多选模式
	 * </pre>
	 */
	public void setChoiceMode(int choiceMode) {
		if (this.choiceMode == choiceMode)
			return;
		// Leaving a choice mode discards the selection; switching from CHOICE_MODE_NONE keeps the
		// current array.
		if (this.choiceMode == CHOICE_MODE_SINGLE
				|| this.choiceMode == CHOICE_MODE_MULTIPLE)
			checkedItems = new SparseBooleanArray();

		this.choiceMode = choiceMode;

		if (getCount() > 0)
			notifyDataSetChanged();
	}

	/*
	 * 上下文实例
	 */
	protected Context context;

	/*
	 * 数据项列表
	 */
	protected List<T> items;

	protected int cursor;

	/*
	 * 已选择项的索引
	 */
	protected SparseBooleanArray checkedItems;

	/*
	 * 布局加载器
	 */
	protected LayoutInflater inflater;

	/**
	 * 初始化模式（无选择）<br/>
	 * 可用参数-{@link CHOICE_MODE_NONE}：无选择
	 */
	public static final int CHOICE_MODE_NONE = 0;
	/**
	 * 单选模式<br/>
	 * 可用参数-{@link CHOICE_MODE_SINGLE}：单选模式
	 */
	public static final int CHOICE_MODE_SINGLE = 1;
	/**
	 * 多选模式<br/>
	 * 可用参数-{@link CHOICE_MODE_MULTIPLE}：多选模式
	 */
	public static final int CHOICE_MODE_MULTIPLE = 2;
	/*
	 * 选择模式,默认没有选择模式
	 */
	protected int choiceMode = CHOICE_MODE_NONE;
	/*
	 * 显示和隐藏附加按钮
	 */
	public boolean showExtraButton;
}
