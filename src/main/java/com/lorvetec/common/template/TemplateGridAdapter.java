/*
 * Shows form templates as buttons in a RecyclerView grid and lets at most one be selected.
 * Selection is tracked by object identity: tapping an item selects it and notifies selectListener,
 * tapping the selected item again clears it, and each change redraws the whole list so both the
 * old and new buttons update. Positions reach the shared click listener through each item view's
 * tag, which is set again on every bind.
 */
package com.lorvetec.common.template;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.form.FormTemplate;
import com.calvira.dradavo.common.ViewCallback;
import com.calvira.dradavo.view.CommonButton;

import java.util.ArrayList;
import java.util.List;

public class TemplateGridAdapter extends RecyclerView.Adapter<TemplateGridAdapter.TemplateViewHolder> {


    private Context context;
    private List<FormTemplate> templates;

    private FormTemplate selectedTemplate;
    private ViewCallback<FormTemplate> selectListener;

    public TemplateGridAdapter(Context context) {
        this.context = context;
        this.templates = new ArrayList<>();

    }

    public FormTemplate getSelectedTemplate() {
        return this.selectedTemplate;
    }

    /**
     * Stores the given list and clears the selection; no change notification is sent here.
     */
    public void setTemplates(List<FormTemplate> templates) {
        this.templates = templates;
        this.selectedTemplate = null;
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_select_template_grid_layout, parent, false);
        // One listener serves every item and reads the position from the tag at click time, so
        // recycled views report their current position.
        itemView.setOnClickListener(itemClickListener);

        return new TemplateViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TemplateViewHolder holder, int position) {
        FormTemplate template = this.templates.get(position);
        // Compared by reference, so an equal but different template object is not shown as
        // selected.
        holder.bind(template, this.selectedTemplate != null && this.selectedTemplate == template);
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return this.templates.size();
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            FormTemplate template = TemplateGridAdapter.this.templates.get(position);

            // Example: tapping item 2 selects it and notifies selectListener; tapping item 2 again
            // deselects it and sends no notification.
            if (TemplateGridAdapter.this.selectedTemplate != null && TemplateGridAdapter.this.selectedTemplate == template) {
                // 反选
                TemplateGridAdapter.this.selectedTemplate = null;
                TemplateGridAdapter.this.notifyDataSetChanged();
            } else {
                TemplateGridAdapter.this.selectedTemplate = template;
                TemplateGridAdapter.this.notifyDataSetChanged();

                if (TemplateGridAdapter.this.selectListener != null) {
                    TemplateGridAdapter.this.selectListener.onEvent(v, position, template);
                }
            }
        }
    };

    static class TemplateViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder so bind does no view search.
         */
        private final CommonButton title;

        public TemplateViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title_name_select_zq_layout);
        }

        /**
         * Sets the template name and the button's selected state for the given template.
         */
        public void bind(FormTemplate template, boolean isSelected)
        {
            title.setText(template.getTemplateName());
            title.setSelected(isSelected);
        }
    }
}
