/*
 * RecyclerView adapter for a single-choice list of ZoneItem titles. One shared click listener
 * reads the row position from the item view's tag, stores that zone as selected, and redraws the
 * whole list so each row gets its selected or unselected colour. getSelected and setSelected let
 * the owner read or preset the choice.
 */
package cn.dradavo.mzldtmodule.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mzldtmodule.R;

import java.util.List;

public class TitleSelectAdapter extends RecyclerView.Adapter<TitleSelectAdapter.TitleViewHolder> {

    static class TitleViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title_name_select_zq_layout);
        }

        public void bind(ZoneItem zone, boolean selected) {
            titleView.setText(zone.toString());
            // Opaque ARGB colours: the first marks the selected row and the light grey marks all
            // other rows.
            titleView.setTextColor(selected ? 0xFF3C9EFC : 0xFFCCCCCC);
        }
    }

    public static class ZoneItem {
        public int id;
        public String name;

        public ZoneItem(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private Context context;

    private List<ZoneItem> zones;

    private ZoneItem selectedZone;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            selectedZone = zones.get(position);
            // notifyDataSetChanged rebinds every row, so the previously selected row loses its
            // highlight.
            notifyDataSetChanged();
        }
    };

    public TitleSelectAdapter(Context context, List<ZoneItem> zones) {
        this.context = context;
        this.zones = zones;
    }

    public ZoneItem getSelected() {
        return selectedZone;
    }

    public void setSelected(ZoneItem zone) {
        // Only stores the choice; rows recolour when they are next bound.
        selectedZone = zone;
    }

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_select_zq_title_layout, parent, false);
        itemView.setOnClickListener(itemClickListener);
        return new TitleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TitleViewHolder holder, int position) {
        ZoneItem zone = zones.get(position);
        holder.bind(zone, isSelected(zone));
        // itemClickListener reads this tag, so it is rewritten on every bind to keep recycled
        // views pointing at their current row.
        holder.itemView.setTag(position);
    }

    private boolean isSelected(ZoneItem zone) {
        // Matching is by id, so a different ZoneItem object with the same id still counts as
        // selected; no row is selected while selectedZone is null.
        return selectedZone != null && selectedZone.id == zone.id;
    }

    @Override
    public int getItemCount() {
        return zones.size();
    }

}
