/*
 * Shows the chosen analysis field names as alias labels in a RecyclerView, and a tap on a label
 * removes that field. setData stores the list and template bean and looks up the table by layer
 * id, and onBindViewHolder resolves each name to its field definition. Removal edits the same
 * fieldNames list in place, writes it back to the template bean, redraws every row and asks the
 * fragment to refresh its views.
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

public class FilterFieldAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    List<String> fieldNames;
    private TableDefinition layer;
    private TemplateAnalyzeBean templateBean;
    private AnalyzeContentFragment fragment;

    public FilterFieldAdapter(Activity activity, List<String> fieldNames, String layerId, TemplateAnalyzeBean templateBean, AnalyzeContentFragment fragment) {
        super();
        this.activity = activity;
        this.fragment = fragment;
        setData(fieldNames, layerId, templateBean);
    }

    public void setData(List<String> fieldNames, String layerId, TemplateAnalyzeBean templateBean) {
        this.fieldNames = fieldNames;
        this.templateBean = templateBean;
        // The table looked up here is used by onBindViewHolder to turn each field name into its
        // alias.
        layer = DataManager.getInstance().getTable(layerId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_analyze_filter_or_field, null);
        FieldViewHolder filterViewHolder = new FieldViewHolder(view);
        return filterViewHolder;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof FieldViewHolder) {
            FieldViewHolder holder = (FieldViewHolder) viewHolder;
            // The position tag is read by RemoveFieldClickListener; each bind refreshes it for the
            // recycled view.
            holder.textView.setTag(position);
            String fieldName = fieldNames.get(position);
            FieldDefinition fieldAttr = layer.getField(fieldName);
            // A name with no field definition leaves the text and click handler unset by this
            // bind.
            if (fieldAttr != null) {
                holder.textView.setText(fieldAttr.aliasName);
                holder.textView.setOnClickListener(new RemoveFieldClickListener());
            }
        }
    }

    class RemoveFieldClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The int tag selects List.remove(int), removing by index, so tag 1 on [a, b, c]
            // leaves [a, c].
            int position = (int) view.getTag();
            fieldNames.remove(position);
            // The bean receives the same list object that was just shortened, and the full notify
            // that follows rebinds every row so the position tags match the shifted indexes.
            if (templateBean != null) {
                templateBean.setAnalyzeFields(fieldNames);
            }
            // item移除
            notifyDataSetChanged();

            fragment.refreshViews();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return fieldNames == null ? 0 : fieldNames.size();
    }

    class FieldViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public FieldViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.analyze_filter_or_field_tv);
        }
    }
}
