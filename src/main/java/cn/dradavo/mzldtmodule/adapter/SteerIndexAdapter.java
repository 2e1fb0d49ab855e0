/*
 * RecyclerView adapter that lists Zone names using item_main_steer_index and reports taps to an
 * OnIndexClickListener with the position and zone. The list starts empty, and setItems only
 * replaces the reference without notifying the adapter.
 */
package cn.dradavo.mzldtmodule.adapter;

import android.annotation.SuppressLint;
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
 * Zone list like SteerAdapter, but a new click listener is made on every bind.
 */
public class SteerIndexAdapter extends RecyclerView.Adapter<SteerIndexAdapter.IndexViewHolder> {

    class IndexViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;

        public IndexViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.item_steer_name);
        }

    }

    private Context context;

    private List<Zone> items;

    public interface OnIndexClickListener {
        void onItemClick(int position, Zone steer);
    }

    private OnIndexClickListener listener;

    public SteerIndexAdapter(Context context, OnIndexClickListener listener) {
        this.context = context;
        this.items = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(IndexViewHolder holder, @SuppressLint("RecyclerView") int position) {
        Zone index = items.get(position);
        holder.nameView.setText(index.getName());
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position, items.get(position));
            }
        });
    }

    @Override
    public IndexViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_main_steer_index, parent, false);
        return new IndexViewHolder(itemView);
    }

    public void setItems(List<Zone> items) {
        this.items = items;
    }

}
