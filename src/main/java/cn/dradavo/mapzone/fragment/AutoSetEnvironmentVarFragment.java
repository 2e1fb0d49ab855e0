/*
 * Offers a spinner of the environment variables held by the map settings' spatial reference
 * manager and returns the chosen one as a preset value source. onCreateView inflates the layout
 * and fills the spinner through populateSpinner. That method loads the options, attaches an
 * adapter and preselects the entry whose name equals the stored preset's value.
 * getSelectedEnvironmentVariable reads the spinner back, so it works only after the view exists; a
 * placeholder selection comes back as an empty name.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.dradavo.mapzone.R;

import com.draderio.rules.model.PresetValueSource;
import com.draderio.rules.model.ValueSource;
import com.calvira.dradavo.common.EnvironmentVariable;
import com.calvira.dradavo.util.MapSettings;

import java.util.ArrayList;
import java.util.List;

public class AutoSetEnvironmentVarFragment extends Fragment {
    /**
     * Preset supplied through newInstance or the setter; its value is compared with option names
     * when preselecting, and it may stay null.
     */
    private PresetValueSource environmentVariable;
    private Spinner spinner;
    /**
     * Options currently shown, with the placeholder at index 0 whenever the list is non-empty;
     * findPresetIndex searches this list.
     */
    private List<EnvironmentVariable> options;

    public static AutoSetEnvironmentVarFragment newInstance(PresetValueSource environmentVariable) {
        AutoSetEnvironmentVarFragment fragment = new AutoSetEnvironmentVarFragment();
        fragment.setEnvironmentVariable(environmentVariable);
        return fragment;
    }


    /**
     * Builds a new list holding the same elements, so inserting the placeholder later changes only
     * this copy and not the list returned by getVariables.
     */
    private List<EnvironmentVariable> copyList(List<EnvironmentVariable> list) {
        List<EnvironmentVariable> newEvironmentVariables = new ArrayList<EnvironmentVariable>();
        for (EnvironmentVariable e : list) {
            newEvironmentVariables.add(e);
        }

        return newEvironmentVariables;
    }


    /**
     * Returns the position of the first option whose name equals the preset's value; a null preset
     * or no match gives 0, which is the placeholder whenever options exist.
     */
    private int findPresetIndex() {
        // 避免产生空指针
        if (environmentVariable != null) {
            String name = environmentVariable.getValue();
            for (int i = 0; i < options.size(); i++) {
                EnvironmentVariable c = options.get(i);
                if (c.getName().equals(name)) {
                    return i;
                }
            }
        }

        return 0;
    }

    private void initView(View view) {

        spinner = (Spinner) view.findViewById(R.id.sp_select_field_name_environment_variable);//控件


        populateSpinner(getContext(), spinner);
    }

    /**
     * A null variable list is treated as empty. The placeholder (id 0, empty value) is prepended
     * only when at least one real variable exists, so an empty result lets populateSpinner show
     * its notice instead of a spinner holding only the placeholder. Example: two variables give
     * three options, with the placeholder first.
     */
    private List<EnvironmentVariable> loadOptions() {
        MapSettings mapSettings = MapSettings.getInstanceNoContext();
        ArrayList<EnvironmentVariable> environmentVariables = mapSettings.getSpatialReferenceManager().getVariables();

        if (null == environmentVariables) {
            environmentVariables = new ArrayList<>();
        }

        List<EnvironmentVariable> items = copyList(environmentVariables);

        //还要添加【点击选择】选项
        if (items.size() > 0) {
            items.add(0, new EnvironmentVariable(0, "--点击选择--", ""));
        }

        return items;
    }

    public void setEnvironmentVariable(PresetValueSource environmentVariable) {
        this.environmentVariable = environmentVariable;
    }

    public ValueSource getSelectedEnvironmentVariable() {
        // When there were no options the spinner has no adapter and no selection, so selected is
        // null here and is treated like the placeholder.
        EnvironmentVariable selected = (EnvironmentVariable) spinner.getSelectedItem();

        String selectName = selected == null ? "" : selected.getName();

        // Picking the placeholder counts as no choice, so the returned source carries an empty
        // name.
        if (selectName.equals("--点击选择--")) {

            selectName = "";
        }

        return new PresetValueSource(selectName);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                default:
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auto_set_environment_var_layout, container, false);

        initView(view);
        return view;
    }

    /**
     * With no options the method shows a toast and returns before setting an adapter, which leaves
     * the spinner empty. Otherwise the adapter shows each option through its toString, and the
     * preset is selected, falling back to index 0.
     */
    private void populateSpinner(Context context, Spinner spinner) {
        options = loadOptions();
        if (options.isEmpty()) {
            showCreateDialog();
            return;
        }

        ArrayAdapter<EnvironmentVariable> adapter = new ArrayAdapter<EnvironmentVariable>(context,
                android.R.layout.simple_spinner_item, options);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        int index = findPresetIndex();
        spinner.setSelection(index, true);
    }


    private void showCreateDialog() {

        Toast.makeText(getContext(), "当前程序没有预设值", Toast.LENGTH_LONG).show();


    }
}
