/*
 * Declares four form callbacks: opening a table's form for a row, showing a dialog for a command,
 * and saving or editing a form identified by formId. Each receives the Context and the UniFormView
 * involved and returns a boolean.
 */
package cn.dradavo.mapzone.template;

import android.content.Context;

import com.draderio.layer.config.DataRow;
import com.draderio.mapzone.mzform.view.UniFormView;

/**
 * <pre>
 * 说明：表单动作处理接口
 * </pre>
 */

public interface FormActionHandler {
    public boolean onOpenForm(Context context, String tableName, DataRow row, FormListener formListener, UniFormView uniFormView);
    public boolean onShowDialog(Context context, String command, UniFormView uniFormView);
    public boolean onSaveForm(Context context, String command, String formId, DataRow row, FormListener formListener, UniFormView uniFormView);
    public boolean onEditForm(Context context, String command, String formId, DataRow row, FormListener formListener, UniFormView uniFormView);
}
