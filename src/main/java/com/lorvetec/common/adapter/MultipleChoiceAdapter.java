/*
 * Lists CodeNode choices as text cells and keeps the chosen ones in selectedItems, in
 * single-select or multi-select mode. A click reads the position stored in the view tag at bind
 * time and flips that item through setItemChecked. That call updates selectedItems and informs
 * selectionListener, and then every cell is redrawn. Binding colors each cell by whether an equal
 * node is in selectedItems. setItems also fixes one line count for all rows, which
 * onCreateViewHolder applies to row height and text lines, so it must be called before views are
 * created.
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
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.dialog.ItemSelectListener;

import java.util.ArrayList;
import java.util.List;

public class MultipleChoiceAdapter extends RecyclerView.Adapter<MultipleChoiceAdapter.TextViewHolder> {

    private List<CodeNode> items = new ArrayList<>();
    private List<CodeNode> selectedItems = new ArrayList<>();
    //单选或多选
    private boolean multiSelect = false;

    private View.OnClickListener itemClickListener = v -> {
        int position = (Integer) v.getTag();
        boolean isSelected = isSelectedAt(position);
        setItemChecked(position, !isSelected);
        notifyDataSetChanged();
    };

    private Context context;

    protected ItemSelectListener selectionListener;
    private int lineCount;
    //是否对item显示格式进行处理，如果该值为true，则显示格式为 code-name
    private boolean showSubtitle;

    private final int expandedHeight;
    private final int collapsedHeight;
    private final Drawable normalBackground;
    private final int normalColor;
    private final Drawable selectedBackground;
    private final int selectedColor;

    //默认不显示副标题
    public MultipleChoiceAdapter(Context context, boolean multiSelect) {
        this.context = context;
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        // At density 2.0 this gives 64 px for one-line rows (expandedHeight) and 96 px for
        // two-line rows (collapsedHeight).
        expandedHeight = (int)(32 * density);
        collapsedHeight = (int)(48 * density);
        normalColor = 0xff666666;
        selectedColor = 0xff0081ff;
        this.multiSelect = multiSelect;
        normalBackground = res.getDrawable(R.drawable.shape_filter_view_normal);
        selectedBackground = res.getDrawable(R.drawable.shape_filter_view_select);
    }

    private boolean isSelectedAt(int position) {
        CodeNode item = items.get(position);
        for (CodeNode temp : selectedItems) {
            // Matches by equals rather than identity, so a node from another list that equals the
            // item counts as selected.
            if (temp.equals(item)) {
                return  true;
            }
        }
        return false;
    }

    public List<CodeNode> getSelectedItems() {
        // Returns the live list, so changes to it change what the adapter shows as selected.
        return selectedItems;
    }

    public void setItems(List<CodeNode> items) {
        this.items = items;
        int maxLines = 1;

        for (CodeNode temp : items) {
            // One label longer than 10 characters switches every row to two lines. For example,
            // "Apple" and "Strawberry jam" (14 characters) give lineCount 2. The length comes from
            // toString, even when formatLabel shows code-name.
            if (temp.toString().length() > 10) {
                maxLines = 2;
            }
        }
        lineCount = maxLines;
    }

    public void setSelectedItems(List<CodeNode> items) {
        selectedItems = items;

        // The given list itself is kept; null becomes an empty list, so the loops over
        // selectedItems never meet null.
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_multiple_choice_layout, parent, false);
        TextViewHolder holder = new TextViewHolder(view);
        holder.title = view.findViewById(R.id.tv_title_multiple_choice_layout);
        holder.title.setLines(lineCount);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = lineCount == 1 ? expandedHeight : collapsedHeight;
        view.setOnClickListener(itemClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(final TextViewHolder holder, int position) {
        CodeNode item = items.get(position);
        TextView title = holder.title;
        title.setText(formatLabel(item));
        if (isSelectedAt(position)) {
            title.setTextColor(selectedColor);
            title.setBackgroundDrawable(selectedBackground);
        } else {
            title.setTextColor(normalColor);
            title.setBackgroundDrawable(normalBackground);
        }
        // itemClickListener reads this tag to find the position.
        holder.itemView.setTag(position);
    }

    public void setShowSubtitle(boolean show) {
        showSubtitle = show;
    }

    private String formatLabel(CodeNode item) {
        return showSubtitle ? item.getCode() + "-" + item.getName() : item.toString();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class TextViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public TextViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setItemChecked(int position, boolean isChecked) {
        CodeNode item = items.get(position);
        if (!isChecked) {
            for (CodeNode temp : selectedItems) {
                if (temp.equals(item)) {
                    // Removes only the first equal entry, and leaving the loop right after the
                    // removal avoids a ConcurrentModificationException.
                    selectedItems.remove(temp);
                    break;
                }
            }
        } else if (multiSelect) {
            if (!isSelectedAt(position)) {
                selectedItems.add(item);
            }
        } else { //单选
            // Single-select replaces any earlier choice, so exactly one node is selected after
            // this call.
            selectedItems.clear();
            selectedItems.add(item);
        }
        // The listener hears every change, unchecks included.
        if (selectionListener != null)
            selectionListener.onItemSelected(item, isChecked);
    }

    public void setSelectionListener(ItemSelectListener l) {
        selectionListener = l;
    }
}
