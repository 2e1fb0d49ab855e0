/*
 * Drives a two-level checklist: each group is a layer title bean and each child is a changed
 * record of that layer. Check state lives on the beans themselves. Clicking a group checkbox sets
 * all of that group's children to the same state. Clicking a child checkbox recomputes the group's
 * check as the AND of all its children. Every click calls notifyDataSetChanged so that the other
 * visible rows redraw. Child text comes from describe, which is limited to a column count chosen
 * by orientation.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.SelectIncrementBean;
import cn.dradavo.mapzone.bean.SelectIncrementTitleBean;

import java.util.List;

/**
 * 增量选择列表：父项为图层（勾选即全选该层），子项为新增、修改、删除的记录。
 * 子项显示的字段数按屏幕方向取竖屏列数（orientation 1）或横屏列数（orientation 2）。
 */
public class IncrementExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Indexed by modify type: 1 is added, 2 is modified and 3 is deleted. Index 0 and any
     * out-of-range type show empty text.
     */
    private static final String[] MODIFY_NAMES = {"", "新增", "修改", "删除"};
    private List<SelectIncrementTitleBean> data;
    private LayoutInflater inflater;
    /**
     * A value of 1 selects the portrait column count; any other value uses the landscape count.
     */
    private int orientation;

    public IncrementExpandableAdapter(List<SelectIncrementTitleBean> data, Context context, int orientation) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        this.orientation = orientation;
    }

    public List<SelectIncrementTitleBean> getData() {
        return data;
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return data.get(groupPosition).getSelectIncrementBean().size();
    }

    @Override
    public SelectIncrementTitleBean getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public SelectIncrementBean getChild(int groupPosition, int childPosition) {
        return data.get(groupPosition).getSelectIncrementBean().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in each group, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_increment_group, parent, false);
        }
        final SelectIncrementTitleBean title = data.get(groupPosition);
        TextView nameView = convertView.findViewById(R.id.tv_increment_group_name);
        CheckBox checkBox = convertView.findViewById(R.id.cb_increment_group);
        // Shows the layer title with its record count, for example a title followed by "(5)" for a
        // group with five records.
        nameView.setText(title.getTable().getTitle() + "(" + title.getSelectIncrementBean().size() + ")");
        checkBox.setChecked(title.isCheck());
        // A click listener is used instead of a checked-change listener, so the setChecked call
        // during binding does not trigger it.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean check = ((CheckBox) v).isChecked();
                title.setCheck(check);
                // Checking the group checks every child, and unchecking it clears them all.
                for (SelectIncrementBean bean : title.getSelectIncrementBean()) {
                    bean.setCheck(check);
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_increment_child, parent, false);
        }
        final SelectIncrementTitleBean title = data.get(groupPosition);
        final SelectIncrementBean bean = getChild(groupPosition, childPosition);
        CheckBox checkBox = convertView.findViewById(R.id.cb_increment_child);
        TextView typeView = convertView.findViewById(R.id.tv_increment_child_type);
        TextView valueView = convertView.findViewById(R.id.tv_increment_child_values);
        int type = bean.getModifyType();
        typeView.setText(type >= 0 && type < MODIFY_NAMES.length ? MODIFY_NAMES[type] : "");
        valueView.setText(describe(bean, orientation == 1 ? title.getShuPingRow() : title.getHengPingRow()));
        checkBox.setChecked(bean.isCheck());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bean.setCheck(((CheckBox) v).isChecked());
                // Starts at true and is ANDed with each child, so the group ends up checked only
                // when every child is checked.
                boolean all = true;
                for (SelectIncrementBean item : title.getSelectIncrementBean()) {
                    all &= item.isCheck();
                }
                title.setCheck(all);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * 显示字段的值，以" | "分隔；删除的记录取自删除快照
     */
    private String describe(SelectIncrementBean bean, int columns) {
        List<String> fields = bean.getShowFields();
        StringBuilder sb = new StringBuilder();
        // A columns value of 0 or less means all fields are shown. Example: columns 3 with 5
        // fields shows 3 fields; null fields shows none.
        int count = fields == null ? 0 : (columns > 0 ? Math.min(columns, fields.size()) : fields.size());
        for (int i = 0; i < count; i++) {
            String field = fields.get(i);
            // The live data row takes priority; otherwise the value comes from the deleted-record
            // snapshot, and with neither the value is empty.
            String value = bean.getDataRow() != null ? bean.getDataRow().getString(field)
                    : (bean.getDeleteDataROW() != null ? bean.getDeleteDataROW().optString(field) : "");
            // The separator is added only once something has been written. Leading empty values
            // therefore leave no separator: values "" and "A" give "A".
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(value == null ? "" : value);
        }
        // When every shown value is empty, or there are no fields, the record's mzguid is shown
        // instead.
        if (sb.length() == 0) {
            sb.append(bean.getMzguid());
        }
        return sb.toString();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable so that child clicks reach the list's child click listener.
        return true;
    }
}
