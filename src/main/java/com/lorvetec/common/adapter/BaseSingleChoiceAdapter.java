/*
 * Shows a flat list of CodeNode options in a RecyclerView where at most one option, tracked by its
 * code string, is drawn as selected. setItems stores the list, picks a one- or two-line row layout
 * from the longest label and clears the selection. onCreateViewHolder applies that line count and
 * row height, and onBindViewHolder paints each row by comparing its node's code with the stored
 * one. A tap reads the row position from the view tag written during binding and hands it to
 * onItemClick. setFilter and selectItem change the stored code without refreshing any rows.
 */
package com.lorvetec.common.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.dialog.ItemSelectListener;

import java.util.ArrayList;
import java.util.List;

public class BaseSingleChoiceAdapter extends RecyclerView.Adapter<BaseSingleChoiceAdapter.ChoiceViewHolder> {
    protected List<CodeNode> items = new ArrayList();
    /**
     * Selection is kept by code rather than by position, so isSelected matches any node whose
     * getCode equals this value; null means nothing is selected.
     */
    private String selectedCode = null;
    private Context context;
    private final Drawable normalBackground;
    private final Drawable selectedBackground;
    private final int textNormalColor;
    private final int textSelectedColor;
    /**
     * Holds the number of text lines per row, 1 or 2, as chosen by setItems; it is 0 until
     * setItems first runs.
     */
    private int selectedIndex;
    private final int collapsedHeight;
    private final int expandedHeight;
    protected ItemSelectListener listener;
    protected boolean clickable = true;
    private boolean showCode;
    /**
     * One listener is shared by every row and relies on onBindViewHolder having stored the row
     * position as the view's Integer tag.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int position=(Integer)view.getTag();
            onItemClick(position);
        }
    };

    /**
     * Row heights of 32 and 48 dp are turned into pixels with the screen density; at density 2.0
     * they become 64 and 96 px, truncated by the int cast.
     */
    public BaseSingleChoiceAdapter(Context context,boolean clickable) {
        this.context = context;
        Resources res= context.getResources();
        float ratio=res.getDisplayMetrics().density;
        this.clickable=clickable;
        collapsedHeight=(int)(32*ratio);
        expandedHeight=(int)(48*ratio);
        textNormalColor=0xFF666666;
        textSelectedColor=0xFF0081FF;
        normalBackground = res.getDrawable(R.drawable.shape_filter_view_normal);
        selectedBackground = res.getDrawable(R.drawable.shape_filter_view_select);
    }
    /**
     * Any label longer than 10 characters switches every row to two lines: labels of 4 and 12
     * characters give 2, labels of 4 and 9 give 1. Only holders created afterwards pick up the new
     * value, and the selection is cleared.
     */
    public void setItems(List<CodeNode> options) {
        this.items = options;
        int lines = 1;
        for (CodeNode option : options) {
            if (option.toString().length() > 10) {
                lines = 2;
            }
        }
        this.selectedIndex = lines;
        clearFilter();
    }

    protected boolean isSelected(int position){
        CodeNode node= items.get(position);
        return selectedCode!=null && selectedCode.equals(node.getCode());
    }

    public void clearFilter() {
        selectedCode=null;
    }

    @NonNull
    @Override
    public BaseSingleChoiceAdapter.ChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.item_list_multiple_choice_layout, parent, false);
        ChoiceViewHolder holder = new ChoiceViewHolder(view);
        holder.titleView = view.findViewById(R.id.tv_title_multiple_choice_layout);
        holder.titleView.setLines(selectedIndex);
        // With 0 lines, before setItems has run, this check falls through to the taller height.
        view.getLayoutParams().height=selectedIndex==1 ? collapsedHeight:expandedHeight;
        view.setOnClickListener(clickListener);
        return holder;
    }

    //过滤器 null or code
    public void setFilter(String code){
        selectedCode = code;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseSingleChoiceAdapter.ChoiceViewHolder holder, int position) {
        CodeNode node = items.get(position);
        TextView view = holder.titleView;
        if (showCode){
            view.setText(node.getCode() + "-" + node.toString());
        }else{
            view.setText(node.toString());
        }
        if (isSelected(position)) {
            view.setTextColor(textSelectedColor);
            view.setBackgroundDrawable(selectedBackground);
        } else {
            view.setTextColor(textNormalColor);
            view.setBackgroundDrawable(normalBackground);
        }
        // The tag is rewritten on every bind, so a recycled view reports its current position to
        // clickListener.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    protected void onItemClick(int position) {
        throw null;
    }

    class ChoiceViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public ChoiceViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * With add true the node's code becomes the selection, replacing any earlier one; with add
     * false the selection is cleared whatever it was. Either way the node at position is returned,
     * and rows are not redrawn here.
     */
    public CodeNode selectItem(int position,boolean add) {
        CodeNode item=items.get(position);
        if (add){
            selectedCode = item.getCode();
        }else{
            selectedCode=null;//清除选择
        }
        return item;
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }


    @Override
    public long getItemId(int position) {
        // Item ids equal positions, so they change whenever the list changes.
        return position;
    }
}
