/*
 * Builds a new form template interactively: the user names it, picks private or public, and adds
 * fields to a single-section form shown by MzFormView. submit then hands the name, type code and
 * field list to the default form service. onCreate must run initData before onCreateView runs
 * initView, because the view setup passes the service, the shared MapRecord and section 0 of the
 * page into the form view. The add button appends an empty placeholder cell of type 100, and
 * fields confirmed through the dynamic cell listener are inserted ahead of the first placeholder,
 * with their type label written into the MapRecord.
 */
package com.lorvetec.common.formfragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorvetec.common.R;
import com.lorvetec.common.binding.BaseFormService;
import com.lorvetec.common.binding.FormRegistry;
import com.lorvetec.common.data.listener.DataCallback;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.MapRecord;
import com.lorvetec.common.form.FormTemplate;
import com.lorvetec.common.form.LabelItem;
import com.lorvetec.common.formview.view.DynamicCellListener;
import com.lorvetec.common.formview.view.MzFormView;
import com.calvira.dradavo.listener.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CreateTemplateFragment extends Fragment {

    /**
     * Resolved once in initData; serves both as the form view's listener and as the target of
     * createTemplate.
     */
    private BaseFormService templateManager;
    private MapRecord dataBean;

    // 模板数据存储
    private FormPage form;

    // 各个视图
    private RadioGroup typeGroup;
    private MzFormView formView;
    private EditText nameEdit;

    // 动态字段的监听
    private DynamicCellListener dynamicCellListener = new DynamicCellListener() {
        // Inserts the field and records its label synchronously, then reports code 0 with an empty
        // message through the callback before returning true.
        @Override
        public boolean validateField(Context context, String cellRemark, int cellType, final ResultCallback callback) {
            // 插入新字段，并记录其类型名称
            FormCell fieldCell = insertField(formView, cellRemark, cellType);
            // The label goes into the shared MapRecord under the new cell's data key; formView was
            // bound to this same record in initView.
            dataBean.setValue(fieldCell.getDataKey(), typeName(cellType));
            callback.dispatch(0, "", null);
            return true;
        }

        @Override
        public boolean canAddField() {
            return false;
        }

        @Override
        public void onImportTemplate(Context context) {
            addField(formView);
        }

        @Override
        public boolean canImportTemplate() {
            return false;
        }

        @Override
        public void onAddField(Context context) {

        }

        // 空实现
        @Override
        public void loadTemplate(Context context, DataCallback<List<FormTemplate>> callback) {

        }

        // 返回一个空链表
        @Override
        public List<LabelItem> getSplitCells(Context context) {
            return new ArrayList<>();
        }
        @Override
        public boolean checkField(Context context, String cellRemark) {
            return false;
        }
        @Override
        public boolean isAddFieldVisible() {
            return false;
        }
    };


    // 点击添加一个空字段
    private View.OnClickListener addFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addField(formView);
        }
    };

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    // 初始化View
    private void initView(View view) {
        // 私有模板 还是 公有模板
        typeGroup = view.findViewById(R.id.rg_open_type_create_template_fragment);

        // 输入名字
        nameEdit = view.findViewById(R.id.et_template_name_create_template_fragment);

        // 点击，添加一个自定的输入栏
        view.findViewById(R.id.btn_add_field_dynamic_bar).setOnClickListener(addFieldClickListener);

        formView = view.findViewById(R.id.fv_form_view_dynamic_form_fragment);
        formView.setFormListen(templateManager);
        formView.setDynamicCellViewListen(dynamicCellListener);
        formView.setData(dataBean);
        // buildTemplateForm adds exactly one section, so index 0 always exists here.
        formView.setForm(this.form.getSection(0));
    }

    private FormPage buildTemplateForm() {
        FormPage formPage = new FormPage("create_template", "create_template");
        formPage.addSection(new FormModel());
        return formPage;
    }


    /**
     * 初始化数据
     */
    private void initData() {

        // 获取默认的表单服务
        this.templateManager = FormRegistry.getInstance().getDefaultService();

        // 模板数据存储
        this.dataBean = new MapRecord();
        this.form = buildTemplateForm();

    }


    /**
     * 获取当前表单中的字段
     *
     * @return 输入框的链表
     */
    public List<FormCell> getFields() {
        return formView.getForm().getFields();
    }

    // 得到模板名称
    public String getTemplateName() {
        return nameEdit.getText().toString();
    }

    // 得到公有还是私有
    public String getTemplateType() {
        int checkedRadioButtonId = typeGroup.getCheckedRadioButtonId();
        // Maps the checked radio button to a type code; with no button checked the id is -1 and
        // the code falls through to the private value "0".
        if (checkedRadioButtonId == R.id.rb_private_template_create_template_fragment)
            return "0";
        else if (checkedRadioButtonId == R.id.rb_public_template_create_template_fragment)
            return "1";

        return "0";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmet_create_template_layout, container, false);


        initView(view);
        return view;
    }


    // 新建编辑的输入框，默认创建
    public void addField(MzFormView formView) {

        List<FormCell> fieldList = formView.getForm().getFields();
        // Each call passes a new random UUID, so no two placeholder cells are built with the same
        // string.
        FormCell editableCell = new FormCell(100, "", UUID.randomUUID().toString());
        editableCell.setState(0);
        editableCell.setTitle("");
        fieldList.add(editableCell);


        // Reloads so the view rebuilds from the list that was just changed in place.
        formView.reloadForm();
    }

    /**
     * 插入输入栏
     *
     * @param formView 表单
     * @param cellRemark   表单的内容
     * @param cellType   表单的内容的类型
     * @return 新建的输入栏
     */
    public FormCell insertField(MzFormView formView, String cellRemark, int cellType) {
        // 根据类型和创建的名字创建一个新的格
        FormCell cell = new FormCell(cellType, cellRemark, cellRemark);
        cell.setState(2);
        cell.setSelectable(true);

        // 现有的所有格
        List<FormCell> fields = formView.getForm().getFields();
        // Defaults to the end, so the cell is appended when no type 100 placeholder exists;
        // otherwise it goes before the first one, e.g. fields [A, B, placeholder] give index 2 and
        // become [A, B, new, placeholder].
        int index = fields.size();

        // 找到添加栏（类型100）所在的位置
        for (int i = 0; i < fields.size(); i++) {
            FormCell fieldInfo = fields.get(i);
            if (fieldInfo.getType() == 100) {
                index = i;
                break;
            }
        }

        // 在这个index之前插入
        fields.add(index, cell);
        return cell;

    }


    /**
     * 提交模板
     */
    public void submit(ResultCallback<String> callback) {
        String templateName = getTemplateName();

        // A null or empty name shows a toast and returns without calling the service or the
        // callback.
        if (TextUtils.isEmpty(templateName)) {
            showToast("请填写模板名称。");
            return;
        }

        String templateType = getTemplateType();

        List<FormCell> fieldInfos = getFields();
        templateManager.createTemplate(templateName, templateType, fieldInfos, callback);
    }


    /**
     * Type 3 gets the numeric label and 8 the date label; type 0 and every other value get the
     * text label.
     */
    private String typeName(int type) {
        String typeName = "文本";
        switch (type) {
            case 0:
                typeName = "文本";
                break;
            case 3:
                typeName = "数值";
                break;
            case 8:
                typeName = "日期";
                break;
        }
        return typeName;
    }
}
