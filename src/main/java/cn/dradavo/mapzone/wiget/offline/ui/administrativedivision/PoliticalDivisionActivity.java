/*
 * Hosts an AdministrativeDivisionFragment under a title for choosing a division, and passes it the
 * integer "action" intent extra as its mode.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.base.MzTitleBarActivity;

public class PoliticalDivisionActivity extends MzTitleBarActivity {

    private int actionType;

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        // Read before initView so the fragment receives its mode. A missing extra defaults to 0.
        actionType = getIntent().getIntExtra("action", 0);
        setContentView(R.layout.activity_political_division_layout);
        setTitle("选择政区");
        initView();
    }
    private void initView() {
        AdministrativeDivisionFragment fg = new AdministrativeDivisionFragment();
        // The mode is set before the transaction is committed, so it is in place by the time the
        // fragment is attached.
        fg.setMode(actionType);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fl_tree_list_political_division_activity, fg);
        ft.commit();
    }
}
