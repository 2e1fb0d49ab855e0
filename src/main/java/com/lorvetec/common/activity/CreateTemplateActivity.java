/*
 * Hosts a CreateTemplateFragment and adds a "保存" menu item that submits it. A result of 0 shows a
 * short toast and closes the screen; any other result shows the returned message in a dialog and
 * leaves the screen open.
 */
package com.lorvetec.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.lorvetec.common.R;
import com.lorvetec.common.formfragment.CreateTemplateFragment;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

/**
 * 新建模板
 */
public class CreateTemplateActivity extends MzTitleBarActivity {

    /**
     * Assigned in showTemplateFragment during onCreate_try, before the save item can be tapped.
     */
    private CreateTemplateFragment templateFragment;

    private void showTemplateFragment() {
        templateFragment =  new CreateTemplateFragment();
        FragmentTransaction transation = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container, so only the new one is shown.
        transation.replace(R.id.fl_fragment_create_template_activity, templateFragment);
        transation.commit();
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setTitle("新建模板");
        setContentView(R.layout.activity_create_template);
        // The save handler reads templateFragment at tap time, so adding the fragment after the
        // menu item causes no problem.
        addTextMenuItem("保存", new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                templateFragment.submit(new ResultCallback<String>() {
                    @Override
                    protected void onResult(int result, String msg, String r) throws Exception {
                        if (result == 0) {
                            Toast.makeText(getBaseContext(), "模板创建成功。", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            DialogUtils.showMessageDialog(CreateTemplateActivity.this, msg);
                        }
                    }
                });
            }
        });
        showTemplateFragment();
    }

    @Override
    public void screenAdaptation() {
        // do not resize
    }
}
