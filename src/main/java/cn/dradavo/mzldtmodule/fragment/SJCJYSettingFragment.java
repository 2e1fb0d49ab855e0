/*
 * Settings screen that loads R.xml.setting_preferences; the "center_gnss_setting" entry opens the
 * location settings activity, and all other keys go to the parent class.
 */
package cn.dradavo.mzldtmodule.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import cn.dradavo.mapzone.fragment.SettingFragmentPortrait;
import cn.dradavo.mzldtmodule.R;
import cn.dradavo.mzldtmodule.activity.SettingLocationActivity;

public class SJCJYSettingFragment extends SettingFragmentPortrait {

    @Override
    public void onInit(Bundle b) {
        super.onInit(b);
    }

    @Override
    public int getPreferenceXmlRes() {
        return R.xml.setting_preferences;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        String key = preference.getKey();
        // Preferences without a key are reported as unhandled.
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        boolean ret = true;
        switch (key) {
            // Returns true, marking the click handled, after starting SettingLocationActivity.
            case "center_gnss_setting":{
                // 跳转到GPS设置界面
                Intent intent = new Intent(getActivity(), SettingLocationActivity.class);
                startActivity(intent);
            }break;
            default: {
                // The parent class decides how other keys are handled and what is returned for
                // them.
                ret = super.onPreferenceTreeClick(preferenceScreen, preference);
            }
        }
        return ret;
    }
}
