/*
 * Looks up a form by formId in FormConfigManager and shows its first section in MzFormView, filled
 * from the jsonData text. The read-only flag is applied to a clone of the page. An empty id, an
 * unknown id or a page with no sections shows a toast and closes the screen.
 */
package com.lorvetec.common.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorvetec.common.R;
import com.lorvetec.common.data.FormConfigManager;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.JsonRecord;
import com.calvira.dradavo.base.MzTitleBarActivity;

/**
 * 按表单标识显示已注册的表单，数据来自 JSON 文本。
 * Intent 参数：formId、jsonData、jsonDataIsReadOnly（见 FormConfigManager.startFormActivity）。
 */
public class FormActivity extends MzTitleBarActivity {

    private MzFormView formView;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_form_view);
        formView = findViewById(R.id.mz_form_view_form_activity);

        String formId = getIntent().getStringExtra("formId");
        String jsonData = getIntent().getStringExtra("jsonData");
        boolean readOnly = getIntent().getBooleanExtra("jsonDataIsReadOnly", false);

        // An empty id skips the lookup. A missing id then appears as "null" in the toast.
        FormPage page = TextUtils.isEmpty(formId) ? null : FormConfigManager.getInstance().findForm(formId);
        if (page == null || page.getSections().isEmpty()) {
            Toast.makeText(this, "未找到表单：" + formId, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Cloning first means setReadOnly changes the copy, not the page object held by
        // FormConfigManager.
        page = page.clone();
        page.setReadOnly(readOnly);
        setTitle(page.getName());
        // Only section 0 is shown, even when the page has more sections.
        formView.setForm(page.getSection(0));
        formView.setData(new JsonRecord(jsonData));
    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }
}
