/*
 * Lists KeyValuePair entries as title-and-content rows with a single, toggleable selection. Each
 * holder sends row taps to the adapter's clickListener, which finds the entry through the position
 * tag set in bind, flips selectedItem between that entry and null, redraws all rows and reports
 * the new selection to the SelectListener. A separate show-more view appears only when the content
 * text is cut off after its second line, and it opens a dialog with the full text.
 */
package com.lorvetec.common.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.model.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

public class TextListAdapter extends RecyclerView.Adapter<TextListAdapter.TextViewHolder> {
    private List<KeyValuePair> itemList = new ArrayList<>();

    private Context context;
    /**
     * The selected entry or null. It is matched with equals, so an equal entry in a newly set list
     * still shows as selected.
     */
    private KeyValuePair selectedItem;
    public TextListAdapter(Context context) {
        this.context = context;
    }

    public KeyValuePair getSelected(){
        return selectedItem;
    }

    /**
     * The list is stored by reference and every row is redrawn; selectedItem is left as it was.
     */
    public void setItems(List<KeyValuePair> options) {
        this.itemList = options;
        refresh();
    }

    public void refresh(){
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_text_template_layout, viewGroup, false);
        return new TextViewHolder(view,clickListener);
    }

    private boolean isItemSelected(KeyValuePair item){
        return selectedItem!=null && selectedItem.equals(item);
    }

    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int i) {
        KeyValuePair textInfo = itemList.get(i);
        holder.bind(textInfo,i,isItemSelected(textInfo));
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    class TextViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public TextView contentView;

        private String content;
        private final View showMoreView;

        public TextViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            showMoreView=itemView.findViewById(R.id.tv_show_more);
            titleView=itemView.findViewById(R.id.tv_title);
            contentView=itemView.findViewById(R.id.tv_content);
            itemView.setOnClickListener(clickListener);
            showMoreView.setOnClickListener(this);
        }

        public void bind(KeyValuePair item, int position,boolean selected){
            titleView.setText(item.getKey());
            content=item.getValue();
            contentView.setText(item.getValue());
            // getLayout is null until the TextView has been laid out, so on a first bind the
            // show-more view stays hidden.
            showMoreView.setVisibility(isEllipsized(contentView)?View.VISIBLE:View.GONE);
            // Light blue behind the show-more view of a selected row, white otherwise.
            showMoreView.setBackgroundColor(selected? 0xffe6f4ff : 0xffffffff);
            itemView.setSelected(selected);
            itemView.setTag(position);
            showMoreView.setOnClickListener(this);
        }

        // 判断是否有“...”
        private boolean isEllipsized(TextView textView) {
            if (textView.getLayout() == null) return false;
            int lineCount = textView.getLayout().getLineCount();
            if (lineCount < 2) return false;
            int ellipsisCount = textView.getLayout().getEllipsisCount(1);
            return ellipsisCount > 0;
        }

        @Override
        public void onClick(View v) {
            // Shows the full content captured in bind, which the row may display cut short, under
            // the row's title with a single close button.
            new AlertDialog.Builder(v.getContext())
                    .setTitle(titleView.getText().toString())
                    .setMessage(content)
                    .setPositiveButton("关闭",null)
                    .show();
        }
    }

    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the selected entry again clears it; tapping any other entry replaces it. The
            // whole list is redrawn because both the old and the new row change look. The listener
            // then receives the entry, or null after a clear, and its boolean result is not used.
            final int position=(int)v.getTag();
            KeyValuePair item = itemList.get(position);
            if (isItemSelected(item)) {
                selectedItem=null;
            }else{
                selectedItem=item;
            }
            notifyDataSetChanged();
            if (listener!=null){
                listener.onSelect(selectedItem);
            }
        }
    };
    private SelectListener listener;

    public void setOnSelectListener(SelectListener listener){
        this.listener=listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface SelectListener {
        boolean onSelect(KeyValuePair item);
    }
}
