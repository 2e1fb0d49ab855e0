/*
 * Hosts an MzFormView whose data and template are handled by a DynamicFormController created in
 * onCreate. newInstance stores the id, title, remark and editability in fields. onCreate registers
 * this fragment as the controller's change listener and passes those fields to its initialize, and
 * onCreateView binds the inflated form view to the controller. The getters and attachActivity
 * forward to the controller, so they work only after onCreate.
 */
package com.lorvetec.common.formfragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorvetec.common.R;
import com.lorvetec.common.biz.DynamicFormController;
import com.lorvetec.common.callback.MapCallback;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.form.LabelItem;
import com.lorvetec.common.formview.view.MzFormView;

/**
 * 动态表单的显示，但是大部分逻辑都实现在了其他类上
 */
public class DynamicFormFragment extends Fragment implements MapCallback {

    // 管理类
    private DynamicFormController presenter;
    // 表单View
    private MzFormView formView;

    // 状态与信息量
    private boolean editable = false;
    /**
     * Stays empty unless setName receives a non-empty id, since setName ignores null and empty
     * strings.
     */
    private String name = "";
    private String title = null;
    private String remark = null;


    /**
     * 初始化一个动态表Fragment
     * @param uId 表id
     * @param title 表标题
     * @param remark 备注
     * @param fieldEditable 栏目编辑
     * @return  新的Fragment
     */
    public static DynamicFormFragment newInstance(String uId, String title, String remark, boolean fieldEditable) {
        DynamicFormFragment fragment = new DynamicFormFragment();
        // These setters only store values; they take effect because onCreate reads them when it
        // initializes the controller, so calls made after onCreate do not reach it.
        fragment.setName(uId);
        fragment.setTitle(title);
        fragment.setRemark(remark);
        fragment.setEditable(fieldEditable);
        return fragment;
    }

    // 初始化视图
    private void initView(View view) {
        // Runs from onCreateView, after onCreate has created the controller, so presenter is set
        // by the time it is used here.
        formView = view.findViewById(R.id.fv_form_view_dynamic_form_fragment);
        // 绑定自己的表单视图
        presenter.bindFormView(formView);

    }

    public void setName(String name) {
        if (!TextUtils.isEmpty(name)) {
            this.name = name;
        }
    }
    public void setRemark(String remark) {
        this.remark = remark;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    // 得到表单数据的标识
    public String getDataId() {
        return presenter.getFormKey();
    }
    public FormPage getTemplate() {
        return presenter.getDynamicForm();
    }
    public boolean isSaved() {
        return presenter.hasCurrentDataClass();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new DynamicFormController();
        // 绑定自己，表数据发生改变
        presenter.setDataClassChangeListener(this);
        // The listener is registered before initialize, so any change the controller reports while
        // initializing reaches this fragment.
        presenter.initialize(name, title, remark, editable);
    }

    @Override
    public void onResult(LabelItem labelItem) {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmet_dynamic_form_layout, container, false);
        initView(view);
        return view;
    }

    /**
     * 得到我的数据类
     * @return 数据对象
     */
    public RecordModel getForm() {
        return presenter.getDataBean();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * 绑定所属Activity
     * @param activity Activity
     */
    public void attachActivity(Activity activity) {
        presenter.attachActivity(activity);
    }


}
