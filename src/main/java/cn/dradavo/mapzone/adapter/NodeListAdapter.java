/*
 * Shows the parts of a shape as expandable groups, each with its numbered nodes and their X and Y
 * coordinates. The caller supplies the NodeItem list and marks one node through setSelection, then
 * refreshes the list itself, because no setter here calls notifyDataSetChanged. getChildView reads
 * the shared DecimalFormat and the selection fields to format each row and highlight the chosen
 * node.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.parts.NodeItem;
import cn.dradavo.mapzone.parts.NodeSelection;

import app.geo.projection.SpatialReference;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 节点列表：父项为图形的各部分（外边界、岛洞），子项为节点序号与坐标；经纬度保留 7 位小数，平面坐标保留 3 位。
 */
public class NodeListAdapter extends BaseExpandableListAdapter {

    private List<NodeItem> data;
    private LayoutInflater inflater;
    /**
     * Built once from the spatial reference. A geographic one gives 7 decimals, and anything else,
     * including null, gives 3. For example, 116.39123456 shows as 116.3912346 and 523456.78912 as
     * 523456.789.
     */
    private DecimalFormat format;
    /**
     * -1 in both fields means no node is selected, since no real position matches it.
     */
    private int selectedGroup = -1;
    private int selectedChild = -1;

    public NodeListAdapter(List<NodeItem> data, Context context, SpatialReference spatialReference) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        boolean geographic = spatialReference != null && spatialReference.isGeographic();
        this.format = new DecimalFormat(geographic ? "0.0000000" : "0.000");
    }

    /**
     * Swaps the list without notifying the view, so the caller must refresh.
     */
    public void setData(List<NodeItem> data) {
        this.data = data;
    }

    /**
     * Same as setSelection, but the changed flag is dropped.
     */
    public void setSelected(int groupPosition, int childPosition) {
        setSelection(groupPosition, childPosition);
    }

    /**
     * @return 选中项是否有变化
     */
    public boolean setSelection(int groupPosition, int childPosition) {
        // Returns false when the pair is unchanged, which lets a caller skip a redraw.
        if (selectedGroup == groupPosition && selectedChild == childPosition) {
            return false;
        }
        selectedGroup = groupPosition;
        selectedChild = childPosition;
        return true;
    }

    @Override
    public int getGroupCount() {
        // A null list counts as no groups.
        return data == null ? 0 : data.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return data.get(groupPosition).getNodes().size();
    }

    @Override
    public NodeItem getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public NodeSelection getChild(int groupPosition, int childPosition) {
        return data.get(groupPosition).getNode(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, so hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_node_list_group, parent, false);
        }
        TextView titleView = convertView.findViewById(R.id.tv_node_group_title);
        titleView.setText(data.get(groupPosition).getTitle());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_node_list_child, parent, false);
        }
        NodeSelection node = getChild(groupPosition, childPosition);
        TextView seqView = convertView.findViewById(R.id.tv_node_seq);
        TextView xView = convertView.findViewById(R.id.tv_node_x);
        TextView yView = convertView.findViewById(R.id.tv_node_y);
        seqView.setText(String.valueOf(node.getSeq()));
        xView.setText(format.format(node.getX()));
        yView.setText(format.format(node.getY()));
        // Only the node whose group and child both match is highlighted. Every other row gets a
        // transparent background, which clears any highlight left on a reused view.
        boolean selected = groupPosition == selectedGroup && childPosition == selectedChild;
        convertView.setBackgroundColor(selected ? Color.parseColor("#FFBBDEFB") : Color.TRANSPARENT);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
