/*
 * Settings screen built on SettingActivity; its getRealScreenHeight override supplies a new
 * SJCJYSettingFragment as the PreferenceFragment.
 */
package cn.dradavo.mzldtmodule.activity;

import android.preference.PreferenceFragment;

import cn.dradavo.mapzone.activity.SettingActivity;
import cn.dradavo.mzldtmodule.fragment.SJCJYSettingFragment;

public class AppSettingsActivity extends SettingActivity {
    @Override
    public PreferenceFragment getRealScreenHeight() {
        return new SJCJYSettingFragment();
    }
}
