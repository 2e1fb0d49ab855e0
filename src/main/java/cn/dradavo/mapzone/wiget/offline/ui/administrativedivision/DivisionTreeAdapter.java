/*
 * Renders division tree rows for the TreeListAdapter base. createItemView inflates a row and
 * caches its icon, name and locate button in a holder, and bindItemView fills that row from a
 * DivisionTreeNode. The icon shows the expanded or collapsed state only for nodes with children.
 * The text is the plain name or code-name depending on mode. The locate button shows only at or
 * beyond maxLevel and carries the node as its tag.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

public class DivisionTreeAdapter extends TreeListAdapter {

    private static class TreeItemHolder {
        public ImageView iconView;
        public TextView nameView;
        public Button     locateButton;
    };
    /**
     * Attached to each row's locate button when the row is created. The clicked node is read back
     * from the button tag set in bindItemView.
     */
    private View.OnClickListener locateListener;
    /**
     * Depth at or above which the locate button is visible, 5 by default.
     */
    private int maxLevel = 5;
    private boolean showLocate = true;
    private int mode = 0;
    public DivisionTreeAdapter(Context context) {
        super(context);
    }

    public void setLocateListener(View.OnClickListener locateListener) {
        this.locateListener = locateListener;
    }
    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }
    @Override
    protected View createItemView(int position, ViewGroup parent) {

        View vi = LayoutInflater.from(this.context).inflate(R.layout.item_listview_tree_list_adapter, parent, false);

        TreeItemHolder x = new TreeItemHolder();
        x.iconView = (ImageView) vi.findViewById(R.id.iv_icon_expansion_item_tree_adapter);
        x.nameView = (TextView) vi.findViewById(R.id.tv_name_expansion_item_tree_adapter);
        x.locateButton = (Button) vi.findViewById(R.id.btn_location_tree_list_item_political);
        if (showLocate) {
            x.locateButton.setOnClickListener(locateListener);
        }else {
            x.locateButton.setVisibility(View.INVISIBLE);
        }
        vi.setTag(x);

        return vi;

    }

    /**
     * Mode 0 shows the plain name. Any other mode casts to DivisionNode for the code-name text, so
     * items must then be DivisionNode instances.
     */
    protected String getItemText(DivisionTreeNode data) {
        final int mo = this.mode;
        if (mo == 0) {
            return data.getName();
        }
        return ((DivisionNode)data).getFullName();
    }
    public boolean isBeyondMaxLevel(DivisionTreeNode data){
        // Example: with maxLevel 5, nodes of depth 5 or 6 are beyond it and a node of depth 4 is
        // not.
        int depth= data.getDepth();
        if(depth >= maxLevel){
            return true;
        }else{
            return false;
        }
    }
    @Override
    protected void bindItemView(int position, DivisionTreeNode item, View view) {

        TreeItemHolder holder = (TreeItemHolder) view.getTag();
        holder.nameView.setText(getItemText(item));
        // Leaf rows have their icon background cleared, so only nodes with children show an expand
        // or collapse icon.
        if (item.hasChildren()) {

            boolean expanded = item.isExpanded();
            if (expanded) {
                holder.iconView.setBackgroundResource(R.drawable.ic_tree_ex);
            } else {
                holder.iconView.setBackgroundResource(R.drawable.ic_tree_ec);
            }

        } else {
            holder.iconView.setBackgroundDrawable(null);
        }
        if (showLocate) {
            if(!isBeyondMaxLevel(item)){
                //定位按钮不显示
                holder.locateButton.setVisibility(View.INVISIBLE);
            }else {
                //定位按钮显示
                holder.locateButton.setVisibility(View.VISIBLE);
            }
        }
        // The tag is set even when the button is hidden, so the click listener can always read
        // back the row's node.
        holder.locateButton.setTag(item);
    }

    protected int getIndent(DivisionTreeNode item) {
        throw new AbstractMethodError();
    }
}
