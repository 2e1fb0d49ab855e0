/*
 * Settings screen whose values live in the shared preferences file "MAPZONE_3_SETTING" and which
 * shows three colour pickers. One listener serves all three pickers. It maps each picker's key to
 * a matching style preference and hands that preference the picked colour, so the style follows
 * the colour. The mapping runs inside an ImmediateTask's performTask.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.view.ColorPickerPreference;
import cn.dradavo.mapzone.view.InvertStylePreference;

import com.calvira.dradavo.base.MzPreferenceFragment;
import com.calvira.dradavo.error.ImmediateTask;

public class InvertFragment extends MzPreferenceFragment {

    private Preference.OnPreferenceChangeListener colorChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // A one-element array lets the anonymous task below write the key, because locals it
            // captures must be effectively final.
            String[] styleKey = { "" };

            new ImmediateTask(getActivity()) {

                @Override
                public void performTask(Context context) throws Exception {

                    // Pass the picked colour on to the matching style preference
                    switch (preference.getKey()) {
                        case "invert_set_color_i":
                            styleKey[0] = "invert_set_style_i";
                            break;
                        case "invert_set_color_editing":
                            styleKey[0] = "invert_set_style_editing";
                            break;
                        case "invert_set_color_mainly":
                            styleKey[0] = "invert_set_style_mainly";
                            break;
                    }
                    // A key outside the three cases leaves the empty string, so no style
                    // preference is touched.
                    if (!TextUtils.isEmpty(styleKey[0])) {
                        InvertStylePreference invertStylePreference = (InvertStylePreference) getPreferenceManager().findPreference(
                                styleKey[0]);
                        // The new value is cast to Integer, the type the colour pickers report.
                        invertStylePreference.setColor((Integer) newValue);
                    }
                }
            };
            // Returning true lets the preference store the new colour.
            return true;
        }
    };

    @Override
    public void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        PreferenceManager preferenceManager = getPreferenceManager();
        // This must run before addPreferencesFromResource, so the inflated preferences read and
        // write this file rather than the default one.
        preferenceManager.setSharedPreferencesName("MAPZONE_3_SETTING");
        addPreferencesFromResource(R.xml.fragment_invert_preference);
        ColorPickerPreference iPref = (ColorPickerPreference) preferenceManager.findPreference("invert_set_color_i");
        ColorPickerPreference editingPref = (ColorPickerPreference) preferenceManager
                .findPreference("invert_set_color_editing");
        ColorPickerPreference mainlyPref = (ColorPickerPreference) preferenceManager
                .findPreference("invert_set_color_mainly");

        // All three pickers share one listener, which tells them apart by key.
        iPref.setOnPreferenceChangeListener(colorChangeListener);
        editingPref.setOnPreferenceChangeListener(colorChangeListener);
        mainlyPref.setOnPreferenceChangeListener(colorChangeListener);
    }
}
