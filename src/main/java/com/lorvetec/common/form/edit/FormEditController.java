/*
 * Connects a form view to the record it edits. onSuccess receives a loaded record, runs all of the
 * form's expression rules on it, then hands it to the listener and the view. Each field edit
 * arriving through isErrorHidden writes the value, reruns only the rules that use that field, and
 * schedules a refresh when a rule fired or the cell is composite. Focus moves are tracked in
 * focusedView. Listener callbacks are wrapped so their exceptions go to CrashReporter instead of
 * propagating.
 */
package com.lorvetec.common.form.edit;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.lorvetec.common.biz.UiTheme;
import com.lorvetec.common.binding.FormActionHandler;
import com.lorvetec.common.binding.FormRegistry;
import com.lorvetec.common.query.callback.FormDataCallback;
import com.lorvetec.common.query.callback.FormView;
import com.lorvetec.common.query.callback.Toggleable;
import com.lorvetec.common.expression.ExpressionRule;
import com.lorvetec.common.excel.listener.ResultCallback;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.formview.view.CellUtils;
import com.lorvetec.common.formview.view.CellView;
import com.lorvetec.common.formview.view.EditTextCellView;
import com.lorvetec.common.formview.view.FormViewListener;
import com.lorvetec.common.formview.view.MzFormView;
import com.calvira.dradavo.error.CrashReporter;
import com.calvira.dradavo.util.MzLog;

import java.util.List;
import java.util.Objects;

public class FormEditController implements Toggleable, ResultCallback<RecordModel>, FormViewListener {
    private Context context;
    private FormView host;
    private FormDataCallback editorHost;
    private CellView focusedView;
    private RecordModel record;
    private MzFormView.CellListener callback;
    private CrashReporter.ErrorInfo errorReporter;
    private FormCell pendingCell;
    private boolean suppressRefresh;

    private boolean modified; // 标记是否发生了数据改变

    public FormEditController(Context context, FormView host) {
        this.context = context;
        this.host = host;
        errorReporter = new CrashReporter.ErrorInfo();
    }

