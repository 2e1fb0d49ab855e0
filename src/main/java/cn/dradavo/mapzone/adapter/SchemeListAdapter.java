/*
 * Shows upload batches as rows: a one-letter icon taken from the batch path, the path as the
 * title, a comma-joined list of attachment names, and the batch name, with one selected row
 * highlighted. The selection is a plain index set from outside through setSelectedPosition; taps
 * do not change it but are forwarded with their position to a registered SchemeItemClickListener.
 * Neither setter notifies the RecyclerView, so callers must trigger the redraw after changing the
 * selection or the list.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.upload.model.AttachmentItem;
import app.upload.model.UploadBatch;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.listener.ViewClickListener;

import java.util.List;

public class SchemeListAdapter extends RecyclerView.Adapter<SchemeListAdapter.SchemeViewHolder> {

    private LayoutInflater inflater;
    private SchemeListAdapter.SchemeItemClickListener listener;
    private List<UploadBatch> schemes;
    /**
     * -1 means no row is selected, because no position can equal it.
     */
    private int selectedPosition = -1;

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setSchemes(List<UploadBatch> list) {
        // The list is kept as given; a null list shows zero rows.
        this.schemes = list;
    }

    public SchemeListAdapter(Context context, List<UploadBatch> list) {
        setSchemes(list);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(SchemeViewHolder holder, int position) {
        UploadBatch scheme = schemes.get(position);
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(itemClickListener);
        holder.nameView.setText(scheme.getPath());
        holder.iconView.setText(getInitial(scheme));
        // The selected row gets a blue title and the select background, while others get dark grey
        // and the default background; both are set on every bind so recycled holders drop old
        // highlighting.
        boolean selectflg = (selectedPosition == position);
        int titileClo = selectflg ? Color.rgb(60, 158, 252) : Color.rgb(51, 51, 51);
        holder.nameView.setTextColor(titileClo);

        String itemNames = getItemNames(scheme);
        holder.rangeView.setText(itemNames);
        holder.appIdView.setText(scheme.getName());
        if (selectflg) {
            holder.itemLayout.setBackgroundResource(R.drawable.shape_net_task_select_bg);
        } else {
            holder.itemLayout.setBackgroundResource(R.drawable.shape_task_select_bg_test_t);
        }
    }

    @Override
    public SchemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.scheme_list_item, parent, false);
        SchemeViewHolder holder = new SchemeViewHolder(view);
        return holder;
    }

    /**
     * Joins item names with commas and no spaces, for example items a, b, c give "a,b,c"; null
     * items give an empty string.
     */
    private String getItemNames(UploadBatch batch) {
        StringBuilder sb = new StringBuilder();
        List<AttachmentItem> items = batch.getItems();
        if (items == null) {
            return sb.toString();
        }

        for (int i = 0; i < items.size(); i++) {
            AttachmentItem item = items.get(i);
            // A comma goes before every name except the first, so there is no trailing separator.
            if (i != 0) {
                sb.append(",");
            }
            sb.append(item.getName());
        }
        return sb.toString();

    }

    @Override
    public int getItemCount() {
        return schemes == null ? 0 : schemes.size();
    }

    public class SchemeViewHolder extends RecyclerView.ViewHolder {
        TextView iconView;
        TextView nameView;
        TextView rangeView;
        TextView appIdView;
        LinearLayout itemLayout;

        public SchemeViewHolder(View itemView) {
            super(itemView);
            iconView = (TextView) itemView.findViewById(R.id.tv_icon_item_list_app_center_activity);
            nameView = (TextView) itemView.findViewById(R.id.scheme_name);
            LinearLayout rangeLayout = (LinearLayout) itemView.findViewById(R.id.linear_list_item);
            rangeView = (TextView) itemView.findViewById(R.id.tv_work_range_item_list_app_center_activity);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.linear_item);
            appIdView = (TextView) itemView.findViewById(R.id.tv_app_id);
        }

    }

    public void setOnItemClickListener(SchemeListAdapter.SchemeItemClickListener listener) {
        this.listener = listener;
    }

    private ViewClickListener itemClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            // Taps made before a listener is set are ignored, and the tag holds the position set
            // at bind time.
            if (listener != null)
                listener.onItemClick(view, (Integer) view.getTag());

        }
    };

    public interface SchemeItemClickListener {
        void onItemClick(View view, int position);
    }


    /**
     * Returns the first character of the path, or an empty string for a null or empty path; for
     * example, path "data/x" gives "d".
     */
    private String getInitial(UploadBatch batch) {
        String name = batch.getPath();
        if (TextUtils.isEmpty(name))
            return "";
        String text = String.valueOf(name.charAt(0));
        return text;
    }


}
