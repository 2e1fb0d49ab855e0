/*
 * RecyclerView adapter that lists Zone names and reports clicks to an OnSteerClickListener. Each
 * bind stores the row position as the name view's tag. The single listener attached when a holder
 * is created reads that tag, so a recycled holder reports the position it was last bound to. The
 * list starts empty, and setItems only swaps the reference, leaving any redraw to the caller.
 */
package cn.dradavo.mzldtmodule.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mzldtmodule.R;
import cn.dradavo.mzldtmodule.zone.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * List of Zone names; a click reports both the position and the item.
 */
public class SteerAdapter extends RecyclerView.Adapter<SteerAdapter.SteerViewHolder> {

    public interface OnSteerClickListener {
        void onItemClick(int position, Zone zone);
    }

    class SteerViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;

        public SteerViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.item_steer_name);
        }

    }

    private Context context;

    private List<Zone> items;

    private OnSteerClickListener listener;

    public SteerAdapter(Context context, OnSteerClickListener listener) {
        this.context = context;
        this.items = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<Zone> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(SteerViewHolder holder, int position) {
        Zone zone = items.get(position);
        holder.nameView.setText(zone.getName());
        holder.nameView.setTag(position);
    }

    @Override
    public SteerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_main_steer, parent, false);
        SteerViewHolder viewHolder = new SteerViewHolder(itemView);
        viewHolder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (int) v.getTag();
                // A tag beyond the current list is ignored instead of throwing. This happens, for
                // example, when setItems supplied a shorter list before the rows were rebound.
                if (items.size() <= index) return;
                listener.onItemClick(index, items.get(index));
            }
        });
        return viewHolder;
    }

}