    /**
     * Needs a non-null focusedView. Enabled cells are numbered from 0, and the first displayable
     * enabled cell after the current one is returned with its number stored through setSpacing.
     * Example: A enabled, B disabled, C current, D hidden, E shown gives A=0, C=1, D=2 skipped,
     * and E returned with 3. The result is null when no such cell follows.
     */
    private FormCell findNextEditCell() {
        List<FormCell> cells = host.getForm().getFields();
        FormCell cur_cell = focusedView.getCell();
        if (UiTheme.enabled) {
            MzLog.logInfo("calcNextEditCell:  current_cell = " + cur_cell.getDataKey() + "   " + cur_cell.getTitle());
        }

        int spacing = -1;
        boolean flag = false;
        for (FormCell cell : cells) {
            if (cell.isEnabled()) {
                ++spacing;
            } else
                continue;

            if (flag) {
                if (cell.isDisplayable()) {
                    cell.setSpacing(spacing);
                    if (UiTheme.enabled) {
                        MzLog.logInfo("calcNextEditCell:  next_cell = " + cell.getDataKey() + "   " + cur_cell.getTitle());
                    }
                    return cell;
                } else
                    continue;
            }

            if (cell.equals(cur_cell))
                flag = true;
        }

        return null;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public CellView getFocusedView() {
        return focusedView;
    }

    public RecordModel getRecord() {
        return record;
    }

    public FormCell getPendingCell() {
        return pendingCell;
    }

    public FormCell takePendingCell() {
        FormCell fc = getPendingCell();
        pendingCell = null;
        return fc;
    }

    public boolean isModified() {
        return modified;
    }

    public void attachEditor() {
        editorHost.deliver(this);
    }

    public boolean runRules() {
        FormModel form = host.getForm();
        // Returns false without evaluating anything when no record or form is present.
        return record != null && form != null && checkRules(record, form);
    }

    public void releaseFocus() {
        if (focusedView != null) {
            focusedView.onClear();
        }
    }

    public boolean saveRecord() {
        return this.record.save();
    }

    public void setEditorHost(FormDataCallback host) {
        this.editorHost = host;
    }

    @Override
    public boolean isEnabled() {
        // Passes the next cell's getTextSize value to setPage and keeps that cell as pendingCell
        // for takePendingCell before refreshing. suppressRefresh is cleared and true returned even
        // when no next cell exists.
        FormCell cell = findNextEditCell();
        if (cell != null) {
            int page = cell.getTextSize();
            host.setPage(page);
            pendingCell = cell;
            host.refresh();
        }

        setEnabled(false);
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // While true, field edits in isErrorHidden skip host.postRefresh.
        suppressRefresh = enabled;
    }

    @Override
    public boolean isReadOnly() {
        // Drops the focus record so the next isCellValid call treats any cell as newly focused.
        focusedView = null;
        return true;
    }

    @Override
    public void onError(String errMsg) {
        host.setTitle(errMsg);
    }

    @Override
    public boolean isCellValid(CellView cell) {
        // Returning true keeps the current focus. A listener that handles the focus wins outright,
        // and refocusing the same cell returns false.
        if (callback != null && callback.onCellFocus(cell, cell.getCell(), record))
            return true;

        if (cell == focusedView)
            return false;

        if (focusedView != null && !focusedView.hideError()) {
            cell.hideError();
            focusedView.getInputFocus();
            return true; // 当前视图校验失败, 仍然保持聚焦状态
        }

        // A cell is adopted only after the previous view passes hideError. Non-text cells hide the
        // soft keyboard.
        focusedView = cell;
        if (!(focusedView instanceof EditTextCellView)) {
            // The cell's context must be an Activity, or this cast throws.
            Activity activity = (Activity) focusedView.getContext();
            hideKeyboard(activity);
        }

        return false;
    }

    protected void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getWindow().peekDecorView();
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onSuccess(RecordModel rm) {
        // setRecord runs every rule first, so the listener and host.setData both see rule-adjusted
        // values.
        setRecord(rm);
        try {
            if (null != callback) {
                callback.onRecordChanged(host, record);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorReporter.setException(e);
            CrashReporter.reportCrash(errorReporter, context);
        }
        host.setData(record);
    }

    @Override
    public boolean hasError(String key, String value) {
        boolean result = false;
        try {
            if (null != callback) {
                // Returns false when there is no listener or when it throws.
                result = callback.onFieldChanging(host, key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorReporter.setException(e);
            CrashReporter.reportCrash(errorReporter, context);
        }
        return result;
    }

    @Override
    public void setError(String key, String errMsg) {

    }

    @Override
    public boolean isErrorHidden(String key, String value) {
        boolean result = true;

        // An unchanged value, including null to null, returns false early: no rules run and
        // modified stays as it was.
        if (Objects.equals(record.getValue(key), value))
            return false;

        FormModel form = host.getForm();
        FormActionHandler handler = FormRegistry.getInstance().getActionHandler();
        // A registered handler that marks this field editable takes over writing the value.
        // Otherwise the record is set directly.
        if (handler != null && handler.isEditable(form.getName(), key)) {
            handler.onValueChanged(record, key, value);
        } else {
            record.setValue(key, value);
        }

        // Only rules that use this key are rerun. A refresh is posted if any of them applied, or
        // if the field is composite, unless suppressRefresh is set.
        boolean modified = checkRulesForField(record, form, key);
        FormCell cell = form.findField(key);
        if ((modified || (cell != null && cell.isComposite())) && !suppressRefresh)
            host.postRefresh();

        this.modified = true;
        try {
            if (null != callback) {
                callback.onFieldChanged(host, key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorReporter.setException(e);
            CrashReporter.reportCrash(errorReporter, context);
        }

        return result;
    }

    public void setCellListener(MzFormView.CellListener callback) {
        this.callback = callback;
    }

    public void setRecord(RecordModel record) {
        this.record = record;
        runRules();
    }

    /**
     * All matching rules are applied, with no early exit, and the result is true if at least one
     * applied.
     */
    private boolean checkRulesForField(RecordModel rm, FormModel form, String key) {
        List<ExpressionRule> rules = form.getRelations();
        boolean result = false;
        if (rules != null) {
            for (ExpressionRule rule : rules) {
                if (rule.usesColumn(key) && rule.matches(rm, form)) {// 比对rule的字段集合与关联字段集合
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 规则检测
     *
     * @param rm              [in/out]
     * @param form            表单对象
     * @return 是否有规则生效
     */
    public boolean checkRules(RecordModel rm, FormModel form) {
        List<ExpressionRule> rules = form.getRelations();
        boolean result = false;
        if (rules != null) {
            for (ExpressionRule rule : rules) {
                if (rule.matches(rm, form)) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public View createCellView(Context context, ViewGroup parent, FormCell field) {
        View view = null;
        try {
            if (null != callback) {
                view = callback.createCellView(context, parent, field);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorReporter.setException(e);
            CrashReporter.reportCrash(errorReporter, context);
        }
        return view;
    }

    @Override
    public void bindCellView(View view, FormCell field, RecordModel rm) {
        try {
            if (null != callback) {
                callback.bindCellView(view, field, rm);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorReporter.setException(e);
            CrashReporter.reportCrash(errorReporter, context);
        }
    }

    @Override
    public int getCellHeight(Context context, FormCell field) {
        // 先从回调中动态获取控件, 如果没有则使用默认控件的高度
        if (null != callback) {
            // A listener's height always takes precedence, and the default CellUtils height is
            // used only when no listener is set.
            return callback.getCellHeight(context, field);
        }
        return CellUtils.getCellHeight(this, context, field);
    }
}
