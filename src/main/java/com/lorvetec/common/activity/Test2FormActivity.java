/*
 * Shows a dynamic form screen by placing a DynamicFormFragment, built with fixed arguments, into
 * the activity's container.
 */
package com.lorvetec.common.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.lorvetec.common.R;
import com.lorvetec.common.formfragment.DynamicFormFragment;
import com.calvira.dradavo.base.MzTitleBarActivity;

public class Test2FormActivity extends MzTitleBarActivity {
    private DynamicFormFragment formFragment;

    private void showFormFragment() {
        formFragment = DynamicFormFragment.newInstance("0", "ZY_POINT_T", "", false);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container, so calling this again still
        // leaves a single form.
        fragmentTransaction.replace(R.id.fl_fragment_dynamic_form_activity, formFragment);
        fragmentTransaction.commit();
    }
    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setTitle("动态表单");
        // The layout is set before the fragment is added, so the fl_fragment_dynamic_form_activity
        // container exists.
        setContentView(R.layout.activity_dynamic_form_test);
        showFormFragment();
    }
}
