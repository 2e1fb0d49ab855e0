/*
 * Lists a layer renderer's template rules, each row showing a symbol preview, a value label and a
 * name. Tapping a row opens a popup whose only entry deletes that rule from the RuleSet and saves
 * the current map; tapping the symbol opens the rule editor in FeatureLayerRendererActivity. In a
 * choice mode, taps toggle row checkboxes, and deleteSelected removes the checked rules through
 * the activity's renderer, saves the map and leaves choice mode. Rows are always read from
 * sortedRules.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.FeatureLayerRendererActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.view.BasePopup;
import com.calvira.dradavo.view.DialogUtils;
import cn.dradavo.mapzone.view.RenderTestView;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;

import app.mapzone.document.MapDocumentManager;
import app.split.rule.RuleSet;
import app.split.rule.TemplateRule;
import com.draderio.layer.config.FieldDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter over the rules of a RuleSet, sorted by template. sortedRules is the same list that was handed
 * to the superclass, so both see the sort.
 */
public class RenderFieldAdapter extends SelectableListAdapter<TemplateRule> {
    /**
     * The click handlers cast this to FeatureLayerRendererActivity, so the adapter must be created
     * with that activity as its context.
     */
    private Context context2;
    private RuleSet source;
    /**
     * When this field definition has a non-empty codeTablePk, the value label shows each rule's
     * template instead of its name.
     */
    private FieldDefinition project;
    private List<TemplateRule> sortedRules;

    static class RenderFieldViewHolder {
        TextView nameText;
        TextView valueText;
        RenderTestView renderView;
    }

    public RenderFieldAdapter(Context context, RuleSet source) {
        super(context, source.getRules());
        this.context2 = context;
        this.source = source;
        this.sortedRules = source.getRules();
        showExtraButton = true;
        // Sorts once, ascending by template; nothing else in the adapter sorts again.
        Collections.sort(sortedRules, new Comparator<TemplateRule>() {
            @Override
            public int compare(TemplateRule lhs, TemplateRule rhs) {
                return lhs.getTemplate().compareTo(rhs.getTemplate());
            }
        });
    }

    @Override
    public int getCount() {
        return sortedRules.size();
    }

    public void setProject(FieldDefinition project) {
        this.project = project;
    }

    @Override
    protected void onItemAction(View view, int position) {
        ((CheckBox) view.findViewById(R.id.mlist_item_cb)).toggle();
    }

    @Override
    public TemplateRule getItem(int position) {
        return sortedRules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected View newItemView(int position, View convertView, ViewGroup parent) {
        RenderFieldViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.other_render_adapter, parent, false);
            holder = new RenderFieldViewHolder();
            holder.valueText = (TextView) convertView.findViewById(R.id.render_field_value);
            holder.nameText = (TextView) convertView.findViewById(R.id.render_field_name);
            holder.renderView = (RenderTestView) convertView.findViewById(R.id.render_field_render);
            convertView.setTag(holder);
        } else {
            holder = (RenderFieldViewHolder) convertView.getTag();
        }
        final TemplateRule rule = sortedRules.get(position);
        holder.renderView.setiSymbol(rule.getValueType());
        // With no field definition or no code table, the value label repeats the name; otherwise
        // it shows the template.
        if (project == null || TextUtils.isEmpty(project.codeTablePk)) {
            holder.valueText.setText(rule.getName());
        } else {
            holder.valueText.setText(rule.getTemplate());
        }
        holder.nameText.setText(rule.getName());
        // Opens the editor for this row's rule, which the final local captures for the listener.
        holder.renderView.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                ((FeatureLayerRendererActivity) context2).startEditActivity(rule, false);
            }
        });
        return convertView;
    }

    @Override
    protected void onItemClick(View view, final int position) {
        // Records the tapped row in cursor before the popup opens.
        cursor = position;
        TemplateRule rule = items.get(position);
        showPopupMenu(view, position, rule);
    }

    private void showPopupMenu(View view, int position, final TemplateRule item) {
        ArrayList<Integer> iconResources = new ArrayList<>();
        iconResources.add(R.drawable.ic_delete_black);
        ArrayList<String> popupMenu = new ArrayList<>();
        popupMenu.add("删 除");
        new BasePopup(context2, view, iconResources, popupMenu, true, new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                // Index 0 is the popup's only entry, delete.
                if (position == 0) {
                    ArrayList<TemplateRule> rules = new ArrayList<>();
                    rules.add(item);
                    // Removes the rule through the RuleSet, redraws from sortedRules and saves the
                    // map so that the removal is stored.
                    source.removeRules(rules);
                    notifyDataSetChanged();
                    MapDocumentManager.getInstance(context2).saveCurrentMap(MapzoneApplication.getInstance().getMapControl());
                }
            }
        });
    }

    /**
     * The listener must not be null; after the deletion it is called with a null view.
     */
    public void deleteSelected(final View.OnClickListener listener) {
        if (checkedItems.size() == 0) {
            DialogUtils.getInstance();
            DialogUtils.showMessageDialog(context2, "请先选择删除项。");
            return;
        }
        DialogUtils.getInstance();
        DialogUtils.showMessageDialogOptional(context2, MapSourceConfig.appName, "是否删除？", false, new DialogUtils.ClickHandler() {

            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                dialog.dismiss();
                if (v.getId() == R.id.dialog_cancel)
                    return;
                ArrayList<TemplateRule> list = getSelectedItems();
                ((FeatureLayerRendererActivity) context2).getRenderer().removeRules(list);
                // Clears the checks before leaving choice mode, because the checked indexes would
                // otherwise point at shifted rows.
                checkedItems.clear();
                MapDocumentManager.getInstance(context2).saveCurrentMap(MapzoneApplication.getInstance().getMapControl());
                setChoiceMode(ListView.CHOICE_MODE_NONE);
                listener.onClick(null);
                notifyDataSetChanged();
            }
        });

    }
}
