/*
 * Binds each FeatureLayer to a row showing its label, an icon for its geometry type, and a
 * checkbox that mirrors and writes back the layer's enabled state. Row taps are passed by position
 * to the public itemClickListener when one is set.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.helper2.UiHelper;

import java.util.List;

public class LayerListAdapter4 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public OnItemClickListener itemClickListener;
    private List<FeatureLayer> layers;
    private Context context;

    public LayerListAdapter4(List<FeatureLayer> layers, Context context) {
        this.layers = layers;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layerView = LayoutInflater.from(context).inflate(R.layout.activity_layres_rv, null);
        LayerViewHolder viewHolder = new LayerViewHolder(layerView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Every entry must be a FeatureLayer, because it is cast to one for the icon and the
        // enabled state.
        final Selectable layer = layers.get(position);
        ((LayerViewHolder) holder).titleView.setText(layer.getLabel());
        FeatureLayer featureLayer = (FeatureLayer) layer;
        BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(UiHelper.getGeometryIcon(featureLayer.getGeometryType()));
        ((LayerViewHolder) holder).imageView.setBackgroundDrawable(drawable);
        //设置标记，给下面的CheckedChangeListener用
        ((LayerViewHolder) holder).checkBox.setTag(position);
        ((LayerViewHolder) holder).checkBox.setChecked(featureLayer.isEnabled());
        ((LayerViewHolder) holder).checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            //取得标记
            int tmpPos = (int) buttonView.getTag();
            // The position comes from the checkbox tag, which is set before setChecked. A recycled
            // holder still has its previous listener during setChecked, so that listener writes
            // the current row's own value back to the current row.
            layers.get(tmpPos).setEnabled(isChecked);
        });
        // The lambda captures the position at bind time, and nothing happens while
        // itemClickListener is null.
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return layers.size();
    }

    /**
     * Caches the icon, title and checkbox of one row so binding does no lookups.
     */
    public class LayerViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView titleView;
        public CheckBox checkBox;

        public LayerViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.img);
            titleView = (TextView) itemView.findViewById(R.id.tv);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }


}
