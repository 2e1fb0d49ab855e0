/*
 * Form host hooks that lock a record whose AUDIT_STATUS is "1". onRecordChanged sets the form
 * model's backup flag for such a record and appends a red "attributes locked" suffix to the
 * activity title. Otherwise it clears the flag and sets state 2 on any audit cells found both in
 * the layer definition and in the form. handleCellClick reads that flag, so the lock only works
 * once onRecordChanged has run for the current record. The remaining overrides return null or
 * false, or do nothing.
 */
package cn.dradavo.mzldtmodule.boundary;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.dradavo.mapzone.common.CommonFormActivity;

import com.lorvetec.common.binding.BaseFormHost;
import com.lorvetec.common.data.FormConfigManager;
import com.lorvetec.common.excel.listener.FieldResolver;
import com.lorvetec.common.form.FormHandler;
import com.lorvetec.common.form.Option;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.query.callback.FormDataCallback;
import com.lorvetec.common.query.callback.FormView;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.view.DialogUtils;

import main.com.mapzone_utils_camera.download.CameraParams;

import java.util.List;

public class AuditFormHandler extends BaseFormHost {
    /**
     * Audit column names, used only in the branch for records that are not locked.
     */
    public String[] auditFields = {"AUDIT_USERID",  "AUDIT_USERNAME", "AUDIT_DATE",  "AUDIT_STATUS"};
    @Override
    public boolean handleCellClick(MzFormView formView, Option item) {
        // Reset on every click, so a "2" left over from an earlier photo browse does not carry
        // over.
        CameraParams.extraString = "0";
        // 如果记录被锁定，不允许操作
        if (formView.getForm().isBackupActive()) {
            // While locked, only the browse-photos action passes, and it marks the camera with
            // "2". Any other action shows a message naming the action.
            if (item.getLabel().equalsIgnoreCase("浏览照片")) {
                CameraParams.extraString = "2";
            } else {
                DialogUtils.showMessageDialog((CommonFormActivity) formView.getContext(), "属性已锁定，无法进行" + item.getLabel() + "！");
                // Returning true consumes the click. Returning false lets the default handling
                // continue.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRecordChanged(FormView form, RecordModel rec) {
        String tableName = form.getForm().getTableName();
        TableDefinition def = DataManager.getInstance().getLayerByName(tableName);
        // A table with no layer definition is left untouched, so the form keeps whatever backup
        // flag it already had.
        if (def == null) return;

        String status = rec.getValue("AUDIT_STATUS");
        // 这里判断该记录是否需要做控制
        if (!TextUtils.isEmpty(status) && "1".equalsIgnoreCase(status)) {
            // 设置控制标志，用于后面的编辑控制
            form.getForm().setBackupActive(true);
            // Assumes the FormView is an MzFormView whose context is a CommonFormActivity;
            // otherwise the cast throws.
            MzFormView formView = (MzFormView) form;
            ((CommonFormActivity)formView.getContext()).setTitle(Html.fromHtml(buildFormTitle(form.getForm()) + "<font color='red'>(属性已锁定)</font>"));
        } else {
            FormModel formModel = form.getForm();
            // 设置非控制标志，用于后面的编辑控制
            form.getForm().setBackupActive(false);
            //不是控制状态的记录，审计字段不显示
            for (String fieldName : auditFields) {
                // The field must exist in the layer before the form cell is looked up. Either
                // lookup can be null.
                if (def.getField(fieldName) != null){
                    FormCell formCell = formModel.findField(fieldName);
                    if (formCell != null)
                        formCell.setState(2);
                }

            }
        }
    }
    @Override
    public View createCellView(Context context, ViewGroup container, FormCell cell) {
        return null;
    }
    @Override
    public RecordModel getViewState(String tableName, String id) {
        return null;
    }
    @Override
    public List<Option> getFieldsFor(String tableName) {
        return null;
    }
    @Override
    public void bindCellView(View cellView, FormCell cell, RecordModel record) {

    }
    @Override
    public void onFieldChanged(FormView form, String fieldName, String newValue) {

    }
    @Override
    public void resolveForm(String tableName, FieldResolver resolver) {

    }
    @Override
    public boolean isValid(RecordModel rec) {
        return false;
    }
    @Override
    public FormDataCallback getFormService(String mode, String caption) {
        return null;
    }
    @Override
    public boolean onFieldChanging(FormView form, String targetId, String tableName) {
        return false;
    }

    @Override
    public FormHandler getFormSettings() {
        return null;
    }

    @Override
    public String getCodeName(String s) {
        return null;
    }

    /**
     * Title priority: first the form page id, when the form name is non-empty and found in the
     * form config. Next the layer definition's toString. Last the raw table name. For example, an
     * empty form name and a found layer give def.toString().
     */
    private String buildFormTitle(FormModel form) {
        String formName = form.getName();
        String tableName = form.getTableName();

        if (!TextUtils.isEmpty(formName)) {
            // 1. 表单配置中的名称
            FormPage formPage = FormConfigManager.getInstance().findForm(formName);
            if (formPage != null) {
                return formPage.getFormId();
            }
        }

        // 2. 图层名称（从 TableDefinition.toString()）
        TableDefinition def = DataManager.getInstance().findLayer(tableName);
        if (def != null) {
            return def.toString();
        }

        // 3. 最终兜底 (tableName)
        return tableName;
    }

}
