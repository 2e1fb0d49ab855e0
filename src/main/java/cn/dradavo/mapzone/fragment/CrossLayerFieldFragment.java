/*
 * Lets the user edit a SpatialIntersectSource, the setting that fills a field from another map
 * layer: which layer to read, which of its fields to take and which spatial rule to apply. The
 * config arrives in the fragment arguments and is edited in place through a layer spinner, a
 * single-choice field list and a two-button radio group. Picking a layer writes its name into the
 * config at once and reloads the field list from DataManager. The field choice is copied into the
 * config only when saveAndGetConfig runs. The modified flag records any change against the
 * incoming values, and isModified saves first so that a changed field is counted.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.rules.model.SpatialIntersectSource;
import com.draderio.rules.model.ValueSource;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ItemSelectedListener;
import com.calvira.dradavo.util.MzLog;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;

import java.io.Serializable;
import java.util.ArrayList;

public class CrossLayerFieldFragment extends BaseFragment {

    /**
     * Set when the layer, rule or field differs from the value already in the config; nothing sets
     * it back to false.
     */
    private boolean modified = false;

    /**
     * Config being edited; it is changed in place and the same object is returned by
     * saveAndGetConfig.
     */
    private SpatialIntersectSource crossLayerFill;

    /**
     * Name of the layer being configured; buildFieldList leaves it out of the spinner, so a layer
     * cannot be picked as its own source.
     */
    private String tableName;

    private ListView fieldList;
    /**
     * Holds the fields of the currently chosen layer; as with any ArrayAdapter, each row shows the
     * item's toString().
     */
    private ArrayAdapter<FieldDefinition> fieldAdapter;

    private ItemSelectedListener itemListener = new ItemSelectedListener() {
        @Override
        public void onItemSelectedTry(AdapterView<?> parent, View view, int position, long id) {
            // The spinner's adapter holds FieldItem, so value is a layer source name, or empty for
            // the placeholder at index 0.
            FieldItem item = (FieldItem) parent.getAdapter().getItem(position);
            selectField(item.value);
        }

        @Override
        public void onNothingSelectedTry(AdapterView<?> parent) {

        }
    };

    /**
     * Linear search by fieldName in the current list; an empty name or no match returns -1, which
     * callers treat as "check nothing".
     */
    private int indexOfField(String fieldName) {
        if (!TextUtils.isEmpty(fieldName)) {
            int count = fieldAdapter.getCount();
            for (int i = 0; i < count; ++i) {
                if (fieldAdapter.getItem(i).fieldName.equals(fieldName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void selectField(String fieldName) {
        // Compares with the stored name before overwriting it, so reselecting the same layer
        // leaves modified untouched.
        if (!crossLayerFill.getTableName().equals(fieldName)) {
            modified = true;
        }
        crossLayerFill.setTableName(fieldName);

        ArrayList<FieldDefinition> list = new ArrayList<FieldDefinition>();
        // An empty name (the placeholder) or a layer DataManager cannot find leaves the list
        // empty; a missing layer also shows a toast.
        if (!TextUtils.isEmpty(fieldName)) {
            TableDefinition layer = DataManager.getInstance().findLayer(fieldName);
            if (layer == null) {
                Toast.makeText(getContext(), fieldName + "获取字段失败",
                        Toast.LENGTH_LONG).show();
            } else {
                list = layer.getFields();
            }
        }

        // Clears the checked row first so an old position does not stay checked against the new
        // layer's fields.
        fieldList.clearChoices();
        fieldAdapter.clear();
        fieldAdapter.addAll(list);
        fieldAdapter.notifyDataSetChanged();
    }

    private void initView(View view) {

        Context context = getContext();

        fieldList = view.findViewById(R.id.lv_field_list_auto_fill_field_value);

        fieldAdapter = new ArrayAdapter<FieldDefinition>(getContext(), R.layout.simple_list_item_single_choice);
        fieldList.setAdapter(fieldAdapter);

        // -----------------------图层选择
        {
            ArrayList<FieldItem> list = buildFieldList();
            Spinner spinner = view.findViewById(R.id.sp_table_list_auto_fill_field);
            ArrayAdapter<FieldItem> tableAdapter = new ArrayAdapter<FieldItem>(context,
                    R.layout.item_spinner_query, list);

            tableAdapter.setDropDownViewResource(R.layout.item_spinner_query);
            spinner.setAdapter(tableAdapter);

            // The selection is set before the listener is attached, and selectField is then called
            // directly to fill the field list; the stored field can only be checked after that
            // list exists.
            int index = findItemIndex(list, crossLayerFill.getTableName());
            spinner.setSelection(index, true);

            spinner.setOnItemSelectedListener(itemListener);

            selectField(crossLayerFill.getTableName());

            int fieldIndex = indexOfField(crossLayerFill.getFieldName());
            if (fieldIndex != -1) {
                fieldList.setItemChecked(fieldIndex, true);
            }
        }

        // -----------------------规则选择
        {
            final RadioGroup rg = view.findViewById(R.id.rg_fill_field_rules);
            // Rule 0 maps to the contain button and any other value shows the intersect-max
            // button; the listener writes back only 0 or 1.
            rg.check(crossLayerFill.getRule() == 0 ? R.id.rb_contain_fill_field_rules : R.id.rb_intersect_max_fill_field_rules);
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int rule = checkedId == R.id.rb_contain_fill_field_rules ? 0 : 1;
                    if (rule != crossLayerFill.getRule()) {
                        modified = true;
                    }
                    crossLayerFill.setRule(rule);
                }
            });
        }
    }

    /**
     * Lists each FeatureLayer on the map except the one being configured, keyed by source name and
     * shown by label, then puts an empty-valued placeholder at index 0.
     */
    private ArrayList<FieldItem> buildFieldList() {

        ArrayList<FieldItem> list = new ArrayList<FieldItem>();

        for (Selectable val : MapzoneApplication.getInstance().getGeoMap().getLayerList()) {
            if (val instanceof FeatureLayer) {
                String name = ((FeatureLayer) val).getSource().getName();
                if (tableName.equalsIgnoreCase(name)) {
                    continue;
                }
                list.add(new FieldItem(name, val.getLabel()));
            }
        }
        list.add(0, new FieldItem("", "选择图层名"));
        return list;
    }

    /**
     * Spinner entry pairing a source name (value) with its display text; toString returns the
     * label because ArrayAdapter shows toString().
     */
    class FieldItem {
        public String value;
        public String label;

        public FieldItem(String value, String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Returns the checked field's name, or an empty string when no row is checked.
     */
    private String getSelectedValue() {

        String fieldName = "";
        int pos = fieldList.getCheckedItemPosition();
        if (pos != -1) {
            fieldName = fieldAdapter.getItem(pos).fieldName;
        }
        return fieldName;
    }

    /**
     * Copies the checked field into the config inside an ImmediateTask and returns the config; an
     * unchecked list stores an empty field name.
     */
    public ValueSource saveAndGetConfig() {

        new ImmediateTask(getActivity()) {
            @Override
            public void performTask(Context context) throws Exception {

                String fieldName = getSelectedValue();
                if (!fieldName.equals(crossLayerFill.getFieldName())) {
                    modified = true;
                }
                crossLayerFill.setFieldName(fieldName);
            }
        };

        return this.crossLayerFill;
    }

    /**
     * Saves first so a changed field selection is counted before the flag is read.
     */
    public boolean isModified() {
        saveAndGetConfig();
        return this.modified;
    }

    /**
     * Reads the keys written by newInstance; when arguments exist, a config that is absent or of
     * another type is replaced by a new SpatialIntersectSource.
     */
    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);
        if (getArguments() != null) {
            Serializable tmp = getArguments().getSerializable("crossLayerFill");
            tableName = getArguments().getString("tableName");
            if (tmp != null && tmp instanceof SpatialIntersectSource) {
                this.crossLayerFill = (SpatialIntersectSource) tmp;
            }
            if (this.crossLayerFill == null) {
                this.crossLayerFill = new SpatialIntersectSource();
            }
        }
    }

    /**
     * These bundle keys must match the ones read in onCreateTry.
     */
    public static CrossLayerFieldFragment newInstance(SpatialIntersectSource crossLayerFill, String tableName) {
        CrossLayerFieldFragment fragment = new CrossLayerFieldFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("crossLayerFill", crossLayerFill);
        bundle.putString("tableName", tableName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cross_layer_auto_fill_field, container, false);

        initView(view);

        MzLog.logDebug("FragmentCrossLayer，属性自动填写-跨图层获取");
        return view;
    }

    /**
     * Returns the index of the item whose value equals targetValue, and 0 (the placeholder) for an
     * empty target or no match. For example, with [placeholder, roads, rivers] and target rivers
     * it returns 2.
     */
    private int findItemIndex(ArrayList<FieldItem> list, String targetValue) {

        if (TextUtils.isEmpty(targetValue)) {
            return 0;
        }
        int size = list.size();
        for (int i = 0; i < size; ++i) {
            if (list.get(i).value.equals(targetValue)) {
                return i;
            }
        }
        return 0;
    }
}
