/*
 * Lets the user pick the fixed value that an auto-fill rule writes into one field of a layer
 * table. onCreateTry rebuilds the FixedValueSource and FieldDefinition from the arguments that
 * newInstance packs, and createView inflates the layout. initView and applyType then show either a
 * free-text box or a spinner, chosen by the rule's type and by whether the field is a dictionary
 * field. Spinner picks and type switches go through setValue and applyType, which set
 * valueChanged; the host reads the outcome with getResult and isChanged. The static
 * DictNode.displayMode is switched to 1 for the fragment's lifetime and restored on destroy.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import cn.dradavo.mapzone.R;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.rules.model.FixedValueSource;
import com.draderio.rules.model.ValueSource;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.CheckedChangeListener;
import com.calvira.dradavo.listener.ItemSelectedListener;
import com.calvira.dradavo.util.MzLog;

import java.io.Serializable;
import java.util.ArrayList;

public class AutoFillConstFragment extends BaseFragment {
    /**
     * 字段值
     */
    private FixedValueSource fillContent;
    private Spinner spinner;
    private EditText valueEdit;
    private View iconView;
    private FieldDefinition fieldDef;
    private LinearLayout spinnerContainer;
    private CheckBox checkBox;
    /**
     * Set when the type or the value differs from what was stored; nothing resets it, so isChanged
     * reports any edit made during this fragment's life.
     */
    private boolean valueChanged = false;
    /**
     * Holds DictNode.displayMode as it was before onCreateTry changed it, so onDestroyTry can put
     * it back.
     */
    private int savedCallType;
    /**
     * Shared by both spinner modes: the adapter holds DictNode items for a type-0 dictionary field
     * and SpinnerItem items for type 1, so the class of the selected item decides whether its code
     * or its value is stored.
     */
    private ItemSelectedListener spinnerListener = new ItemSelectedListener() {
        @Override
        public void onItemSelectedTry(AdapterView<?> parent, View v, int position, long id) {
            Adapter adapter = parent.getAdapter();
            Object item = adapter.getItem(position);
            if (item instanceof DictNode) {
                DictNode ds = (DictNode) item;
                setValue(ds.code);
            } else if (item instanceof SpinnerItem) {
                SpinnerItem ds = (SpinnerItem) item;
                setValue(ds.value);
            }
        }

        @Override
        public void onNothingSelectedTry(AdapterView<?> adapterView) {
        }
    };

    private void initView(View rootView) {
        // Without a field definition no view is looked up or wired, and the layout stays as
        // inflated.
        if (fieldDef == null) {
            return;
        }

        valueEdit = (EditText) rootView.findViewById(R.id.et_field_value_auto_fill_const_fragment);
        spinner = (Spinner) rootView.findViewById(R.id.sp_field_value_auto_fill_const_fragment);
        spinnerContainer = (LinearLayout) rootView.findViewById(R.id.sp_field_value_auto_fill_const_fragment_ll);
        iconView = rootView.findViewById(R.id.im_field_value_auto_fill_const_fragment);
        checkBox = (CheckBox) rootView.findViewById(R.id.cb_const_type_auto_fill_const_fragment);
        // The check box mirrors the type: checked means type 1, the preset list, and unchecked
        // means type 0.
        checkBox.setChecked(fillContent.getType() == 1);
        checkBox.setOnCheckedChangeListener(new CheckedChangeListener() {
            @Override
            public void onCheckedChangedTry(CompoundButton buttonView, boolean isChecked) {
                // A manual toggle passes an empty value, so no earlier selection or text is
                // restored after switching.
                applyType(isChecked ? 1 : 0, "");
            }
        });
        // The first call passes the stored value so that the spinner selection or the text box
        // shows it.
        applyType(fillContent.getType(), fillContent.getValue());
        spinner.setOnItemSelectedListener(spinnerListener);
    }

    private String getInputValue() {
        // Type 1 reads the preset spinner. A dictionary field reads the dictionary spinner, giving
        // an empty string when nothing is selected. Any other field reads the text box.
        if (fillContent.getType() == 1) {
            SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
            return item.value;
        } else {

            if (fieldDef.isDictionary()) {
                DictNode node = (DictNode) spinner.getSelectedItem();
                return node == null ? "" : node.code;
            }
            return valueEdit.getText().toString();
        }
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            String tableName = args.getString("tableName");
            String fieldName = args.getString("fieldName");
            Serializable ser = args.getSerializable("fillContent");
            if (ser != null && ser instanceof FixedValueSource) {
                fillContent = (FixedValueSource) ser;
            }

            // The field definition is looked up by table name and field name; if the table is
            // unknown, fieldDef stays null.
            TableDefinition tableInfo = DataManager.getInstance().findLayer(tableName);
            if (tableInfo != null) {
                fieldDef = tableInfo.getField(fieldName);
            }
            // A missing argument, or one that is not a FixedValueSource, yields a fresh
            // FixedValueSource.
            if (fillContent == null) {
                fillContent = new FixedValueSource();
            }
        }
        // 类型设置为1
        savedCallType = DictNode.displayMode;
        DictNode.displayMode = 1;
    }

    public void setValue(String value) {
        String oldVal = fillContent.getValue();
        // Only a differing value marks the fragment as changed; an equal value is still written
        // back.
        if (!oldVal.equals(value)) {
            valueChanged = true;
        }
        fillContent.setValue(value);
    }

    @Override
    public void onDestroyTry() throws Exception {
        super.onDestroyTry();
        DictNode.displayMode = savedCallType;
    }

    public ValueSource getResult() {
        // The value is re-read from the visible control instead of relying on spinner callbacks,
        // so typed text is captured too.
        fillContent.setValue(getInputValue());
        return fillContent;
    }

    public boolean isChanged() {
        return valueChanged;
    }

    /**
     * The arguments go into a Bundle so that onCreateTry can read them back under the same keys.
     */
    public static AutoFillConstFragment newInstance(String tableName, String fieldName, FixedValueSource value) {
        AutoFillConstFragment fragment = new AutoFillConstFragment();
        Bundle args = new Bundle();
        args.putString("tableName", tableName);
        args.putString("fieldName", fieldName);
        args.putSerializable("fillContent", value);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_layout_auto_fill_const, container, false);
        initView(rootView);
        MzLog.logDebug("FragmentAutoFillFieldConst，属性自动填写-固定值获取");
        return rootView;
    }

    private void applyType(int type, String value) {
        // Switching between type 0 and type 1 counts as a change even if the value later matches.
        if (fillContent.getType() != type) {
            valueChanged = true;
        }
        fillContent.setType(type);
        // Both preset mode and dictionary fields use the spinner and icon; only a plain type-0
        // field shows the text box.
        if (type == 1 || fieldDef.isDictionary()) {
            valueEdit.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            spinnerContainer.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
        } else {
            valueEdit.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            spinnerContainer.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
        }
        Context context = getContext();
        if (type == 1) {
            // For each preset choice the code string is what gets stored, and the label is what
            // the spinner shows through SpinnerItem.toString.
            ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();
            items.add(new SpinnerItem("0", "当前要素-x 中心点"));
            items.add(new SpinnerItem("1", "当前要素-y 中心点"));
            items.add(new SpinnerItem("2", "当前要素-x 最小值"));
            items.add(new SpinnerItem("3", "当前要素-y 最小值"));
            items.add(new SpinnerItem("4", "当前要素-x 最大值"));
            items.add(new SpinnerItem("5", "当前要素-y 最大值"));
            items.add(new SpinnerItem("6", "登陆用户名称"));
            items.add(new SpinnerItem("7", "登陆用户ID"));

            ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(context, R.layout.item_spinner_query, items);
            adapter.setDropDownViewResource(R.layout.item_spinner_query);
            spinner.setAdapter(adapter);
            if (!TextUtils.isEmpty(value)) {
                // A stored value that matches no code falls back to index 0 and selects the first
                // entry.
                int selectedIndex = this.indexOfValue(value, items);
                spinner.setSelection(selectedIndex, true);
            }
        } else {
            if (this.fieldDef.isDictionary()) {
                // Dictionary nodes come from the field's catalog; when there is no catalog, the
                // spinner gets an empty list.
                DictTree catalog = DataManager.getInstance().getFieldCatalogEntry(this.fieldDef, "");
                ArrayList<DictNode> nodes = new ArrayList<DictNode>();
                if (catalog != null) {
                    nodes = catalog.getAllNodes();
                }
                ArrayAdapter<DictNode> adapter = new ArrayAdapter<DictNode>(context, R.layout.item_spinner_query, nodes);
                adapter.setDropDownViewResource(R.layout.item_spinner_query);
                spinner.setAdapter(adapter);
                if (!TextUtils.isEmpty(value)) {
                    // Matches the stored value against node codes; when nothing matches, the first
                    // node is selected.
                    int selectedIndex = this.indexOfName(nodes, value);
                    spinner.setSelection(selectedIndex, true);
                }
            } else {
                valueEdit.setText(value);
            }
        }

    }

    /**
     * Linear search by value. It returns 0 both for the first item and for no match, so callers
     * cannot tell those two cases apart.
     */
    private int indexOfValue(String value, ArrayList<SpinnerItem> items) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            if (items.get(i).value.equals(value)) {
                return i;
            }
        }
        return 0;
    }

    private int indexOfName(ArrayList<DictNode> items, String name) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            if (items.get(i).code.equals(name)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Spinner entry pairing the stored code with its displayed label. toString returns the label
     * because ArrayAdapter renders each item with toString.
     */
    class SpinnerItem {
        public String value;
        public String label;

        public SpinnerItem(String v, String l) {
            this.value = v;
            this.label = l;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
