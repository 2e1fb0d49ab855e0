/*
 * Shows a list of titled items in a RecyclerView and keeps one of them selected, drawing the
 * selected title in a highlight colour and the rest in grey. onBindViewHolder stores each row's
 * position as its tag. The shared click listener reads that tag to pick the item, then redraws
 * every row so that both the old and the new selection change colour.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;

import java.util.List;

public class SelectableTitleAdapter extends RecyclerView.Adapter<SelectableTitleAdapter.TitleViewHolder> {

    private Context context;
    private List<ZoneTitleItem> items;
    /**
     * Null until a row is clicked or setSelected is called; while it is null, no row is
     * highlighted.
     */
    private ZoneTitleItem selected;

    public SelectableTitleAdapter(Context context, List<ZoneTitleItem> items) {
        this.context = context;
        this.items = items;
    }

    public ZoneTitleItem getSelected() {
        return selected;
    }

    /**
     * Does not redraw, so the caller must notify the adapter for the highlight to move.
     */
    public void setSelected(ZoneTitleItem selectedTitle) {
        this.selected = selectedTitle;
    }

    @NonNull
    @Override
    public TitleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_select_zq_title_layout, parent, false);
        // One listener instance serves all rows and relies on the position tag set in
        // onBindViewHolder.
        v.setOnClickListener( itemClickListener);
        TitleViewHolder holder = new TitleViewHolder(v);

        return holder;
    }

    private View.OnClickListener itemClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer position = (Integer) v.getTag();
            selected = items.get(position);
            // A full refresh is needed because the previously selected row, wherever it is, must
            // lose its highlight.
            notifyDataSetChanged();
        }
    };

    @Override
    public void onBindViewHolder(@NonNull TitleViewHolder holder, int position) {
        ZoneTitleItem item = items.get(position);
        boolean isSelected = isSelected(item);
        holder.bind(item, isSelected);
        holder.itemView.setTag(position);

    }

    private boolean isSelected(ZoneTitleItem item) {
        // Matches by id rather than identity, so an item with the same id from another list
        // instance still counts as selected.
        return selected != null && selected.id == item.id;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class  TitleViewHolder extends RecyclerView.ViewHolder{
        private final TextView titleView;

        public TitleViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.tv_title_name_select_zq_layout);
        }

        public void bind(ZoneTitleItem item, boolean selected) {
              // toString returns the title, so the title text is what the row shows.
              titleView.setText(item.toString());
              int unselectedColor = 0xFFCCCCCC;
              int selectedColor = 0xFF3C9EFC;
              int color = selected ? selectedColor : unselectedColor;
              titleView.setTextColor(color);
        }
    }

    public static class ZoneTitleItem{
        public int id;
        public String title;

        public ZoneTitleItem(int id, String title) {
            this.id = id;
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
