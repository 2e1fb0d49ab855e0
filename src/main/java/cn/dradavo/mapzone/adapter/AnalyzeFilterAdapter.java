/*
 * Shows the column names of an analysis filter list as removable labels in a RecyclerView. Each
 * row shows the field alias taken from the layer schema that was looked up by table name. Tapping
 * a row removes that entry from the list, writes the shorter list back into the analysis bean and
 * asks the owning fragment to refresh. The list is held by reference, so each removal also changes
 * the list the caller passed in.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.TemplateAnalyzeBean;
import cn.dradavo.mapzone.fragment.AnalyzeContentFragment;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;

import java.util.List;

public class AnalyzeFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private List<String> filters;
    private TableDefinition schema;
    private TemplateAnalyzeBean analyzeBean;
    private AnalyzeContentFragment fragment;

    public AnalyzeFilterAdapter(Activity activity, List<String> filters, String tableName, TemplateAnalyzeBean analyzeBean, AnalyzeContentFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        setAnalyzeData(filters, tableName, analyzeBean);
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {
        TextView filterText;

        public FilterViewHolder(View itemView) {
            super(itemView);
            filterText = (TextView) itemView.findViewById(R.id.analyze_filter_or_field_tv);
        }
    }

    /**
     * Sets the data both at construction and whenever new data arrives later; binding calls
     * getField on the schema, so the layer lookup by table name has to find a layer.
     */
    public void setAnalyzeData(List<String> filters, String tableName, TemplateAnalyzeBean analyzeBean) {
        this.filters = filters;
        this.analyzeBean = analyzeBean;
        this.schema = DataManager.getInstance().getLayerByName(tableName);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_analyze_filter_or_field, null);
        return new FilterViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FilterViewHolder) {
            FilterViewHolder viewHolder = (FilterViewHolder) holder;
            // Stores the adapter position as the tag so that the shared click listener knows which
            // entry to remove.
            viewHolder.filterText.setTag(position);

            String columnName = filters.get(position);
            FieldDefinition field = schema.getField(columnName);
            // A column the schema does not know gets no text and no click listener.
            if (field != null) {
                viewHolder.filterText.setText(field.aliasName);
                viewHolder.filterText.setOnClickListener(new RemoveFilterClickListener());
            }
        }
    }

    class RemoveFilterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            // Casting the tag to int selects List.remove(int), which removes by index and not by
            // value. For example, with three filters, tapping the row tagged 1 removes the middle
            // entry.
            filters.remove(position);
            if (analyzeBean != null) {
                analyzeBean.setAnalyzeConditions(filters);
            }
            // A full refresh is needed because the position tag of every later row shifts down by
            // one.
            notifyDataSetChanged();
            fragment.refreshViews();
        }
    }

    @Override
    public int getItemCount() {
        return filters == null ? 0 : filters.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
