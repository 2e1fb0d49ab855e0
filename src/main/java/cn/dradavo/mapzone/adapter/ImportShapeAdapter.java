/*
 * Lists shapefile entries for import in a RecyclerView. Position 0 uses a separate "create layer"
 * layout, and every other position uses a layer row with a geometry-type icon. getItemViewType
 * maps the position to an ImportShapeType ordinal and onCreateViewHolder picks the layout from it,
 * so the holder at position 0 is always a CreateLayerViewHolder. One position can be marked as
 * selected, and its row shows the check marker. Clicks are passed, with the bound position, to a
 * listener the caller sets.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.helper2.UiHelper;
import cn.dradavo.mapzone.wiget.SavedState;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

public class ImportShapeAdapter extends RecyclerView.Adapter {
    ArrayList<SavedState> shapes;
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    /**
     * -1 means nothing is selected; any position outside the list also marks nothing.
     */
    private int selectedPosition = -1;

    public enum ImportShapeType {
        ITEM0, ITEM
    }

    public ImportShapeAdapter(Context context, ArrayList<SavedState> shPath) {
        this.inflater = LayoutInflater.from(context);
        this.shapes = shPath;
    }

    class LayerViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageButton checkBox;
        ImageView typeIcon;

        public LayerViewHolder(View itemView) {
            super(itemView);
            typeIcon = (ImageView) itemView.findViewById(R.id.layer_type);
            nameText = (TextView) itemView.findViewById(R.id.layer_name);
            checkBox = (ImageButton) itemView.findViewById(R.id.layer_item_cbshow);
        }
    }

    class CreateLayerViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageButton checkBox;

        public CreateLayerViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.create_layer_name);
            checkBox = (ImageButton) itemView.findViewById(R.id.layer_item_cbshow);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == ImportShapeType.ITEM0.ordinal()) {
            final View lastLayer = inflater.inflate(R.layout.import_shape_item1, parent, false);
            return new CreateLayerViewHolder(lastLayer);
        } else {
            final View lastLayer = inflater.inflate(R.layout.import_shape_item, parent, false);
            return new LayerViewHolder(lastLayer);
        }
    }

    /**
     * A full refresh lets the old selected row hide its marker and the new one show it.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * 返回内容长度
     */
    @Override
    public int getItemCount() {
        return shapes == null ? 0 : shapes.size();
    }


    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CreateLayerViewHolder) {
            CreateLayerViewHolder layerHolder = (CreateLayerViewHolder) holder;

            // This branch is reached only at position 0, so it reads the first entry.
            SavedState shpfile = shapes.get(0);
            layerHolder.nameText.setText(shpfile.getName());
            layerHolder.checkBox.setVisibility(View.GONE);
        } else {
            LayerViewHolder layerHolder = (LayerViewHolder) holder;
            SavedState shpfile = shapes.get(position);
            layerHolder.nameText.setText(shpfile.getName());
            layerHolder.typeIcon.setBackgroundResource(UiHelper.getGeometryIcon(shpfile.getTarget()));
            // The marker is hidden on every bind first because a recycled holder may still be
            // showing it from an earlier selection.
            layerHolder.checkBox.setVisibility(View.GONE);
        }

        if (selectedPosition == position) {
            // The casts hold because getItemViewType gives position 0 ITEM0 and every other
            // position ITEM.
            if (position == 0) {
                ((CreateLayerViewHolder) holder).checkBox.setVisibility(View.VISIBLE);
            } else {
                ((LayerViewHolder) holder).checkBox.setVisibility(View.VISIBLE);
            }
        }


        holder.itemView.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                if (listener != null) {
                    // Passes the position captured at bind time; a new listener is attached on
                    // each bind.
                    listener.onItemClick(holder.itemView, position);
                }
            }
        });

    }

    @Override
    public int getItemViewType(int position) {
        // For example, position 0 gives ordinal 0, and position 3 gives ITEM, which is ordinal 1.
        ImportShapeType type = ImportShapeType.ITEM0;
        switch (position) {
            case 0:
                type = ImportShapeType.ITEM0;
                break;
            default:
                type = ImportShapeType.ITEM;
        }
        return type.ordinal();
    }
}
