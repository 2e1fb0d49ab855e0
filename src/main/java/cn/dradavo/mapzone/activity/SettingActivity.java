/*
 * Shows SettingFragmentPortrait in the setting_fragment_portrait container through the framework
 * fragment manager and titles the screen "设置". The back key always returns false here.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.SettingFragmentPortrait;

import com.calvira.dradavo.base.MzTitleBarActivity;

public class SettingActivity extends MzTitleBarActivity {

    /**
     * Builds a new settings fragment on each call despite its name; onCreate_try installs it.
     */
    public PreferenceFragment getRealScreenHeight(){
        return new SettingFragmentPortrait();
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        
        setContentView(R.layout.setting_activity_view);

        PreferenceFragment settingFragmentPortrait = getRealScreenHeight();
        getFragmentManager().beginTransaction()
                .replace(R.id.setting_fragment_portrait, settingFragmentPortrait)
                .commit();

        setTitle("设置");
        setActionInfo("设置界面初始化");
    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }
}
