/*
 * Shows DataRow objects as rows of equal-width single-line text cells, one cell per display field
 * taken from the owning QueryList, and lets a tapped row expand a bar of action buttons beneath
 * it. setItems builds the actions (detail always, locate only for spatial tables) and calls
 * notifyDataSetChanged, which collapses any open bar and reloads row count, row height and fields
 * from the QueryList; getView then inflates or resizes a row and binds its cells. Private tag
 * objects mark the cell container, the action bar and the divider so they can be found inside a
 * row, and integer position tags on rows and buttons lead back to items. At most one row is
 * expanded, recorded by expandedPosition and expandedRow.
 */
package com.draderio.mapzone.widget.query;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.action.Action;
import com.draderio.action.BusinessAction;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import cn.dradavo.mapzone.view.BasePopup;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

/**
 * <p>
 * Description: 查询结果列表适配器，行内可展开动作条（详情、定位等）。
 * </p>
 */
@SuppressWarnings("serial")
public class QueryResultAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<DataRow> items = new ArrayList<>();// 列表项数据
    private ArrayList<Action> actions = new ArrayList<>();// 动作项数据
    private String[] fields;
    private double rowHeight;
    /**
     * count changes only in notifyDataSetChanged, so the list shows nothing until setItems or a
     * notify runs.
     */
    private int textSize = 14, textColor = Color.BLACK, count;
    private QueryList queryList;
    private LinearLayout.LayoutParams cellParams, rowParams, dividerParams;
    private boolean locationEnabled;
    /**
     * 用于标记的对象
     */
    private static final Object cellsTag = new Object(), actionsTag = new Object(), dividerTag = new Object();
    /**
     * 记忆选中位置
     */
    private int selectedPosition = -1;
    /**
     * -1 means no row is expanded; it always changes together with expandedRow.
     */
    private int expandedPosition = -1;// 展开位置
    private LinearLayout expandedRow = null;// 展开行对象

    /**
     * Zero width with weight 1 makes every cell take an equal share of the row width; row and
     * divider heights come from resources and the list.
     */
    public QueryResultAdapter(QueryList queryList) {
        this.context = queryList.getContext();
        this.queryList = queryList;
        this.cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        this.cellParams.weight = 1;
        this.rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) context.getResources().getDimension(R.dimen.query_list_item_height));
        this.dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                queryList.getDividerHeight());
    }

    @Override
    public int getCount() {
        // May be smaller than the item count because it is capped at the list's page size.
        return this.count;
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 显示行元素
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any exception while building the row is printed and the view is returned as it stands.
        try {
            if (convertView == null) {
                convertView = inflateRow(position, parent);
            } else {
                // A recycled row may have been built for a different field count or row height, so
                // it is resized before binding.
                resizeRow(convertView, position);
            }
            // 配置定位行为
            View btnLocation = convertView.findViewById(R.id.btn_location_query_list_item);
            // The locate button carries the row position for locateClickListener.
            btnLocation.setTag(position);
            // 显示内容
            this.bindCells((LinearLayout) convertView, position);
            // The row's own position tag is what clickListener reads to expand or collapse it.
            convertView.setTag(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * 强制更新列表
     */
    @Override
    public void notifyDataSetChanged() {
        if (this.items == null) {
            return;
        }
        // 先把展开项折叠起来
        if (this.expandedRow != null) {
            // The open bar is removed first because its row view may be recycled for another
            // position after the refresh.
            this.removeExpandedRow(this.expandedRow);
            this.expandedPosition = -1;
            this.expandedRow = null;
        }
        // 刷新要显示的行数
        this.count = Math.min(this.queryList.getPageSize(), items.size());
        this.rowHeight = this.queryList.getItemHeight();
        // Fields must be loaded before getView, since inflateRow, resizeRow and bindCells all
        // index this array.
        this.fields = this.queryList.getShowFields(); // 刷新显示的字段
        super.notifyDataSetChanged();
    }

    /**
     * 修改行内容
     *
     * @param row      显示对象
     * @param position 位置
     */
    private void bindCells(LinearLayout row, int position) {
        LinearLayout cellContainer = (LinearLayout) row.findViewWithTag(cellsTag);
        DataRow item = items.get(position);
        // Relies on the container holding at least fields.length text cells, which inflateRow and
        // resizeRow ensure.
        for (int i = 0, len = this.fields.length; i < len; i++) {
            String fieldName = this.fields[i];
            TextView text = (TextView) cellContainer.getChildAt(i);
            text.setText(item.getFormattedValue(fieldName));
        }
    }

    /**
     * 数据项 获取当前所有行
     */
    public ArrayList<DataRow> getItems() {
        return items;
    }

    /**
     * 生成展开的动作条对象
     *
     * @return View 对象
     */
    private View createActionRow(int position) {
        // 按照动作的定义内容，新建对应的动作元素
        LinearLayout actionRow = new LinearLayout(context);
        // The bar uses the row height and aligns its buttons to the right.
        actionRow.setGravity(Gravity.RIGHT);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setLayoutParams(rowParams);
        if (this.actions != null && this.actions.size() > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    (int) context.getResources().getDimension(R.dimen.query_list_item_height));
            for (int i = 0, len = this.actions.size(); i < len; i++) {
                Action action = this.actions.get(i);
                Button btn = new Button(context);
                btn.setText(action.getLabel());
                btn.setTextColor(context.getResources().getColor(R.color.uni_panel_text_bg));
                // Two keyed tags carry the row position and the Action; actionClickListener reads
                // both back.
                btn.setTag(33554433, position);
                btn.setTag(33554434, action);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                btn.setSingleLine();
                btn.setOnClickListener(actionClickListener);
                actionRow.addView(btn, params);
            }
        }
        // The marker lets removeExpandedRow find the bar inside the row.
        actionRow.setTag(actionsTag);
        return actionRow;
    }

    /**
     * 显示表功能列表
     *
     * @param view     触发对象
     * @param position 行序号
     */
    private void showActionMenu(View view, int position) {
        // Icons and names are built in action order, so a menu index picks the same entry in both
        // lists and in the action list; labels other than the two known ones get icon 0.
        ArrayList<Integer> icons = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        if (this.actions != null && this.actions.size() > 0) {
            for (int i = 0, len = this.actions.size(); i < len; i++) {
                Action libAction = this.actions.get(i);
                names.add(libAction.getLabel());
                if (libAction.getLabel().equals("定位")) {
                    icons.add(R.drawable.queryitemlocation);
                } else if (libAction.getLabel().equals("详情")) {
                    icons.add(R.drawable.queryitemdetail);
                } else {
                    icons.add(0);
                }
            }
        }
        // ActionMenu maps the chosen menu index back to an action and runs it on the row at
        // position.
        ActionMenu am = new ActionMenu(position, this.actions);
        // 显示出来等着用户挑选
        BasePopup listPopupWindow = new BasePopup(context, view, icons,
                names, true, am.itemListener);
    }

    /**
     * 行点击事件：展开或收起动作条
     */
    private ViewClickListener clickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            Object o = v.getTag();
            // Tapping the open row collapses it; tapping another row collapses the old bar first
            // and then expands the new one.
            if (o != null && o instanceof Integer) {
                // 记忆选中位置
                selectedPosition = (Integer) o;
                if (expandedPosition == selectedPosition) {
                    // 收缩
                    removeExpandedRow(expandedRow);
                    expandedPosition = -1;
                    expandedRow = null;
                } else {
                    // 收缩旧的
                    if (expandedRow != null && expandedPosition != -1) {
                        removeExpandedRow(expandedRow);
                        expandedPosition = -1;
                        expandedRow = null;
                    }
                    LinearLayout row = (LinearLayout) v;
                    // 展开底层显示新的
                    if (row.getChildCount() < 2) {
                        addExpandedRow(row, selectedPosition);
                        // 记录状态
                        expandedPosition = selectedPosition;
                        expandedRow = row;
                    }
                }
            }
        }

    };
    /**
     * 显示弹出菜单的委托类
     */
    private ViewClickListener functinsButtonClickListner = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // The tag must be an Integer position, otherwise the cast throws inside onClick_try.
            int position = (Integer) v.getTag();
            // 显示功能菜单
            showActionMenu(v, position);
        }

    };

    /**
     * 显示点击事件委托类，用于显示详情、空间定位等动作
     */
    private ViewClickListener actionClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            // Both keyed tags set in createActionRow must be present with the right types;
            // otherwise nothing is invoked.
            Object bo = v.getTag(33554434);
            if (bo != null && bo instanceof Action) {
                Action action = (Action) bo;
                Object bo2 = v.getTag(33554433);
                if (bo2 == null || !(bo2 instanceof Integer)) {
                    return;
                }
                int position = (Integer) bo2;
                action.invoke(items.get(position));
            }
        }
    };

    /**
     * 定位地图上显示的委托类
     */
    private ViewClickListener locateClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // Passes the whole item list with the position and the list's query parameters so
            // DataManager can apply its locate rules.
            int position = (Integer) v.getTag();
            // 查询定位规则
            DataManager.getInstance().checkRules(items, position, queryList.getQueryBean());
        }

    };

    /**
     * Keeps the action list that was current when the menu opened, while items is read at
     * selection time.
     */
    private class ActionMenu {
        private int position;
        private ArrayList<Action> actions;

        public ActionMenu(int position, ArrayList<Action> actions) {
            ActionMenu.this.position = position;
            ActionMenu.this.actions = actions;
        }

        public ItemClickListener itemListener = new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int pos, long id) {
                Action action = ActionMenu.this.actions.get(pos);
                action.invoke(items.get(position));
            }

        };
    }

    /**
     * 将扩展的对象加入到单元格列表内
     *
     * @param parent   容器
     * @param position 位置序号
     */
    private void addExpandedRow(ViewGroup parent, int position) {
        // The divider is added before the bar, so it sits between the cells and the buttons.
        View actionRow = createActionRow(position);
        // 分割内容的虚拟线
        TextView divider = new TextView(context);
        divider.setBackgroundColor(context.getResources().getColor(R.color.item_line_backgraound));
        divider.setTag(dividerTag);
        parent.addView(divider, this.dividerParams);
        parent.addView(actionRow);
    }

    /**
     * 将扩展的对象从单元格列表内移除
     *
     * @param parent 容器
     */
    private void removeExpandedRow(ViewGroup parent) {
        // 分割内容的虚拟线
        View divider = parent.findViewWithTag(dividerTag);
        // Each part is removed only if found, so a row that is not expanded is left unchanged.
        if (divider != null) {
            parent.removeView(divider);
        }
        View actionRow = parent.findViewWithTag(actionsTag);
        if (actionRow != null) {
            parent.removeView(actionRow);
        }
    }

    /**
     * 单元格区域延长到合适的高度，去掉多余cell，补足新增的cell，确保底线对齐
     *
     * @param rowView  列表项对象
     * @param position 位置序号
     */
    private void resizeRow(View rowView, int position) {
        LinearLayout line = ((LinearLayout) rowView).findViewWithTag(cellsTag);
        ViewGroup.LayoutParams params = line.getLayoutParams();
        // Heights come from truncated cumulative offsets so rounding does not add up: with
        // rowHeight 40.5, row 0 gets 40 and row 1 gets 81 - 40 = 41.
        params.height = ((int) ((position + 1) * rowHeight)) - ((int) (position * rowHeight));
        int oldCount = line.getChildCount();
        int desiredCount = this.fields.length;
        if (oldCount > desiredCount) {
            // Cells are removed from the end, keeping the first desiredCount in field order.
            for (int i = oldCount; i > desiredCount; i--) {
                // 移除多余的单元格
                line.removeViewAt(i - 1);
            }
        } else if (oldCount < desiredCount) {
            addCells(line, desiredCount - oldCount);
        }
    }

    /**
     * 创建单行对象
     *
     * @param position 位置序号
     * @param parent   父容器
     * @return 数据行对象
     */
    private LinearLayout inflateRow(int position, ViewGroup parent) {
        LinearLayout row = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_query_list_layout, parent, false);
        // Odd positions get the alternate background; the colour is set only when the row is
        // inflated.
        if (position % 2 == 1) {
            row.setBackgroundColor(context.getResources().getColor(R.color.item_backgraound));
        }
        LinearLayout cellsContainer = (LinearLayout) row.findViewById(R.id.ll_cells_line_query_list);
        ViewGroup.LayoutParams params = cellsContainer.getLayoutParams();
        // 平分高度，尽量避免精度逼迫移位
        params.height = ((int) ((position + 1) * this.rowHeight)) - ((int) (position * this.rowHeight));
        // 行末定位按钮
        Button btnLocate = (Button) row.findViewById(R.id.btn_location_query_list_item);
        // The locate listener is attached only when location is enabled at the moment the row is
        // inflated.
        if (this.locationEnabled) {
            btnLocate.setVisibility(View.VISIBLE);
            btnLocate.setOnClickListener(this.locateClickListener);
        }
        // 按配置内容增加cell
        int cellQty = this.fields.length;
        addCells(cellsContainer, cellQty);

        cellsContainer.setTag(cellsTag);
        return row;
    }

    /**
     * 加入字段
     *
     * @param cellsContainer
     * @param cellQty
     */
    private void addCells(LinearLayout cellsContainer, int cellQty) {
        // Every cell shares the single weighted LayoutParams instance.
        LinearLayout.LayoutParams cellParams = this.cellParams;
        TextView text = null;
        for (int i = 0; i < cellQty; i++) {
            text = new TextView(this.context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
            text.setMaxLines(1);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setTextColor(this.textColor);
            text.setGravity(Gravity.CENTER);
            cellsContainer.addView(text, cellParams);
        }
    }

    /**
     * 设置数据集
     *
     * @param items 数据行集合
     */
    public void setItems(ArrayList<DataRow> items) {
        // A null list becomes an empty one; a non-null list is kept as passed, so later changes to
        // it show after the next notify.
        this.items = (items == null) ? new ArrayList<DataRow>() : items;
        String tableName = this.queryList.getTableName();
        // 根据配置动作化
        BusinessAction style = DataManager.getInstance().getStyle(tableName);
        // 标准动作配置
        ArrayList<Action> actions = new ArrayList<>();
        // 查看详细数据
        actions.add(new Action("Action_DetailView", "详情", style));
        TableDefinition table = DataManager.getInstance().findLayer(tableName);
        // Locate is offered only for tables found and marked spatial.
        if (table != null && table.isSpatial()) {
            // 定位动作
            actions.add(new Action("Action_LocateOnMap", "定位", style));
        }
        this.actions = actions;
        notifyDataSetChanged();
    }

    /**
     * 设置是否可用定位
     *
     * @param locationEnabled true 可定位，false 不可定位
     */
    public void setLocationEnabled(boolean locationEnabled) {
        // Takes effect only for rows inflated afterwards; existing rows keep their button state.
        this.locationEnabled = locationEnabled;
    }

    /**
     * 重置
     */
    public void reset() {

    }

}
