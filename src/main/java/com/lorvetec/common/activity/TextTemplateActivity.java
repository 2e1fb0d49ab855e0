/*
 * Opens the new-template screen: it sets the title and a delete menu item, loads the layout, and
 * looks up the title and content fields.
 */
package com.lorvetec.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorvetec.common.R;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;

public class TextTemplateActivity extends MzTitleBarActivity {


    private ViewClickListener deleteListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {

        }
    };

    private void bindViews() {
        EditText title = findViewById(R.id.et_title);
        EditText text = findViewById(R.id.ev_content);
    }


    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setTitle("新建模板");
        addTextMenuItem("删除", deleteListener);
        // bindViews runs after setContentView because findViewById searches the layout set here.
        setContentView(R.layout.activity_text_template);
        bindViews();
    }

    @Override
    public void screenAdaptation() {

    }
}
