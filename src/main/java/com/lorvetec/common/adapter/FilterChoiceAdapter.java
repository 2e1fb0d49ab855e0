/*
 * Shows text choices in a RecyclerView, tracks one selected text and lets the listener decide
 * whether a long-pressed entry is removed. Items and selection are kept in the adapter. Each bound
 * row stores its position as its view tag, and the shared click and long-click listeners read that
 * tag back to find the text. setItems only swaps the data and drops a selection that is no longer
 * present, so callers follow it with refresh() to redraw.
 */
package com.lorvetec.common.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 快速录入的文本选项：点击选中一项（需要确认时高亮显示），长按删除该项
 */
public class FilterChoiceAdapter extends RecyclerView.Adapter<FilterChoiceAdapter.TextViewHolder> {

    public interface FilterChoiceListener {
        /** 选中了一项 */
        boolean onChanged(String text);

        /** 长按一项，返回 true 表示已删除 */
        boolean interceptChange(String text);
    }

    private final Context context;
    /**
     * When false, no row is drawn as selected, but clicks still record the selection and notify
     * the listener.
     */
    private final boolean highlightSelection;
    private final Drawable normalBackground;
    private final Drawable selectedBackground;
    /**
     * Held by reference, so a long-press removal also removes the entry from the list the caller
     * passed to setItems.
     */
    private List<String> items = new ArrayList<>();
    /**
     * Text of the last clicked row, or null; rows are matched with equals while binding, so every
     * row with that same text is highlighted.
     */
    private String selected;
    private FilterChoiceListener listener;

    public FilterChoiceAdapter(Context context, boolean highlightSelection) {
        this.context = context;
        this.highlightSelection = highlightSelection;
        Resources res = context.getResources();
        normalBackground = res.getDrawable(R.drawable.shape_filter_view_normal);
        selectedBackground = res.getDrawable(R.drawable.shape_filter_view_select);
    }

    public void setFilterListener(FilterChoiceListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        this.items = items == null ? new ArrayList<String>() : items;
        // A selection missing from the new list is cleared so no row stays highlighted for text
        // that is gone; nothing is redrawn here.
        if (!this.items.contains(selected)) {
            selected = null;
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the adapter position written in onBindViewHolder; the whole list is
            // rebound so the previously selected row loses its highlight as well.
            String text = items.get((Integer) v.getTag());
            selected = text;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onChanged(text);
            }
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String text = items.get((Integer) v.getTag());
            // Removal happens only when a listener exists and returns true; returning true from
            // onLongClick consumes the press, so no click follows it.
            if (listener != null && listener.interceptChange(text)) {
                // remove(Object) drops the first entry equal to the text, which is not necessarily
                // the pressed row when texts repeat.
                items.remove(text);
                notifyDataSetChanged();
            }
            return true;
        }
    };

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_multiple_choice_layout, parent, false);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
        return new TextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        String text = items.get(position);
        holder.title.setText(text);
        boolean isSelected = highlightSelection && text.equals(selected);
        holder.title.setBackgroundDrawable(isSelected ? selectedBackground : normalBackground);
        holder.title.setTextColor(isSelected ? 0xff0081ff : 0xff666666);
        // The tag is rewritten on every bind, which keeps it in step with the row's current
        // position for the click handlers.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class TextViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TextViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title_multiple_choice_layout);
        }
    }
}
