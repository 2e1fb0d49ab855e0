/*
 * Shows Selectable layers in a RecyclerView, each with its label, a fixed polygon icon and a check
 * box. Ticking the box sets the layer's enabled flag and also switches the tile layer of the same
 * label in the application's map control, so the list and the map change together. Tapping a row
 * reports its position to itemClickListener when one is set.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;

import app.layer.render.Selectable;

import java.util.List;

public class LayerListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Optional and public. Row clicks are dropped while it is null.
     */
    public LayerItemListener itemClickListener;
    /**
     * Held by reference, not copied; check changes write directly into these Selectable objects.
     */
    private List<Selectable> layers;
    private Context context;

    public LayerListAdapter3(@NonNull final List<Selectable> layers, Context context) {
        this.layers = layers;
        this.context = context;
    }

    /**
     * 创建ViewHolder
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With a null parent, the root's layout_* attributes in the XML are not applied.
        View v = LayoutInflater.from(context).inflate(R.layout.activity_layres_rv, null);
        return new LayerViewHolder(v);
    }

    /**
     * 数据的绑定
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        Selectable layer = layers.get(position);
        LayerViewHolder viewHolder = (LayerViewHolder) holder;
        viewHolder.title.setText(layer.getLabel());
        // The row index is stored in the tag and read back when the box changes, so the listener
        // acts on the row currently bound to this holder.
        viewHolder.checkBox.setTag(position);
        // The check state comes from the layer's own flag on each bind, so recycled holders show
        // the right state.
        viewHolder.checkBox.setChecked(layer.isEnabled());
        viewHolder.icon.setBackgroundResource(R.drawable.ic_geometry_polygon);
        // This listener replaces any listener left from an earlier bind of this holder.
        viewHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    int index = (int) buttonView.getTag();
                    layers.get(index).setEnabled(isChecked);
                    // The tile layer is shown or hidden with the box.
                    MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive(layers.get(index).getLabel(), isChecked, true);
                }
        );

        // 设置监听器
        holder.itemView.setOnClickListener(view -> {
            // Checked on each click, so a listener assigned after binding still receives clicks.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
    }

    /**
     * 数据的数量
     */
    @Override
    public int getItemCount() {
        return layers.size();
    }

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface LayerItemListener {
        void onItemClick(int position);
    }

    /**
     * Caches the icon, title and check box of one row.
     */
    public class LayerViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public CheckBox checkBox;

        public LayerViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.img);
            this.title = (TextView) view.findViewById(R.id.tv);
            this.checkBox = (CheckBox) view.findViewById(R.id.cb);
        }
    }
}
