/*
 * Adapts a list of division nodes to a grid of name labels for DivisionFilterPopup. Each label
 * carries its node as the view tag, and a click reports that view and the holder's current
 * position to the single registered listener. The whole list is replaced through setDivisions,
 * which refreshes every item.
 */
package cn.dradavo.mapzone.district;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionTreeNode;

import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

public class DivisionGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference and null until setDivisions is called.
     */
    private ArrayList<DivisionTreeNode> divisions;
    private Context context;
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public DivisionGridAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(context).
                        inflate(R.layout.item_gridview_filter_zq, null);

        return new GridViewHolder(v);
    }

    public void setDivisions(ArrayList<DivisionTreeNode> divisions) {
        this.divisions = divisions;
        // Redraws all items, because no finer-grained change is reported.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof GridViewHolder) {
            GridViewHolder viewHolder = (GridViewHolder) holder;
            final DivisionTreeNode division =
                    divisions.get(position);
            // The popup's click handler reads the node back from this tag rather than from the
            // position.
            viewHolder.nameView.setTag(division);
            viewHolder.nameView.setText(division.getName());
            // A listener registered after this item was bound is not attached to it until the item
            // is bound again.
            if (itemClickListener != null) {
                viewHolder.nameView.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onClick_try(View view) throws Exception {
                        // Uses the position at click time, which can differ from the bound
                        // position if the list has changed since binding.
                        int position = viewHolder.getAdapterPosition();
                        itemClickListener.onItemClick(viewHolder.nameView, position);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return divisions.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    class GridViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        public GridViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.zq_name_tv);
        }
    }
}
