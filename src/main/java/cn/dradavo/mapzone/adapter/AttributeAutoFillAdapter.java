/*
 * Binds a list of ValueBinding entries to list rows, each showing the target field's alias, a text
 * derived from the value source, a source type label and a delete button. The constructor resolves
 * the table info once through DataManager, and getView creates or reuses a row view and hands its
 * holder to fillHolder, which fills it inside an ImmediateTask. getDisplayValue picks how to build
 * the value text from the binding type, and getRelationText may set errorMessage, which
 * showTipOnce shows in a dialog the first time a row's value comes out empty. A tap on the delete
 * area sends the row position, stored as that view's tag, to the hosting
 * AttributeAutoFillActivity.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AttributeAutoFillActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;

import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.draderio.rules.model.FixedValueSource;
import com.draderio.rules.model.PresetValueSource;
import com.draderio.rules.model.SpatialIntersectSource;
import com.draderio.rules.model.ValueBinding;
import com.draderio.rules.model.ValueSource;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import app.layer.render.FeatureLayer;

import java.util.ArrayList;
import java.util.List;

public class AttributeAutoFillAdapter extends BaseAdapter {

    private Context context;
    private List<ValueBinding> items = new ArrayList<>();
    /**
     * Stays null when no layer matches the table name; getFieldAlias and getDictValue both fall
     * back to plain text in that case.
     */
    private TableInfo table;
    /**
     * Set by getRelationText when a spatial source names a field its layer lacks; shown once by
     * showTipOnce and then cleared.
     */
    private String errorMessage;
    /**
     * Keeps the error dialog to at most one showing per adapter instance, however many rows have
     * empty values.
     */
    private boolean hasShownTip = false;

    public AttributeAutoFillAdapter(Context context, String tableName) {
        this.context = context;
        TableDefinition layer = DataManager.getInstance().findLayer(tableName);
        if (layer != null) {
            this.table = layer.getTableInfo();
        }
        MzLog.logDebug("AttributeAutoFillAdapter，属性自动填写");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AutoFillViewHolder holder;
        // The holder cast below relies on createItemView having stored the holder as the tag of
        // every view it builds.
        if (convertView == null) {
            convertView = createItemView(parent);
        }
        holder = (AutoFillViewHolder) convertView.getTag();
        fillHolder(position, holder);

        return convertView;
    }

    @Override
    public ValueBinding getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the list reference and does not call notifyDataSetChanged, so the list only redraws
     * when something else notifies it.
     */
    public void setItems(List<ValueBinding> items) {
        this.items = items;
    }

    private class AutoFillViewHolder {
        public TextView nameView;
        public TextView valueView;
        public TextView typeView;
        public ImageView actionIcon;
        public FrameLayout actionContainer;
    }

    private void fillHolder(final int position, final AutoFillViewHolder holder) {
        new ImmediateTask(context) {
            @Override
            public void performTask(Context context1) throws Exception {
                setActionInfo("执行显示属性自动填写值");
                ValueBinding binding = getItem(position);

                String name = binding.getName();
                holder.nameView.setText(getFieldAlias(table, name));

                String value = getDisplayValue(table, binding);
                holder.valueView.setText(value);
                holder.typeView.setText(binding.describeSourceType());

                holder.actionIcon.setBackgroundResource(getDeleteIconRes(position));
                // The position tag is what deleteClickListener reads to know which row to remove.
                holder.actionContainer.setTag(position);
                // getRelationText returns an empty string when the field is missing, so this is
                // where its error message reaches the user.
                if (TextUtils.isEmpty(value)) {
                    showTipOnce();
                }
            }
        };
    }

    private void showTipOnce() {
        if (!hasShownTip) {
            DialogUtils.getInstance().showMessageWithTitle(context, MapSettings.getInstanceNoContext().getUserId(), errorMessage);
            errorMessage = "";
            hasShownTip = true;
        }
    }

    /**
     * Returns the placeholder default when the name is empty, the table is null or the field is
     * not found; otherwise it returns the field's alias.
     */
    public static String getFieldAlias(TableInfo table, String name) {
        String alias = "字段";
        if (!TextUtils.isEmpty(name) && table != null) {
            FieldDefinition field = table.applyMultiSelect(name);
            if (field != null) {
                alias = field.aliasName;
            }
        }
        return alias;
    }

    /**
     * Types 2, 1 and 4 expect fixed, spatial-intersect and preset sources; any other type, or a
     * source of another class, keeps the placeholder. For example, type 4 with a PresetValueSource
     * holding "abc" gives "abc".
     */
    public String getDisplayValue(TableInfo table, ValueBinding binding) {
        String value = "值";

        if (binding == null || binding.isEmpty()) {
            return value;
        }

        ValueSource source = binding.getSource();

        switch (binding.getType()) {
            case 2:
                if (source instanceof FixedValueSource) {
                    FixedValueSource fixedValue = (FixedValueSource) source;
                    value = getDictValue(table, binding.getName(), fixedValue);
                }

                break;
            case 1:
                if (source instanceof SpatialIntersectSource) {
                    SpatialIntersectSource intersect = (SpatialIntersectSource) source;
                    value = getRelationText(intersect);
                }

                break;
            case 4:
                if (source instanceof PresetValueSource) {
                    value = ((PresetValueSource) source).getValue();
                }

                break;
        }
        return value;
    }

    /**
     * Builds "layer【field】" text. An empty layer id or field name, or an unknown layer, uses the
     * raw field name. A known field uses its alias, so a layer labelled "Roads" with field W
     * aliased "Width" gives "Roads【Width】". An unknown field records errorMessage and returns an
     * empty string.
     */
    private String getRelationText(SpatialIntersectSource source) {
        String layerId = source.getTableName();
        String layerName = getFieldDisplayName(layerId);

        String fieldName = source.getFieldName();
        if (TextUtils.isEmpty(layerId) || TextUtils.isEmpty(fieldName)) {
            return layerName + "【" + fieldName + "】";
        }

        TableDefinition layer = DataManager.getInstance().findLayer(layerId);
        if (layer == null) {
            return layerName + "【" + fieldName + "】";
        }

        FieldDefinition field = layer.getField(fieldName);
        if (field != null) {
            return layerName + "【" + field.aliasName + "】";
        }

        errorMessage = fieldName + "在 " + layer.toString() + " 没有找到";
        return "";
    }

    /**
     * Returns the label of the map's data layer found by that id, the id itself when none matches,
     * or an empty string for an empty id.
     */
    private String getFieldDisplayName(String layerId) {
        if (TextUtils.isEmpty(layerId)) {
            return "";
        }

        FeatureLayer layer = MapzoneApplication.getInstance().getGeoMap().findDataLayerByLabel(layerId);
        return layer != null ? layer.getLabel() : layerId;
    }

    /**
     * A fixed value of type 1 is described by FixedValueSource.describeCode. Otherwise a
     * dictionary field maps the stored key to its code name when the tree has that node, and every
     * other case returns the raw value.
     */
    private String getDictValue(TableInfo table, String name, FixedValueSource fixedValue) {
        String value = fixedValue.getValue();
        if (fixedValue.getType() == 1) {
            return FixedValueSource.describeCode(value);
        }

        if (TextUtils.isEmpty(name) || table == null) {
            return value;
        }

        FieldDefinition field = table.applyMultiSelect(name);
        if (field != null && field.isDictionary()) {
            DictTree tree = DataManager.getInstance().getFieldCatalog(field);
            if (tree != null) {
                DictNode node = tree.getNodeByKey(value);
                if (node != null) {
                    value = node.getCodeName();
                }
            }
        }

        return value;
    }

    private int getDeleteIconRes(int position) {
        return R.drawable.ic_query_condition_delete;
    }

    /**
     * Reads the Integer position tag set in fillHolder and casts the view's context, so rows must
     * live inside an AttributeAutoFillActivity.
     */
    private ViewClickListener deleteClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer) {
                setActionInfo("删除设置的属性自动填写项") ;
                int position = (int) tag;
                ((AttributeAutoFillActivity) v.getContext()).deleteItem(position);
            }

        }
    };

    private View createItemView(ViewGroup parent) {
        // Inflated with the parent but not attached, so the list view can attach the row itself
        // while the layout params still come from the parent.
        View layout = LayoutInflater.from(context).inflate(R.layout.item_layout_attribute_auto_fill, parent, false);
        AutoFillViewHolder holder = new AutoFillViewHolder();
        holder.nameView = layout.findViewById(R.id.tv_field_name_attribute_auto_fill);
        holder.valueView = layout.findViewById(R.id.tv_field_value_attribute_auto_fill);
        holder.typeView = layout.findViewById(R.id.tv_fill_type_attribute_auto_fill);
        holder.actionIcon = layout.findViewById(R.id.im_action_button_attribute_auto_fill);
        holder.actionContainer = layout.findViewById(R.id.fl_btn_action_attribute_auto_fill);
        // One shared listener serves every row because the clicked view's tag identifies the
        // position.
        holder.actionContainer.setOnClickListener(deleteClickListener);

        layout.setTag(holder);
        return layout;
    }
}
