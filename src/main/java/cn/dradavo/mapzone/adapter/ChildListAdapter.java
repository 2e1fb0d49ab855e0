/*
 * Shows the child records linked to a parent table as swipeable rows of up to four columns, and
 * deletes a child record along with matching rows in related tables. The constructors load the
 * tables related to the parent from the DataManager and set up the swipe menu; the caller then
 * supplies records and columns. Selection state lives in a fragment or a PositionListener. After a
 * delete, the fragment takes precedence in clearing its forms and resetting selection. Deleting
 * asks for confirmation, deletes the row, deletes linked rows in each related table, then removes
 * the row from the list and redraws.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.SidebarFormChildListFragment;
import cn.dradavo.mapzone.helper2.RecordManager;
import cn.dradavo.mapzone.callback.RuleChecker;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.LinkRule;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.swipelistview.SwipeMenuItem;
import com.draderio.mapzone.swipelistview.SwipeMenuAdapter;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class ChildListAdapter extends SwipeMenuAdapter {

    private Context context3;
    private SidebarFormChildListFragment fragment;
    private List<DataRow> records;
    private List<FieldDefinition> columns;
    private TableDefinition parentTable;
    /**
     * Tables related to the parent table; each is a target of the cascade delete.
     */
    private ArrayList<TableDefinition> tables = new ArrayList<>();
    private PositionListener callback;
    /**
     * Swipe menu entries; the delete entry has id 1, the only id onMenuItemClick acts on.
     */
    private ArrayList<SwipeMenuItem> mMenuItems = new ArrayList<>();

    public ChildListAdapter(Activity context, TableDefinition pt) {
        // Starts with an empty record list that setRecords replaces later.
        this(context, new ArrayList<DataRow>(), pt);
    }

    public ChildListAdapter(Activity context, List<DataRow> records, TableDefinition pt) {
        super(context);
        this.context3 = context;
        this.records = records;
        this.parentTable = pt;
        this.columns = new ArrayList<>();
        DataManager dm = DataManager.getInstance();
        // Looked up once, here, from the parent's table name; the cascade uses this list as it
        // stood at construction.
        tables = dm.getRelatedLayers(pt.getTableName());

        SwipeMenuItem item = new SwipeMenuItem(1, "删除", -1, 0xFFFF3B30);
        mMenuItems.add(item);
    }

    private boolean isPositionSelected(int position) {
        // A row counts as selected if it matches the fragment's position or the listener's
        // position; when both are set, both are checked.
        if (fragment != null && position == fragment.getPosition()) {
            return true;
        }
        return callback != null && position == callback.getPosition();
    }

    /**
     * Same as the three-argument constructor, except the delete entry is added only when canDelete
     * is true; otherwise the swipe menu has no entries.
     */
    public ChildListAdapter(Activity context, List<DataRow> records, TableDefinition pt, boolean canDelete) {
        super(context);
        this.context3 = context;
        this.records = records;
        this.parentTable = pt;
        this.columns = new ArrayList<>();
        DataManager dm = DataManager.getInstance();
        tables = dm.getRelatedLayers(pt.getTableName());

        if (canDelete) {
            SwipeMenuItem item = new SwipeMenuItem(1, "删除", -1, 0xFFFF3B30);
            mMenuItems.add(item);
        }
    }


    public void setRecords(List<DataRow> records) {
        // Held, not copied; a successful delete removes from this same list, so the caller's list
        // shrinks too.
        this.records = records;
    }

    public void setColumns(List<FieldDefinition> columns) {
        // Must be set before rows are first created, because createChildView sets column
        // visibility from this list when it inflates a row.
        this.columns = columns;
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    protected ArrayList<SwipeMenuItem> getMenuItems() {
        return this.mMenuItems;
    }

    public List<DataRow> getRecords() {
        return records;
    }

    @Override
    protected void onMenuItemClick(final int position, SwipeMenuItem menuItem) {

        // 记录被规则锁定时不执行菜单操作
        DataRow row = records.get(position);
        // With no rule checker set, nothing is locked; a locked record ignores every menu click.
        RuleChecker rule = RecordManager.getInstance().getRuleChecker();
        boolean isLocked = false;
        if (rule != null) {
            isLocked = rule.checkRule(row);
        }
        // Only the delete entry, id 1, goes on to the confirmation dialog.
        if (menuItem.getId() != 1 || isLocked) {
            return;
        }
        //只执行删除操作
        DialogUtils dialogUtils = DialogUtils.getInstance();
        dialogUtils.showMessageDialogOptional(context3, context3.getResources().getString(R.string.app_name),
                "确定要删除吗?", false, new DialogUtils.ClickHandler() {

                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {
                        if (v.getId() == R.id.dialog_sure) {
                            MzLog.logDebug("ChildListAdapterdapter，执行级联删除关系表记录");
                            // The position was captured when the menu was clicked, and the record
                            // is read again when the user confirms.
                            DataRow row = records.get(position);
                            boolean isDeleteSuccess = row.delete();

                            //级联删除关系表记录
                            if (isDeleteSuccess) {
                                // The record is still in the list at this point, because removal
                                // happens only after the cascade, so its link values can still be
                                // read.
                                row = records.get(position);
                                for (TableDefinition st : tables) {
                                    DataManager dm = DataManager.getInstance();
                                    // Relations are keyed by "parent-child" table names, for
                                    // example "plots-trees" for parent plots and child trees.
                                    LinkRule rule = dm.getRelation(parentTable.getTableName() + "-" + st.getTableName());
                                    String values = rule.leftValues(row);
                                    // Column names and values are matched by index after each is
                                    // split on commas.
                                    String[] cs = rule.rightColumns().split(",");
                                    String[] vs = values.split(",");
                                    String strWhere = "";
                                    // Joins col='value' pairs with and: columns "a,b" and values
                                    // "1,x'y" give a='1' and b='x''y'.
                                    for (int i = 0; i < cs.length; i++) {
                                        // 值中的单引号需转义
                                        String value = vs[i].replace("'", "''");
                                        if (i == cs.length - 1) {
                                            strWhere = strWhere + cs[i] + "=" + "'" + value + "'";
                                        } else
                                            strWhere = strWhere + cs[i] + "=" + "'" + value + "'" + " and ";
                                    }
                                    // For a related table named trees this gives DELETE FROM
                                    // 'trees' WHERE a='1' and b='x''y', run through the provider's
                                    // dropTable call.
                                    String sql = "DELETE FROM " + "'" + st.getName() + "'" + " WHERE " + strWhere;

                                    st.getProviderForTable().dropTable(sql);
                                }
                                // Reached only when row.delete() succeeded; on failure the list
                                // and selection are left as they were.
                                records.remove(position);
//                                    重置所选中的item的位置为-1

                                if (fragment != null) {
                                    fragment.clearChildForms();
                                    fragment.setPosition(-1);
                                } else {
                                    if (callback != null) {
                                        callback.refresh();
                                        callback.setPosition(-1);
                                    }
                                }
                                notifyDataSetChanged();
                            }

                        }
                        // The dialog closes for any button, whether or not a delete happened.
                        dialog.dismiss();

                    }
                });
    }

    @Override
    protected View createContentView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // createChildView attaches a ChildViewHolder as the tag, so new and recycled views
            // both carry one.
            convertView = createChildView();
        }

        ChildViewHolder holder = (ChildViewHolder) convertView.getTag();
        DataRow item = records.get(position);
        // Only the first textViews.length columns are shown; any further columns are skipped.
        for (int i = 0; i < columns.size() && i < holder.textViews.length; i++) {
            FieldDefinition column = columns.get(i);
            if (column.isDictionary()) {
                // Dictionary columns show the formatted value rather than the raw stored string.
                holder.textViews[i].setText(item.getFormattedValue(column.fieldName));
            } else {
                holder.textViews[i].setText(item.getString(column.fieldName));
            }

        }

        // Backgrounds alternate: positions 0, 2, 4 use the first selector and 1, 3, 5 the second.
        int resID = position % 2 == 0 ? R.drawable.query_result_selector1 : R.drawable.query_result_selector2;
        holder.containerLayout.setBackgroundResource(resID);
        // Selection is worked out again on each bind, so a recycled view does not keep another
        // row's highlight.
        holder.setSelectedState(isPositionSelected(position));
        return convertView;
    }

    private View createChildView() {
        View view = View.inflate(context3, R.layout.child_list_adapter_item, null);
        ChildViewHolder holder = new ChildViewHolder();
        holder.textViews[0] = (TextView) view.findViewById(R.id.child_list_lv_tv1);
        holder.textViews[1] = (TextView) view.findViewById(R.id.child_list_lv_tv2);
        holder.textViews[2] = (TextView) view.findViewById(R.id.child_list_lv_tv3);
        holder.textViews[3] = (TextView) view.findViewById(R.id.child_list_lv_tv4);
        holder.containerLayout = (ViewGroup) view.findViewById(R.id.child_list_lv_ll);
        holder.selectLayout = view.findViewById(R.id.query_content_lv_space_select);
        holder.spaceLayout = view.findViewById(R.id.query_content_lv_space);
        int columnSize = columns.size();
        // Visibility is set only when the row is inflated; a recycled row keeps the visibility it
        // got then, even if setColumns changes the column count later.
        holder.setVisibleColumns(columnSize);
        view.setTag(holder);
        return view;
    }

    private class ChildViewHolder {
        public TextView[] textViews;
        public ViewGroup containerLayout;
        public View selectLayout;
        public View spaceLayout;

        {
            // Four slots, one for each text view wired up in createChildView.
            textViews = new TextView[4];
        }

        public void setVisibleColumns(int columSize) {
            // Capped at four: with 6 columns the first 4 are made visible, with 2 only the first
            // 2.
            int visibleColumnsLen = Math.min(4, columSize);
            for (int i = 0; i < visibleColumnsLen; i++) {
                textViews[i].setVisibility(View.VISIBLE);
            }

        }

        /**
         * Exactly one of the selection marker and the spacer is visible at a time.
         */
        public void setSelectedState(boolean selected) {
            if (selected) {
                selectLayout.setVisibility(View.VISIBLE);
                spaceLayout.setVisibility(View.GONE);
            } else {
                selectLayout.setVisibility(View.GONE);
                spaceLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setFragment(SidebarFormChildListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Used when no fragment is set: it supplies the selected position for highlighting, and after
     * a delete it is told to refresh and reset to -1.
     */
    public interface PositionListener {
        void setPosition(int position);

        void refresh();

        int getPosition();
    }

    public void setPositionListener(PositionListener callback) {
        this.callback = callback;
    }
}
