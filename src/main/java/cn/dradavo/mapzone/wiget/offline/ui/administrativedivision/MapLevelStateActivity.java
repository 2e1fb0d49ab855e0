/*
 * Title-bar activity that hosts MapLevelListFragment in the frame of the political-division
 * layout, titled as a map level explanation.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.base.MzTitleBarActivity;

public class MapLevelStateActivity extends MzTitleBarActivity {

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_political_division_layout);
        setTitle("地图层级说明");
        initView();
    }
    private void initView() {
        MapLevelListFragment fg = new MapLevelListFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fl_tree_list_political_division_activity, fg);
        // replace rather than add keeps a single level fragment in the container if onCreate runs
        // again.
        ft.commit();
    }
}
